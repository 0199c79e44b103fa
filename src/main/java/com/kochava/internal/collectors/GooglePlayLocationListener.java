package com.kochava.internal.collectors;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.kochava.datapoints.LocationMode;

/**
 * Reuses the parent's JSON storage and latch for fixes from Google Play services, and also handles
 * the Status result of the location request.
 */
public final class GooglePlayLocationListener
	extends DeviceLocationListener
	implements ResultCallback, LocationListener
{
	public GooglePlayLocationListener()
	{
		super(LocationMode.GOOGLE_PLAY);
	}

	@Override
	@AnyThread
	public void onResult(@NonNull final Result result)
	{
		// The result is cast to Status, so any other Result type throws here.
		handleStatus((Status)result);
	}

	@AnyThread
	public final void handleStatus(@NonNull final Status status)
	{
		// A failed request opens the latch so waitForLocation returns at once; on success the
		// latch waits for onLocationChanged.
		if (!status.isSuccess()) {
			latch.countDown();
		}
	}
}
