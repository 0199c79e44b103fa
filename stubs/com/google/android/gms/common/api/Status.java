// Stand-in for Google Play services' Status: a status code, successful only when it is 0.
package com.google.android.gms.common.api;

import android.support.annotation.NonNull;

public final class Status implements Result
{
	private final int statusCode;

	public Status(final int statusCode)
	{
		this.statusCode = statusCode;
	}

	public boolean isSuccess()
	{
		return 0 == statusCode;
	}

	@NonNull
	@Override
	public Status getStatus()
	{
		return this;
	}
}
