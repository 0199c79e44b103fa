// Stand-in for the Play install referrer library's ReferrerDetails: the referrer the app store
// recorded for this install, which here only a test hands over (see InstallReferrerClient).
package com.android.installreferrer.api;

import android.support.annotation.Nullable;

public final class ReferrerDetails
{
	@Nullable
	private final String installReferrer;
	private final long referrerClickTimestampSeconds;
	private final long installBeginTimestampSeconds;

	public ReferrerDetails(@Nullable final String installReferrer, final long referrerClickTimestampSeconds, final long installBeginTimestampSeconds)
	{
		this.installReferrer = installReferrer;
		this.referrerClickTimestampSeconds = referrerClickTimestampSeconds;
		this.installBeginTimestampSeconds = installBeginTimestampSeconds;
	}

	@Nullable
	public String getInstallReferrer()
	{
		return installReferrer;
	}

	public long getReferrerClickTimestampSeconds()
	{
		return referrerClickTimestampSeconds;
	}

	public long getInstallBeginTimestampSeconds()
	{
		return installBeginTimestampSeconds;
	}
}
