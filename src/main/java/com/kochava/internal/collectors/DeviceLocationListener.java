/*
 * Turns platform location fixes into JSON and lets a caller block until the first fix arrives or a
 * timeout passes. onLocationChanged fills newLocation and opens the latch, and waitForLocation
 * waits on that latch. getLocation then prefers the fresh fix, falls back to lastLocation, and
 * otherwise returns an empty object.
 */
package com.kochava.internal.collectors;

import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.kochava.datapoints.LocationMode;
import com.kochava.internal.JsonUtils;
import com.kochava.internal.logging.Logger2;
import com.kochava.logger.LogLevel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DeviceLocationListener implements LocationListener
{
	/**
	 * Public and only ever read here, so other code must fill it to give getLocation a fallback.
	 */
	@NonNull
	public final JSONObject lastLocation = new JSONObject();
	@NonNull
	protected final CountDownLatch latch = new CountDownLatch(1);
	@NonNull
	private final JSONObject newLocation = new JSONObject();
	@NonNull
	public final LocationMode mode;

	public DeviceLocationListener(@NonNull final LocationMode mode)
	{
		this.mode = mode;
	}

	@NonNull
	public final JSONObject getLocation()
	{
		// Returns one of the live objects, not a copy; it is a fresh empty object only when both
		// are empty.
		JSONObject workJson = new JSONObject();
		if (newLocation.length() != 0) {
			Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.LocationHelper.getLocation", "Returning New");
			workJson = newLocation;
		} else if (lastLocation.length() != 0) {
			Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.LocationHelper.getLocation", "Returning Last");
			workJson = lastLocation;
		}
		return workJson;
	}

	@AnyThread
	public static void populate(@NonNull final JSONObject location, @Nullable final Location currentValue, @NonNull final LocationMode locationMode)
	{
		// Writes into the given object without clearing it first, so optional keys such as
		// altitude keep values from an earlier fix when a later fix lacks them. A null fix writes
		// nothing.
		if (currentValue != null) {
			JsonUtils.putJsonValue("latitude", currentValue.getLatitude(), location, false);
			JsonUtils.putJsonValue("longitude", currentValue.getLongitude(), location, false);
			// The accuracy is rounded to a whole number, for example 12.6 becomes 13.
			JsonUtils.putJsonValue("accuracy", Math.round(currentValue.getAccuracy()), location, false);
			// Converts milliseconds to seconds and clamps the result to between zero and now, so a
			// fix stamped in the future is stored as the current second.
			JsonUtils.putJsonValue("time", JsonUtils.clamp(currentValue.getTime() / 1000L, 0, JsonUtils.nowMillis() / 1000L), location, false);
			if (currentValue.hasAltitude()) {
				JsonUtils.putJsonValue("altitude", currentValue.getAltitude(), location, false);
			}
			if (currentValue.hasBearing()) {
				JsonUtils.putJsonValue("direction", currentValue.getBearing(), location, false);
			}
			if (currentValue.hasSpeed()) {
				JsonUtils.putJsonValue("speed", currentValue.getSpeed(), location, false);
			}
			JsonUtils.putJsonValue("mode", locationMode.toString(), location, false);
			JsonUtils.putJsonValue("provider", currentValue.getProvider(), location, false);
			// isFromMockProvider exists only from API 18, so older devices get no mock key.
			if (Build.VERSION.SDK_INT >= 18) {
				JsonUtils.putJsonValue("mock", currentValue.isFromMockProvider(), location, false);
			}
		}
	}

	public final void waitForLocation(final int ttfSeconds)
	{
		try {
			// Returns after the timeout even when no fix came; an interrupt also ends the wait
			// early and is only logged.
			latch.await(ttfSeconds, TimeUnit.SECONDS);
		} catch (final InterruptedException e) {
			Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.LocationHelper.waitOnLock", e);
		}
	}

	@Override
	public void onLocationChanged(final Location location)
	{
		populate(newLocation, location, mode);
		latch.countDown();
	}

	@Override
	@AnyThread
	public final void onStatusChanged(@Nullable final String provider, final int status, @Nullable final Bundle extras)
	{
	}

	@Override
	@AnyThread
	public final void onProviderEnabled(@Nullable final String provider)
	{
	}

	@Override
	@AnyThread
	public final void onProviderDisabled(@Nullable final String provider)
	{
	}
}
