// Stand-in for Google Play services' Wearable: the API token and the NodeApi, which answers as a
// device without Play services.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable
{
	public static final Api API = new Api("Wearable.API");
	public static final NodeApi NodeApi = new NodeApi();

	private Wearable()
	{
	}
}
