// Stand-in for Google's Instant Apps library: answers from the platform's own
// PackageManager.isInstantApp() (API 26 and up; false below).
package com.google.android.instantapps;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

public final class InstantApps
{
	private InstantApps()
	{
	}

	public static boolean isInstantApp(@NonNull final Context context)
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().isInstantApp();
	}
}
