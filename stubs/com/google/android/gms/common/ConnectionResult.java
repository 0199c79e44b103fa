// Stand-in for Google Play services' ConnectionResult: this host has no Play services, so the
// only result ever made here is SERVICE_MISSING.
package com.google.android.gms.common;

import android.support.annotation.Nullable;

public final class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private final int errorCode;

	public ConnectionResult(final int errorCode)
	{
		this.errorCode = errorCode;
	}

	public boolean isSuccess()
	{
		return SUCCESS == errorCode;
	}

	@Nullable
	public String getErrorMessage()
	{
		return SUCCESS == errorCode ? null : "Google Play services are missing (code " + errorCode + ")";
	}
}
