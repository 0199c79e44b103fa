// Stand-in for Google Play services' FusedLocationProviderApi: this host has no Play services,
// so there is no last location and requests answer a failed Status.
package com.google.android.gms.location;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class FusedLocationProviderApi
{
	FusedLocationProviderApi()
	{
	}

	@Nullable
	public Location getLastLocation(@NonNull final GoogleApiClient client)
	{
		return null;
	}

	@NonNull
	public PendingResult<Status> requestLocationUpdates(@NonNull final GoogleApiClient client, @NonNull final LocationRequest request, @NonNull final LocationListener listener)
	{
		return new PendingResult<>(new Status(ConnectionResult.SERVICE_MISSING));
	}

	@NonNull
	public PendingResult<Status> removeLocationUpdates(@NonNull final GoogleApiClient client, @NonNull final LocationListener listener)
	{
		return new PendingResult<>(new Status(ConnectionResult.SERVICE_MISSING));
	}
}
