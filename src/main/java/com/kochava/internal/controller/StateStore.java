/*
 * Moves data saved by older storage layouts into the current LocalStore and KochavaState, once per
 * install. upgrade sets a done flag first, logs any legacy referral receivers still declared in
 * the manifest, then tries the older sources in a fixed order and stops at the first reader that
 * reports success. The three later readers each pull a device ID, an initial-sent flag and
 * attribution text from named SharedPreferences files and pass them to applyUpgrade, which writes
 * them into the shared state and store. Exceptions inside those readers are logged and count as no
 * migration.
 */
package com.kochava.internal.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.kochava.internal.JsonUtils;
import com.kochava.internal.KochavaState;
import com.kochava.internal.logging.Logger2;
import com.kochava.logger.LogLevel;

public final class StateStore
{
	/**
	 * getReceiverInfo throws when the component is not declared, and the empty catch absorbs that,
	 * so only a receiver that is still declared produces the error log. Each name has its own try,
	 * so a missing first receiver does not skip the check for the second.
	 */
	private static void logLegacyReceivers(@NonNull final Context context)
	{
		try
		{
			final ComponentName componentName = new ComponentName(context, "com.kochava.base.ReferralReceiver");

			if( context.getPackageManager().getReceiverInfo(componentName, 0) != null )
			{
				Logger2.getInstance()
						   .log(LogLevel.ERROR, "SdkUpgrade.logOldReceivers", new Object[]{"Legacy Broadcast Receiver found. Remove the following from your manifest!", "<receiver android:name=\"com.kochava.base.ReferralReceiver\""});
			}
		}
		catch( final Throwable ignored ) {}

		try
		{
			final ComponentName componentName = new ComponentName(context, "com.kochava.android.tracker.ReferralCapture");

			if( context.getPackageManager().getReceiverInfo(componentName, 0) != null )
			{
				Logger2.getInstance()
						   .log(LogLevel.ERROR, "SdkUpgrade.logOldReceivers", new Object[]{"Legacy Broadcast Receiver found. Remove the following from your manifest!", "<receiver android:name=\"com.kochava.android.tracker.ReferralCapture\""});
			}
		}
		catch( final Throwable ignored ) {}
	}

	public static void upgrade(@NonNull final Context context, @NonNull final KochavaState state)
	{
		final LocalStore store = new LocalStore(context);

		// Only run once.
		{
			// The flag is written before any migration runs, so the steps below run at most once
			// even if one of them throws. A fresh install with no old data also sets it.
			if( JsonUtils.toBooleanOr(store.get("sdk_data_version_4_1"), false) )
			{
				Logger2.getInstance().log(LogLevel.DEBUG, "SdkUpgrade.check", new Object[]{"Skip"});
				return;
			}
			store.put("sdk_data_version_4_1", true);
		}

		logLegacyReceivers(context);

		// Order matters: if the kosp file holds an ID, the V2, V1 and Unity sources are never
		// read, so their initial-sent flag and attribution are not carried over.
		if( migrateDeviceId(context, state, store) )
		{
			return;
		}

		if( migrateV2(context, state, store) )
		{
			return;
		}

		if( migrateV1(context, state, store) )
		{
			return;
		}

		if( migrateUnityV1(context, state, store) )
		{
			return;
		}
	}

	/**
	 * A false initialEverSent writes nothing, so existing initial_* values in the store are left
	 * as they are. A null attributionData likewise leaves any stored attribution unchanged. A
	 * non-null value is stored in the form TimedTask.parse returns.
	 */
	@AnyThread
	private static void applyUpgrade(@NonNull final KochavaState state, @NonNull final LocalStore store, final boolean initialEverSent, @NonNull final String deviceId, @Nullable final String attributionData)
	{
		Logger2.getInstance().log(LogLevel.DEBUG, "SdkUpgrade.applySdkUpgrade", new Object[]{initialEverSent, deviceId, attributionData});
		if( initialEverSent )
		{
			store.put("initial_ever_sent", true);
			store.put("initial_needs_sent", false);
		}
		state.setDeviceId(deviceId);
		if( attributionData != null )
		{
			store.put("attribution", TimedTask.parse(attributionData));
		}
	}

	private static boolean migrateDeviceId(@NonNull final Context context, @NonNull final KochavaState state, @NonNull final LocalStore localStore)
	{
		boolean migrated = false;

		{
			final SharedPreferences sharedPreferences = context.getSharedPreferences("kosp", Context.MODE_PRIVATE);
			final String deviceId = sharedPreferences.getString("kochava_device_id", null);
			// A stored "STR::abc123" becomes "abc123". replace removes every occurrence of the
			// marker, not only a leading one.
			if( deviceId != null )
			{
				// Strip the stored type prefix.
				state.setDeviceId(deviceId.replace("STR::", ""));
				migrated = true;
			}
		}

		return migrated;
	}

