// Stand-in for Google Play services' GoogleApiAvailability: this host has no Play services, so
// it always answers SERVICE_MISSING.
package com.google.android.gms.common;

import android.content.Context;
import android.support.annotation.NonNull;

public final class GoogleApiAvailability
{
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	private GoogleApiAvailability()
	{
	}

	@NonNull
	public static GoogleApiAvailability getInstance()
	{
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(@NonNull final Context context)
	{
		return ConnectionResult.SERVICE_MISSING;
	}
}
