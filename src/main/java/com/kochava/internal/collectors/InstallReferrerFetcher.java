package com.kochava.internal.collectors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.annotation.UiThread;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.kochava.datapoints.InstallReferrer;
import com.kochava.datapoints.InstallReferrerStatus;
import com.kochava.internal.JsonUtils;
import com.kochava.internal.logging.Logger2;
import com.kochava.logger.LogLevel;

import org.json.JSONObject;

/**
 * A utility to retrieve the install referrer from the Google Play API.
 *
 * The constructor posts the retrieval to a handler on the main thread.
 *
 * The retrieval automatically maintains its timeout, so calling code only needs to handle a single callback at the
 * end of invocation.
 *
 */
public final class InstallReferrerFetcher
	implements Runnable
{
	/**
	 * run, retries and the timeout all go through this main-looper handler.
	 */
	@NonNull
	private final Handler handler = new Handler(Looper.getMainLooper());
	@NonNull
	private final JSONObject resultJson = new JSONObject();
	@NonNull
	private final Context context;
	@NonNull
	private final InstallReferrerListener callback;

	private final int maxAttempts;
	private final int timeoutSeconds;
	private final double retryDelaySeconds;
	/**
	 * Fixed at construction, so duration covers every attempt and the retry delays between them.
	 */
	private final long startTime = JsonUtils.nowMillis();

	@NonNull
	private final Runnable timeoutTask = new Runnable()
	{
		@Override
		public void run()
		{
			retryOrReport();
		}
	};

	/**
	 * Counts from 1, and retries stop when it equals maxAttempts. With maxAttempts 3, attempts 1,
	 * 2 and 3 run before reporting.
	 */
	private int attemptCount = 1;
	@Nullable
	private InstallReferrerClient client = null;

	public InstallReferrerFetcher(@NonNull final Context context,
						   @Size(min = 1) final int maxAttempts,
						   @Size(min = 1) final int timeoutSeconds,
						   @Size(min = 0) final double retryDelaySeconds,
						   @NonNull final InstallReferrerListener callback)
	{
		this.context = context;
		this.callback = callback;
		this.maxAttempts = maxAttempts;
		this.timeoutSeconds = timeoutSeconds;
		this.retryDelaySeconds = retryDelaySeconds;
		handler.post(this);
	}

	/**
	 * Set the status to missing dependency if there is no current status set.
	 */
	private void ensureMissingDependencyStatus()
	{
		if (JsonUtils.asString(resultJson.opt("status")) == null) {
			JsonUtils.putJsonValue("status", InstallReferrerStatus.MISSING_DEPENDENCY.toString(), resultJson, false);
		}
	}

	/**
	 * Checks to see if the fetching of install referrer information was successful or not.  If it was, report install
	 * referrer info.  If it was not, then retry if the feature is supported and attempts remain, or report install
	 * referrer info.
	 */
	@UiThread
	private void retryOrReport()
	{
		try {
			// Cancels the pending timeout so it cannot call this method a second time for the same
			// attempt.
			handler.removeCallbacks(timeoutTask);
			if (client != null) {
				client.endConnection();
			}
		} catch (final Throwable ignore) {
			Logger2.getInstance().log(LogLevel.TRACE, "DataPoints.InstallReferrerHelper.endConnection", ignore);
		}
		// Converts milliseconds to seconds, so 2500 ms gives 2.5.
		final double duration = (JsonUtils.nowMillis() - startTime) * 10 / 10000.0;
		JsonUtils.putJsonValue("attempt_count", attemptCount, resultJson, false);
		JsonUtils.putJsonValue("duration", duration, resultJson, false);

		// TIMED_OUT is passed here. The timeout task reaches this point without writing any
		// status.
		final InstallReferrer installReferrer = new InstallReferrer(resultJson, InstallReferrerStatus.TIMED_OUT);

		// Clears every key of the failed attempt. The next attempt then starts empty, and
		// ensureMissingDependencyStatus can apply again.
		if (!installReferrer.isValid() && installReferrer.isSupported() && attemptCount != maxAttempts) {
			resultJson.remove("status");
			resultJson.remove("referrer");
			resultJson.remove("install_begin_time");
			resultJson.remove("referrer_click_time");
			resultJson.remove("attempt_count");
			resultJson.remove("duration");
			attemptCount++;
			// A delay of 0.5 s posts after 500 ms. run then starts a new timeout and a new client.
			handler.postDelayed(this, Math.round(retryDelaySeconds * 1000));
		} else {
			callback.onReferrerResult(installReferrer);
		}
	}

	/**
	 * Entry point for the install referrer retrieval attempt.  This is expected to be called through a Handler.
	 *
	 * This method will report back through the supplied callback.
	 */
	@Override
	@UiThread
	public void run()
	{
		try {
			// Start timeout timer
			handler.postDelayed(timeoutTask, timeoutSeconds * 1000);

			client = InstallReferrerClient.newBuilder(context).build();
			client.startConnection(new InstallReferrerStateListener()
				{
					public void onInstallReferrerServiceDisconnected()
					{
						try {
							Logger2.getInstance().log(LogLevel.TRACE, "DataPoints.onInstallReferrerServiceDisconnected", "Disconnected");
							JsonUtils.putJsonValue("status", InstallReferrerStatus.SERVICE_DISCONNECTED.toString(), resultJson, false);
						} catch (final Throwable ignore) {
							Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.onInstallReferrerServiceDisconnected", ignore);
							// Sets MISSING_DEPENDENCY only when no status was written yet.
							ensureMissingDependencyStatus();
						}
						retryOrReport();
					}

					public void onInstallReferrerSetupFinished(final int responseCode)
					{
						try {
							Logger2.getInstance().log(LogLevel.TRACE, "DataPoints.onInstallReferrerSetupFinished"
								, "Setup Finished", "Response Code: " + responseCode
							);

							// Codes 0 to 3 map to statuses. Any other code writes no status.
							switch (responseCode) {
								case 0:
									final ReferrerDetails response = client.getInstallReferrer();
									// A null response leaves the status unset.
									if (response != null) {
										JsonUtils.putJsonValue("status", InstallReferrerStatus.OK.toString(), resultJson, false);
										JsonUtils.putJsonValue("referrer", response.getInstallReferrer(), resultJson, false);
										JsonUtils.putJsonValue("install_begin_time", response.getInstallBeginTimestampSeconds(), resultJson, false);
										JsonUtils.putJsonValue("referrer_click_time", response.getReferrerClickTimestampSeconds(), resultJson, false);
									}
									break;
								case 1:
									JsonUtils.putJsonValue("status", InstallReferrerStatus.SERVICE_UNAVAILABLE.toString(), resultJson, false);
									break;
								case 2:
									JsonUtils.putJsonValue("status", InstallReferrerStatus.FEATURE_NOT_SUPPORTED.toString(), resultJson, false);
									break;
								case 3:
									JsonUtils.putJsonValue("status", InstallReferrerStatus.DEVELOPER_ERROR.toString(), resultJson, false);
									break;
								default:
							}
						} catch (final Throwable ignore) {
							Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.onInstallReferrerSetupFinished", ignore);
							ensureMissingDependencyStatus();
						}
						retryOrReport();
					}
				}
			);
		} catch (final Throwable ignore) {
			// Throwable also catches linkage errors such as NoClassDefFoundError when the referrer
			// library is absent.
			Logger2.getInstance().log(LogLevel.TRACE, "DataPoints.InstallReferrerHelper.run", ignore);
			ensureMissingDependencyStatus();
			retryOrReport();
		}
	}
}
