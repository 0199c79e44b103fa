// Stand-in for Google Play services' GoogleApiClient: this host has no Play services, so a
// client never connects and blockingConnect answers SERVICE_MISSING.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.TimeUnit;

public final class GoogleApiClient
{
	private GoogleApiClient()
	{
	}

	@NonNull
	public ConnectionResult blockingConnect(final long timeout, @NonNull final TimeUnit unit)
	{
		return new ConnectionResult(ConnectionResult.SERVICE_MISSING);
	}

	public void disconnect()
	{
	}

	public static final class Builder
	{
		public Builder(@NonNull final Context context)
		{
		}

		@NonNull
		public Builder addApi(@NonNull final Api api)
		{
			return this;
		}

		@NonNull
		public GoogleApiClient build()
		{
			return new GoogleApiClient();
		}
	}
}
