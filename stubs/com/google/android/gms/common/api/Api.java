// Stand-in for Google Play services' Api: only a named token handed to GoogleApiClient.Builder,
// as this host has no Play services to connect to.
package com.google.android.gms.common.api;

import android.support.annotation.NonNull;

public final class Api
{
	@NonNull
	private final String name;

	public Api(@NonNull final String name)
	{
		this.name = name;
	}

	@NonNull
	@Override
	public String toString()
	{
		return name;
	}
}