	private static boolean migrateV2(@NonNull final Context context, @NonNull final KochavaState state, @NonNull final LocalStore localStore)
	{
		boolean success = false;
		try
		{
			{
				final SharedPreferences sharedPreferencesSource = context.getSharedPreferences("ko.tr", Context.MODE_PRIVATE);
				final SharedPreferences sharedPreferencesPlayerParams = context.getSharedPreferences("ko.dt.pt", Context.MODE_PRIVATE);

				// Counts as sent only when initial_sent is true and no "initial" key remains. For
				// example, initial_sent=true with a leftover "initial" entry gives false.
				final boolean initialEverSent = sharedPreferencesSource.getBoolean("initial_sent", false) && !sharedPreferencesSource.contains("initial");

				final String attributionData = sharedPreferencesSource.getString("attribution_data", null);

				// The ID comes from a different file (ko.dt.pt) than the flag and attribution
				// (ko.tr).
				final String deviceId = sharedPreferencesPlayerParams.getString("kochava_device_id", null);

				if( deviceId != null )
				{
					applyUpgrade(state, localStore, initialEverSent, deviceId.replace("STR::", ""), attributionData);
					success = true;
					Logger2.getInstance().log(LogLevel.DEBUG, "SdkUpgrade.checkV2", new Object[]{"Applied"});
				}
			}
		}
		catch( final Exception exception )
		{
			// Any exception from reading the files or from applyUpgrade is logged at WARN and the
			// method returns false, so upgrade goes on to try the V1 source.
			Logger2.getInstance().log(LogLevel.WARN, "SdkUpgrade.checkV2", new Object[]{exception});
		}

		return success;
	}

	private static boolean migrateV1(@NonNull final Context context, @NonNull final KochavaState state, @NonNull final LocalStore localStore)
	{
		boolean success = false;
		try
		{
			{
				final SharedPreferences sharedPreferencesDevice = context.getSharedPreferences("initPrefs", Context.MODE_PRIVATE);
				final SharedPreferences sharedPreferencesAttribution = context.getSharedPreferences("attributionPref", Context.MODE_PRIVATE);

				// initBool is stored as text: "true" in any letter case gives true, and a missing
				// key defaults to "" and gives false.
				final boolean initialEverSent = "true".equalsIgnoreCase(sharedPreferencesDevice.getString("initBool", ""));

				final String attributionData = sharedPreferencesAttribution.getString("attributionData", null);

				final String deviceId = sharedPreferencesDevice.getString("kochava_app_id_generated", null);

				if( deviceId != null )
				{
					// Unlike the V2 and kosp readers, this ID is passed on without removing
					// "STR::".
					applyUpgrade(state, localStore, initialEverSent, deviceId, attributionData);
					success = true;
					Logger2.getInstance().log(LogLevel.DEBUG, "SdkUpgrade.checkV1", new Object[]{"Applied"});
				}
			}
		}
		catch( final Exception exception )
		{
			Logger2.getInstance().log(LogLevel.WARN, "SdkUpgrade.checkV1", new Object[]{exception});
		}

		return success;
	}

	private static boolean migrateUnityV1(@NonNull final Context context, @NonNull final KochavaState state, @NonNull final LocalStore localStore)
	{
		boolean success = false;

		try
		{
			{
				// The first Unity layout uses a preferences file named after the app's package.
				final SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

				final boolean initialEverSent;
				{
					final boolean hasWatchlist;
					{
						hasWatchlist = sharedPreferences.contains("watchlistProperties");
					}

					final String queueStorage;
					{
						queueStorage = sharedPreferences.getString("kochava_queue_storage", null);
					}

					// With watchlistProperties present and no queue, the result is true. With a
					// queue string containing "initial", it is false. Without watchlistProperties
					// it is always false.
					initialEverSent = hasWatchlist && (queueStorage == null || !queueStorage.contains("initial")); // No queued "initial" means it was already sent
				}

				final String attributionData;
				{
					attributionData = sharedPreferences.getString("attribution", null);
				}

				final String deviceId = sharedPreferences.getString("kochava_device_id", null);

				if( deviceId != null )
				{
					applyUpgrade(state, localStore, initialEverSent, deviceId, attributionData);
					success = true;
					Logger2.getInstance().log(LogLevel.DEBUG, "SdkUpgrade.checkUnityV1", new Object[]{"unityV1_1 Applied"});
				}
			}
		}
		catch( final Exception exception )
		{
			Logger2.getInstance().log(LogLevel.WARN, "SdkUpgrade.checkUnityV1", new Object[]{"unityV1_1", exception});
		}

		// This block runs even when the first layout succeeded. If both files hold an ID,
		// applyUpgrade runs twice: the .v2.playerprefs device ID wins, and its attribution wins
		// only when present. A true initial flag from the first pass stays, because a false value
		// never clears it.
		try
		{
			{
				final SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);

				final boolean initialEverSent;
				{
					final boolean hasWatchlist;
					{
						hasWatchlist = sharedPreferences.contains("watchlistProperties");
					}

					final String queueStorage;
					{
						queueStorage = sharedPreferences.getString("kochava_queue_storage", null);
					}

					initialEverSent = hasWatchlist && (queueStorage == null || !queueStorage.contains("initial")); // No queued "initial" means it was already sent
				}

				final String attributionData;
				{
					attributionData = sharedPreferences.getString("attribution", null);
				}

				final String deviceId = sharedPreferences.getString("kochava_device_id", null);

				if( deviceId != null )
				{
					applyUpgrade(state, localStore, initialEverSent, deviceId, attributionData);
					success = true;
					Logger2.getInstance().log(LogLevel.DEBUG, "SdkUpgrade.checkUnityV1", new Object[]{"unityV1_2 Applied"});
				}
			}
		}
		catch( final Exception exception )
		{
			Logger2.getInstance().log(LogLevel.WARN, "SdkUpgrade.checkUnityV1", new Object[]{"unityV1_2", exception});
		}

		// Returns true if either Unity layout was applied, which ends upgrade's chain.
		return success;
	}
}
