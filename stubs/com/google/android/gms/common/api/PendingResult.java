// Stand-in for Google Play services' PendingResult: with no Play services there is nothing to
// wait for, so it holds its Result from the start and hands it over at once.
package com.google.android.gms.common.api;

import android.support.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public final class PendingResult<R extends Result>
{
	@NonNull
	private final R result;

	public PendingResult(@NonNull final R result)
	{
		this.result = result;
	}

	@NonNull
	public R await(final long time, @NonNull final TimeUnit unit)
	{
		return result;
	}

	public void setResultCallback(@NonNull final ResultCallback<? super R> callback, final long time, @NonNull final TimeUnit unit)
	{
		callback.onResult(result);
	}
}
