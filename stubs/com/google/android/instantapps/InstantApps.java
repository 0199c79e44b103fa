// Stand-in for Google's Instant Apps library: this host runs no instant apps, so the app is
// never one.
package com.google.android.instantapps;

import android.content.Context;
import android.support.annotation.NonNull;

public final class InstantApps
{
	private InstantApps()
	{
	}

	public static boolean isInstantApp(@NonNull final Context context)
	{
		return false;
	}
}
