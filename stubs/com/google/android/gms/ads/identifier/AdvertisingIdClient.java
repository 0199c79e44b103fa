// Stand-in for Google Play services' AdvertisingIdClient: this host has no Play services, so
// asking for the advertising id always fails as it does on a device without them.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public final class AdvertisingIdClient
{
	private AdvertisingIdClient()
	{
	}

	/**
	 * No main-thread check, unlike Play services, which throws IllegalStateException there.
	 */
	@NonNull
	public static Info getAdvertisingIdInfo(@NonNull final Context context) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
	{
		throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
	}

	public static final class Info
	{
		private final String id;
		private final boolean limitAdTrackingEnabled;

		public Info(final String id, final boolean limitAdTrackingEnabled)
		{
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId()
		{
			return id;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return limitAdTrackingEnabled;
		}
	}
}
