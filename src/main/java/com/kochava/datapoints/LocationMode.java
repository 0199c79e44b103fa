/*
 * Source a location came from, with lowercase string forms; fromString matches them
 * case-insensitively and otherwise returns the given default, so "DEVICE" gives DEVICE and
 * "google_play" gives the default, because the form is "googleplay".
 */
package com.kochava.datapoints;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

@Keep
public enum LocationMode
{
	AUTO,
	GOOGLE_PLAY,
	DEVICE,
	HOST_OVERRIDE;

	@NonNull
	public static LocationMode fromString(@Nullable final String value,
	                                      @NonNull final LocationMode defaultValue) {
		if (AUTO.toString().equalsIgnoreCase(value)) {
			return AUTO;
		}

		if (GOOGLE_PLAY.toString().equalsIgnoreCase(value)) {
			return GOOGLE_PLAY;
		}

		if (DEVICE.toString().equalsIgnoreCase(value)) {
			return DEVICE;
		}

		if (HOST_OVERRIDE.toString().equalsIgnoreCase(value)) {
			return HOST_OVERRIDE;
		}

		return defaultValue;
	}

	@NonNull
	@Override
	public final String toString() {
		switch (this) {
			case AUTO: return "auto";
			case GOOGLE_PLAY: return "googleplay";
			case DEVICE: return "device";
			case HOST_OVERRIDE: return "hostoverride";
		}

		return "auto";
	}
}
