/*
 * Lazily loads install data points through EventSender on first use and registers an observer so
 * onDataPointsUpdated can replace them later. The referrer getters return defaults while nothing
 * is loaded. Each override setter builds a small JSON object, merges it into the local state and
 * sends it through EventSender. setDeepLinkListener stores a one-shot listener and either delivers
 * the launch intent's URI at once or, on first launch, waits for referrer parameters that arrive
 * through onDataPointsUpdated or a main-thread timeout. notifyDeepLink calls the listener, then
 * clears it together with the pending URI and parameters.
 */
package com.kochava.datapoints;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.kochava.Kochava;
import com.kochava.internal.EventSender;
import com.kochava.internal.JsonUtils;
import com.kochava.internal.collectors.DataPointState;
import com.kochava.internal.collectors.DeviceLocationListener;
import com.kochava.logger.Logger;
import com.kochava.logger.Module;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class DataPointsImpl
		extends DataPoints
		implements EventSender.DataPointListener
{
	/**
	 * Guards installData, observer, listener and the pending deep link; notifyDeepLink and
	 * getReferrerParams take it again while callers already hold it, which Java monitors allow.
	 */
	@NonNull
	private final Object lock = new Object();

	@SuppressWarnings("FieldCanBeLocal")
	@NonNull
	private final Logger logger = Logger.getInstance(Module.KOCHAVA_SDK);

	/**
	 * Bound to the main looper, so the timeout runs notifyDeepLink on the main thread.
	 */
	@NonNull
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Nullable
	private DataPointState installData = null;

	@Nullable
	private ContentObserver observer = null;

	@Nullable
	private DeepLinkListener listener = null;

	/**
	 * The pending deep link, cleared after each delivery; a URI from the launch intent takes
	 * precedence over referrer parameters.
	 */
	@Nullable
	private Uri deepLinkUri = null;

	@Nullable
	private Map<String, String> deepLinkParams = null;

	/**
	 * When the wait expires, delivers whatever is pending, which can be a null URI with an empty
	 * map.
	 */
	@NonNull
	private final Runnable timeoutRunnable = new Runnable()
	{
		@Override
		public void run() {
			notifyDeepLink();
		}
	};

	@AnyThread
	DataPointsImpl() { }

	@Override
	@AnyThread
	@NonNull
	public final InstallReferrer getInstallReferrer() {
		synchronized (lock) {
			loadInstallData();

			// Falls back to an empty NOT_GATHERED referrer when no data is loaded or none is
			// stored, so callers never receive null.
			return installData == null || installData.getInstallReferrer() == null ?
					new InstallReferrer(new JSONObject(), InstallReferrerStatus.NOT_GATHERED) :
					installData.getInstallReferrer();
		}
	}

	@AnyThread
	@NonNull
	@Override
	public final String getLegacyInstallReferrer() {
		synchronized (lock) {
			loadInstallData();

			return installData == null || installData.getLegacyReferrer() == null ? "" : installData.getLegacyReferrer();
		}
	}

	@Override
	public final void setDeepLinkListener(@NonNull final Activity activity,
	                                      @SuppressWarnings("SameParameterValue") final long timeoutMillis,
	                                      @NonNull final DeepLinkListener listener) {
		synchronized (lock) {
			loadInstallData();

			// Overwriting the field drops any earlier listener that was still waiting.
			this.listener = listener;

			// Process kochava deep link.
			final Intent intent = activity.getIntent();

			if (intent != null) {
				// Fetch intent URI.
				final Uri uri = intent.getData();

				if (uri != null) {
					deepLinkUri = uri;
					deepLinkParams = JsonUtils.parseQueryString(uri.getQuery());
				}
			}

			// On first launch with no URI in the intent, available referrer parameters are
			// delivered at once with a null URI; otherwise delivery waits for the timeout, bounded
			// through JsonUtils.clamp by 100 and 10000, unless onDataPointsUpdated delivers first.
			if (deepLinkUri == null && Kochava.getInstance().isFirstLaunch()) { // Needs referral.
				deepLinkUri = null;
				deepLinkParams = getReferrerParams();

				if (deepLinkParams != null) { // Referral is available.
					notifyDeepLink();
				}
				else { // Referral is unavailable.
					handler.postDelayed(timeoutRunnable, JsonUtils.clamp(timeoutMillis, 100, 10000));
				}
			}
			else {
				// This branch runs when the intent carried a URI or this is not the first launch;
				// delivery happens at once, with an empty map if nothing was parsed.
				notifyDeepLink();
			}
		}
	}

	@Override
	public final void setDeepLinkListener(@NonNull final Activity activity,
	                                      @NonNull final DeepLinkListener listener) {
		// Waits 1500 ms for referrer data by default.
		setDeepLinkListener(activity, 1500, listener);
	}

	@Override
	public final void removeOverride(@NonNull final String key) {
		synchronized (lock) {
			loadInstallData();

			// Fetch context.
			final Context context = Kochava.getInstance().getContext();

			if (context != null) {
				final JSONObject data = new JSONObject();

				// A JSON null under the key asks EventSender to remove that override; unlike the
				// other setters, installData is not merged here and loaded data points are not
				// required.
				JsonUtils.putJsonValue(key, JSONObject.NULL, data, true);

				EventSender.sendOverride(context, data);
			}
		}
	}

	@Override
	@AnyThread
	public final void setEmailOverride(@Nullable final List<String> emailAddresses) {
		synchronized (lock) {
			loadInstallData();

			// Fetch context.
			final Context context = Kochava.getInstance().getContext();

			if (context != null && installData != null) {
				final JSONObject data = new JSONObject();

				if (emailAddresses == null) {
					JsonUtils.putJsonValue("ids", JSONObject.NULL, data, true);
				}
				else {
					// An empty list is rejected and nothing is sent, so only null clears the ids
					// override.
					if (emailAddresses.isEmpty()) {
						logger.warn("DataPoints.setEmailOverride", "Invalid Empty Array");
						return;
					}

					final JSONObject email = new JSONObject();

					// Quotes are stripped from the serialized address list before it is stored
					// under email.
					JsonUtils.putJsonValue("email", JsonUtils.arrayToString(JsonUtils.toJsonArrayOr(emailAddresses, true)).replaceAll("\"", ""), email, true);

					JsonUtils.putJsonValue("ids", email, data, true);
				}

				installData.mergeOverride(data);

				EventSender.sendOverride(context, data);
			}
		}
	}

	@Override
	@AnyThread
	public final void setLocationOverride(@Nullable final Location location) {
		synchronized (lock) {
			loadInstallData();

			// Fetch context.
			final Context context = Kochava.getInstance().getContext();

			if (context != null && installData != null) {
				final JSONObject data = new JSONObject();

				// Null clears the location override; otherwise the location is written with mode
				// HOST_OVERRIDE.
				if (location == null) {
					JsonUtils.putJsonValue("location", JSONObject.NULL, data, true);
				}
				else {
					final JSONObject locationObject = new JSONObject();

					DeviceLocationListener.populate(locationObject, location, LocationMode.HOST_OVERRIDE);

					JsonUtils.putJsonValue("location", locationObject, data, true);
				}

				installData.mergeOverride(data);

				EventSender.sendOverride(context, data);
			}
		}
	}

	@Override
	public final void addOverride(@NonNull final String key,
	                              @NonNull final String value) {
		synchronized (lock) {
			loadInstallData();

			// Fetch context.
			final Context context = Kochava.getInstance().getContext();

			if (context != null && installData != null) {
				final JSONObject data = new JSONObject();

				// Add data point.
				JsonUtils.putJsonValue(key, value, data, true);

				// The override is merged into the local copy as well as sent, so both see the same
				// data.
				installData.mergeOverride(data);

				// Submit the override.
				EventSender.sendOverride(context, data);
			}
		}
	}

	@Override
	public final void addOverride(@NonNull final JSONObject data) {
		synchronized (lock) {
			loadInstallData();

			// Fetch context.
			final Context context = Kochava.getInstance().getContext();

			if (context != null && installData != null) {
				installData.mergeOverride(data);

				// Submit the override.
				EventSender.sendOverride(context, data);
			}
		}
	}

	/**
	 * Callers hold lock. Loads only once, and only after the SDK has a context; before initialize
	 * it does nothing and is retried on the next call. The observer registered here is what
	 * delivers later updates to onDataPointsUpdated.
	 */
	private void loadInstallData() {
		if (installData == null) {
			// Fetch context.
			final Context context = Kochava.getInstance().getContext();

			if (context != null) {
				// Acquire install data.
				installData = EventSender.loadDataPoints(context);

				// Store content observer.
				observer = EventSender.registerDataPointObserver(context, this);
			}
		}
	}

	@Override
	protected final void unConfigureImpl() {
		// Cancels a pending timeout and drops the listener so no deep link is delivered after
		// teardown; installData itself is kept.
		synchronized (lock) {
			try {
				// Remove Deep Link Callback and listener.
				handler.removeCallbacks(timeoutRunnable);
				listener = null;

				final Context context = Kochava.getInstance().getContext();

				if (observer != null && context != null) {
					EventSender.unregisterObserver(context, observer);
				}

				observer = null;
			}
			catch (Throwable ignored) { }
		}
	}

	@Override
	public final void onDataPointsUpdated(@NonNull final DataPointState info) {
		synchronized (lock) {
			// An update carrying referrer parameters or an install referrer object reaches a
			// listener that is still waiting on the first-launch timeout, and notifyDeepLink
			// cancels that timeout.
			installData = info;

			final Map<String, String> parameters = getReferrerParams();

			if (parameters != null || info.getInstallReferrer() != null) {
				deepLinkUri = null;
				deepLinkParams = parameters;

				notifyDeepLink();
			}
		}
	}

	@Nullable
	private Map<String, String> getReferrerParams() {
		synchronized (lock) {
			if (installData == null) { // Not initialized.
				return null;
			}

			final String legacyReferral = installData.getLegacyReferrer();
			// The install referrer's string takes precedence over the legacy one; the result is
			// null only when neither exists, otherwise it is the parsed query of whichever string
			// was chosen.
			final String referral = installData.getInstallReferrer() == null ? null : installData.getInstallReferrer().referrer;

			return referral == null ?
					legacyReferral == null ? null : JsonUtils.parseQueryString(legacyReferral) :
					JsonUtils.parseQueryString(referral);
		}
	}

	private void notifyDeepLink() {
		synchronized (lock) {
			try {
				if (listener != null) {
					// Cancelling the timeout here keeps a delivery made by an update or made
					// immediately from being repeated later.
					handler.removeCallbacks(timeoutRunnable);

					// A missing parameter map becomes an empty one to keep the listener's non-null
					// contract.
					listener.onDeepLink(deepLinkUri, deepLinkParams == null ? new HashMap<String, String>() : deepLinkParams);

					// Cleanup
					listener = null;
					deepLinkUri = null;
					deepLinkParams = null;
				}
			}
			catch (Throwable e) {
				// An exception thrown by the host's listener is logged, not rethrown.
				logger.warn("DataPoints.sendDeepLinkNotification",
				            "Exception in Host App",
				            e);
			}
		}
	}
}
