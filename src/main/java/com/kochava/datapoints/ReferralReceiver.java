/*
 * Takes the referrer string from the install referrer broadcast and hands it to EventSender.
 * Intents with any other action are logged and ignored, and a missing or blank referrer is sent as
 * an empty string. Any exception is logged rather than thrown back to the system.
 */
package com.kochava.datapoints;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.kochava.internal.EventSender;
import com.kochava.logger.Logger;
import com.kochava.logger.Module;

@Keep
public final class ReferralReceiver
		extends BroadcastReceiver
{
	@SuppressWarnings("FieldCanBeLocal")
	@NonNull
	private final Logger logger = Logger.getInstance(Module.KOCHAVA_SDK);

	@Override
	public final void onReceive(@Nullable final Context context, @Nullable final Intent intent) {
		try {
			if (intent != null && "com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
				final String referral = intent.getStringExtra("referrer");

				logger.info("ReferralReceiver.onReceive", referral);

				// Without a context nothing is sent, though the referrer has already been logged.
				if (context != null) {
					EventSender.sendInstallReferrer(context, referral == null || referral.trim().isEmpty() ? "" : referral);
				}
			}
			else {
				logger.warn("ReferralReceiver.onReceive", "Invalid Intent/Action");
			}
		}
		catch (Throwable e) {
			logger.warn("ReferralReceiver.onReceive",
			            "Unknown error when receiving install referrer",
			            e);
		}
	}
}
