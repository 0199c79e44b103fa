// Stand-in for the Play install referrer library's InstallReferrerClient: this host has no app
// store, so by default startConnection answers FEATURE_NOT_SUPPORTED, i.e. no referrer is there.
// Only a test may hand it a referrer, through setTestReferrer; the listener is told at once, on
// the calling thread.
package com.android.installreferrer.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class InstallReferrerClient
{
	@Nullable
	private static volatile ReferrerDetails testReferrer = null;

	@Nullable
	private ReferrerDetails details = null;

	private InstallReferrerClient()
	{
	}

	/**
	 * For tests only: after this, startConnection answers OK and getInstallReferrer returns the
	 * given details. Null restores the default, FEATURE_NOT_SUPPORTED.
	 */
	public static void setTestReferrer(@Nullable final ReferrerDetails referrerDetails)
	{
		testReferrer = referrerDetails;
	}

	@NonNull
	public static Builder newBuilder(@NonNull final Context context)
	{
		return new Builder();
	}

	/**
	 * Answers at once on the calling thread; the Play library answers later, after binding the
	 * store's service.
	 */
	public void startConnection(@NonNull final InstallReferrerStateListener listener)
	{
		details = testReferrer;
		listener.onInstallReferrerSetupFinished(null == details ? InstallReferrerResponse.FEATURE_NOT_SUPPORTED : InstallReferrerResponse.OK);
	}

	public void endConnection()
	{
		details = null;
	}

	@Nullable
	public ReferrerDetails getInstallReferrer()
	{
		return details;
	}

	public static final class Builder
	{
		private Builder()
		{
		}

		@NonNull
		public InstallReferrerClient build()
		{
			return new InstallReferrerClient();
		}
	}

	public static final class InstallReferrerResponse
	{
		public static final int OK = 0;
		public static final int FEATURE_NOT_SUPPORTED = 2;

		private InstallReferrerResponse()
		{
		}
	}
}
