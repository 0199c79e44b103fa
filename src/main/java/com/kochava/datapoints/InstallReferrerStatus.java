/*
 * Status of an install referrer lookup, each with a lowercase snake-case string form. fromString
 * compares its input case-insensitively against each constant's toString and returns the caller's
 * default for null or unknown text, so "OK" and "ok" both give OK, while "pending" gives the
 * default. DataPointsImpl uses NOT_GATHERED when no referrer has been loaded.
 */
package com.kochava.datapoints;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.jetbrains.annotations.Contract;

@Keep
public enum InstallReferrerStatus
{
	SERVICE_DISCONNECTED,
	OK,
	SERVICE_UNAVAILABLE,
	FEATURE_NOT_SUPPORTED,
	DEVELOPER_ERROR,
	TIMED_OUT,
	MISSING_DEPENDENCY,
	NOT_GATHERED;

	@Contract(pure = true)
	@NonNull
	public static InstallReferrerStatus fromString(@Nullable final String value,
	                                               @NonNull final InstallReferrerStatus defaultValue) {
		// equalsIgnoreCase returns false for null, so a null value falls through every check to
		// defaultValue.
		if (SERVICE_DISCONNECTED.toString().equalsIgnoreCase(value)) {
			return SERVICE_DISCONNECTED;
		}

		if (OK.toString().equalsIgnoreCase(value)) {
			return OK;
		}

		if (SERVICE_UNAVAILABLE.toString().equalsIgnoreCase(value)) {
			return SERVICE_UNAVAILABLE;
		}

		if (FEATURE_NOT_SUPPORTED.toString().equalsIgnoreCase(value)) {
			return FEATURE_NOT_SUPPORTED;
		}

		if (DEVELOPER_ERROR.toString().equalsIgnoreCase(value)) {
			return DEVELOPER_ERROR;
		}

		if (TIMED_OUT.toString().equalsIgnoreCase(value)) {
			return TIMED_OUT;
		}

		if (MISSING_DEPENDENCY.toString().equalsIgnoreCase(value)) {
			return MISSING_DEPENDENCY;
		}

		if (NOT_GATHERED.toString().equalsIgnoreCase(value)) {
			return NOT_GATHERED;
		}

		return defaultValue;
	}

	@Contract(pure = true)
	@NonNull
	@Override
	public String toString() {
		switch (this) {
			case SERVICE_DISCONNECTED: return "service_disconnected";
			case OK: return "ok";
			case SERVICE_UNAVAILABLE: return "service_unavailable";
			case FEATURE_NOT_SUPPORTED: return "feature_not_supported";
			case DEVELOPER_ERROR: return "developer_error";
			case TIMED_OUT: return "timed_out";
			case MISSING_DEPENDENCY: return "missing_dependency";
			case NOT_GATHERED: return "not_gathered";
		}

		// Java's return rules require a value after the switch; no declared constant reaches this
		// line.
		return "not_gathered";
	}
}
