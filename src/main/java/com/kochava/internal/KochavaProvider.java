/*
 * Keeps one process-wide provider that stores SDK state and data points as strings in the
 * "koconfig" shared preferences and answers string-keyed calls that carry Bundle payloads.
 * getInstance builds the instance once under a static lock. The constructor restores saved state,
 * decides whether this is a first launch and may start an install referrer fetch. call dispatches
 * each method name under the same lock: the state, logger and data point methods work at any time,
 * while the tracker methods need an earlier successful /setConfiguration. Changes are written
 * through saveState or saveDataPoints and announced through EventSender notifications.
 */
package com.kochava.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.kochava.datapoints.InstallReferrer;
import com.kochava.internal.controller.ActionType;
import com.kochava.internal.controller.Controller;
import com.kochava.internal.controller.StateStore;
import com.kochava.internal.collectors.DataPointState;
import com.kochava.internal.collectors.InstallReferrerFetcher;
import com.kochava.internal.collectors.InstallReferrerListener;
import com.kochava.internal.logging.Logger2;
import com.kochava.internal.crash.AttributionCallback;
import com.kochava.internal.crash.RequestParams;
import com.kochava.logger.LogLevel;
import com.kochava.tracker.IdentityLink;

import org.jetbrains.annotations.Contract;
import org.json.JSONObject;

/**
 * The Controller built in configure is given this object as its contract, so the tracker calls
 * back here to read state and data points and to queue attribution results.
 */
final class KochavaProvider implements com.kochava.internal.ProviderContract
{
	@NonNull
	final private Context context;

	@NonNull
	final private Logger2 logger;

	@SuppressLint("StaticFieldLeak")
	@Nullable
	private static KochavaProvider instance = null;

	/**
	 * Guards creation of the singleton and the whole body of call, so calls from different threads
	 * are dispatched one at a time.
	 */
	@NonNull
	private static final Object lock = new Object();

	// Pending attribution results, keyed by the requesting process id.
	@NonNull
	private final SparseArray<AttributionCallback> attributionCallbacks;

	/**
	 * Replaced in the constructor by the saved copy when one exists, and handed out by reference
	 * through getState and /getKochavaState.
	 */
	@NonNull
	private KochavaState state;
	@NonNull
	private DataPointState dataPoints;

	// Null until configured, and again after unconfigure.
	@Nullable
	private Controller tracker;
	@Nullable
	private SharedPreferences prefs;

	/**
	 * Restores state before data points, because the referrer fetch below depends on the
	 * first-launch flag that the state restore sets.
	 */
	private KochavaProvider(@NonNull final Context context)
	{
		logger = Logger2.getInstance();
		attributionCallbacks = new SparseArray<>();
		state = new KochavaState();
		dataPoints = new DataPointState();
		tracker = null;
		prefs = null;

		logger.log(LogLevel.DEBUG, "KochavaProvider.onCreate");

		this.context = context;

		// Load the preferences
		prefs = this.context.getSharedPreferences("koconfig", Context.MODE_PRIVATE);

		// Last saved Kochava state, if any.
		final String kochavaStateString = prefs.getString("kochavaState", null);
		// Any stored string counts as an earlier launch, so first launch is true only while
		// nothing is stored under kochavaState.
		if (kochavaStateString != null) {
			// Restore last known KochavaState
			state = new KochavaState(kochavaStateString);
			state.setFirstLaunch(false);
		} else {
			// Nothing was saved before, so this is the first launch.
			state.setFirstLaunch(true);
		}
		// Active is reset on each construction and turned on only by a later /setActiveState.
		// Saving right away means the next construction finds a stored string and treats that
		// launch as not first.
		state.setActive(false);
		StateStore.upgrade(this.context, state);
		saveState();

		// Last saved data points, if any.
		final String dataPointStateString = prefs.getString("dataPointState", null);
		if (dataPointStateString != null) {
			// Restore last known data points
			dataPoints = new DataPointState(dataPointStateString);
		}
		// First launch and no install referrer yet.
		if (state.isFirstLaunch() && dataPoints.getInstallReferrer() == null) {
			// Fetch the install referrer.
			new InstallReferrerFetcher(this.context, 1, 10, 0.0, new InstallReferrerListener() {
				@Override
				public void onReferrerResult(@NonNull final InstallReferrer referrer) {
					// Runs when the fetcher reports a result. It stores the referrer, writes the
					// data points and notifies listeners, much like /setLegacyReferrer does for
					// the legacy value.
					dataPoints.setInstallReferrer(referrer);
					saveDataPoints();

					EventSender.notifyDataPointsChanged(context);
				}
			});
		}

		logger.log(LogLevel.INFO, "KochavaProvider.onCreate", "Complete");
	}

	/**
	 * Returns the current tracker parameters and creates the Controller on the first valid call;
	 * later calls reuse the existing tracker and ignore their arguments. Failures return an empty
	 * RequestParams rather than throwing.
	 */
	@NonNull
	private RequestParams configure(@Nullable final String appGuidString, @Nullable final String partnerNameString)
	{
		try {
			RequestParams trackerState;

			if (tracker != null) {
				logger.log(LogLevel.DEBUG, "KochavaProvider.setConfiguration", "Already Configured");
				trackerState = tracker.getParams();
			} else {
				if (prefs == null) {
					// Log an error and exit.
					logger.log(LogLevel.ERROR, "KochavaProvider.setConfiguration", "Invalid Context");

					trackerState = new RequestParams();
				} else {
					// URL overrides are loaded only on the path that may build a new Controller,
					// not when a tracker already exists.
					ActionType.loadUrlOverrides(context);

					final boolean validAGString = appGuidString != null && !appGuidString.trim().isEmpty();
					final boolean validPNString = partnerNameString != null && !partnerNameString.trim().isEmpty();

					// Exactly one identifier must be non-blank. appGuid "abc" with partnerName
					// null gives true versus false and goes on; both set (true == true) is
					// rejected, and so is both blank (false == false), where "  " trims to empty.
					if (validAGString == validPNString) {
						logger.log(LogLevel.ERROR, "KochavaProvider.setConfiguration", "Either (but not both) App Guid or Partner Name required");

						trackerState = new RequestParams();
					} else {
						// Initialize biz logic
						tracker = new Controller(context, appGuidString, partnerNameString, this);

						logger.log(LogLevel.INFO, "KochavaProvider.setConfiguration", "Complete: " + state.getDescription());

						trackerState = tracker.getParams();
					}
				}
			}

			return trackerState;
		} catch (final Throwable ignore) {
			// Any exception, including one thrown by the Controller constructor, leaves no tracker
			// behind, so a later /setConfiguration can try again.
			logger.log(LogLevel.ERROR, "KochavaProvider.setConfiguration", "Unknown", ignore);
		}

		//
		// If an error occurred above then use safe defaults.
		//
		tracker = null;

		return new RequestParams();
	}

	/**
	 * Returns the shared provider instance, creating it when needed.
	 *
	 * @return The running instance of the KochavaProvider.
	 */
	public static KochavaProvider getInstance(@NonNull final Context context)
	{
		// The context is used only by the call that builds the instance; later calls return the
		// existing provider and ignore their argument. After unconfigure clears the instance, the
		// next call builds a fresh provider that reloads preferences.
		synchronized (lock) {
			if (instance == null) {
				instance = new KochavaProvider(context);
			}
			return instance;
		}
	}

	@Nullable
	public final Bundle call(@NonNull final String method, @Nullable final Bundle requestPayload)
	{
		// Returns a Bundle only for getters, /setConfiguration and a pending attribution result.
		// Setters return null, and any exception is logged and also yields null.
		synchronized (lock) {
			try {
				Bundle res;

				switch (method) {
					case "/setConfiguration":
						res = new Bundle();
						// Setting the class loader lets the receiving side unparcel the SDK's own
						// Parcelable types.
						res.setClassLoader(context.getClassLoader());
						if (requestPayload != null)
						{
							res.putParcelable("trackerState", configure(requestPayload.getString("appGuid"), requestPayload.getString("partnerName")));
						} else {
							// A null payload still yields a Bundle, holding empty RequestParams,
							// and configures nothing.
							res.putParcelable("trackerState", new RequestParams());
						}
						break;

					case "/unconfigure":
						// Shuts down and drops the whole provider, so the next getInstance starts
						// again from preferences.
						unconfigure();
						res = null;
						break;

					case "/setActiveState":
						if (requestPayload != null) {
							// A missing "active" key reads as false. No saveState call follows,
							// and the constructor resets the flag on each start anyway.
							state.setActive(requestPayload.getBoolean("active", false));

							EventSender.notifyKochavaStateChanged(context);

							if (tracker != null) {
								tracker.updateActiveState();
							}
						}
						res = null;
						break;

					case "/setVersionExt":
						if (requestPayload != null) {
							state.setExtensionName(requestPayload.getString("extVersion"));

							state.setExtensionVersion(requestPayload.getString("extDate"));

							EventSender.notifyKochavaStateChanged(context);
							// Persist the updated state.
							saveState();
						}
						res = null;
						break;

					case "/setLogLevel":
						if (requestPayload != null) {
							// getInt returns 0 when logLevel is missing, and fromInt maps that
							// value with INFO as the given fallback. A missing module becomes an
							// empty string.
							Logger2.getInstance().setLevel(requestPayload.getString("module", ""), LogLevel.fromInt(requestPayload.getInt("logLevel"), LogLevel.INFO));

							EventSender.notifyLoggerStateChanged(context);
						}
						res = null;
						break;
					case "/setConsoleLogging":
						if (requestPayload != null) {
							Logger2.getInstance().setConsoleLogging(requestPayload.getString("module", ""), requestPayload.getBoolean("logToConsole", true));

							EventSender.notifyLoggerStateChanged(context);
						}
						res = null;
						break;
					case "/setLogSourceTracking":
						if (requestPayload != null) {
							Logger2.getInstance().setSourceTracking(requestPayload.getString("module", ""), requestPayload.getBoolean("enable", false));

							EventSender.notifyLoggerStateChanged(context);
						}
						res = null;
						break;
					case "/setLogEntry":
						if (requestPayload != null) {
							// Here the fallback level is NONE, and a missing processId is recorded
							// as -1.
							Logger2.getInstance().logEntry(LogLevel.fromInt(requestPayload.getInt("logLevel"), LogLevel.NONE),
									requestPayload.getString("module", ""),
									requestPayload.getString("processName", ""),
									requestPayload.getInt("processId", -1),
									requestPayload.getString("logTag", ""),
									requestPayload.getString("logMsg", ""));
						}
						res = null;
						break;
					case "/getLoggerState":
						res = new Bundle();
						res.setClassLoader(context.getClassLoader());
						res.putParcelable("loggerState", Logger2.getInstance().getConfig());
						break;

					case "/getKochavaState":
						res = new Bundle();
						res.setClassLoader(context.getClassLoader());
						res.putParcelable("kochavaState", state);
						break;

					case "/getDataPointState":
						res = new Bundle();
						res.setClassLoader(context.getClassLoader());
						res.putParcelable("dataPointState", dataPoints);
						break;

					case "/setLegacyReferrer":
						if (requestPayload != null) {
							// Only on first launch and while no legacy referrer is set.
							if (state.isFirstLaunch() && dataPoints.getLegacyReferrer() == null) {
								dataPoints.setLegacyReferrer(requestPayload.getString("referrer"));
								saveDataPoints();

								EventSender.notifyDataPointsChanged(context);
							}
						}
						res = null;
						break;

					case "/setDataPointOverride":
						if (requestPayload != null) {
							// The override string is turned into a JSON object and merged into the
							// current data points. When a tracker exists, noOp is called on it
							// after the merge, and then listeners are notified.
							final JSONObject dataOverride = JsonUtils.toJsonObject(requestPayload.getString("override"));

							dataPoints.mergeOverride(dataOverride);

							if (tracker != null) {
								tracker.noOp();
							}
							EventSender.notifyDataPointsChanged(context);
						}
						res = null;
						break;

					default:
						// Tracker methods run only after a successful /setConfiguration. Without a
						// tracker, every name here, known or not, returns null and logs no
						// warning.
						if (tracker != null) {
							switch (method) {
								case "/getTrackerState":
									res = new Bundle();
									res.setClassLoader(context.getClassLoader());
									res.putParcelable("trackerState", tracker.getParams());
									break;

								case "/setSleep":
									if (requestPayload != null) {
										tracker.setSleep(requestPayload.getBoolean("sleep", false));

										EventSender.notifyTrackerStateChanged(context);
									}
									res = null;
									break;

								case "/addPushToken":
									if (requestPayload != null) {
										// One setPushToken call both adds and removes, chosen by
										// its boolean; a missing token is passed as an empty
										// string.
										tracker.setPushToken(requestPayload.getString("token", ""), true);
									}
									res = null;
									break;

								case "/removePushToken":
									if (requestPayload != null) {
										tracker.setPushToken(requestPayload.getString("token", ""), false);
									}
									res = null;
									break;

								case "/setAppLimitAdTracking":
									if (requestPayload != null) {
										tracker.setAppLimitAdTracking(requestPayload.getBoolean("appLimitAdTracking", false));

										EventSender.notifyTrackerStateChanged(context);
									}
									res = null;
									break;

								case "/setIdentityLink":
									if (requestPayload != null) {
										// A missing identityLink becomes an empty string before
										// the JSON conversion.
										tracker.setIdentityLink(IdentityLink.buildWithJsonObject(JsonUtils.toJsonObject(requestPayload.getString("identityLink", ""))));
									}
									res = null;
									break;

								case "/sendEvent":
									if (requestPayload != null) {
										tracker.sendEvent(ActionType.EVENT, JsonUtils.toJsonObject(requestPayload.getString("eventData")));
									}
									res = null;
									break;

								case "/sendCrashReport":
									if (requestPayload != null) {
										tracker.sendCrashReport(requestPayload.getString("crashEventData", ""));
									}
									res = null;
									break;

								case "/setScene":
									if (requestPayload != null) {
										tracker.setScene(requestPayload.getString("scene"));
									}
									res = null;
									break;

								case "/requestAttributionCallback":
									if (requestPayload != null) {
										// -1 marks a missing processId, and the request is then
										// dropped.
										final int processId = requestPayload.getInt("processId", -1);
										if (processId != -1) {
											tracker.requestAttributionCallback(processId);
										}
									}
									res = null;
									break;

								case "/getAttributionState":
									if (requestPayload != null) {
										final int processId = requestPayload.getInt("processId", -1);
										if (processId != -1) {
											// Each result is handed out once. The entry is deleted
											// on read, so a second /getAttributionState for the
											// same process returns null until
											// addAttributionCallback stores another.
											final AttributionCallback callback = attributionCallbacks.get(processId);
											if (callback != null) {
												attributionCallbacks.delete(processId);

												res = new Bundle();
												res.setClassLoader(context.getClassLoader());
												res.putParcelable("attributionCallback", callback);
											} else {
												res = null;
											}
										} else {
											res = null;
										}
									} else {
										res = null;
									}
									break;

								default:
									res = null;
									logger.log(LogLevel.WARN, "KochavaProvider.call", "Unknown Method: " + method);
									break;
							}
						} else {
							res = null;
						}
						break;
				}

				return res;
			} catch (final Throwable ignore) {
				// Any failure is logged as Unknown Method, including an exception thrown inside a
				// known method.
				logger.log(LogLevel.WARN, "KochavaProvider.call", "Unknown Method: " + method);
			}

			return null;
		}
	}

	/**
	 * Stores the result for the given process and replaces any earlier unread one with the same
	 * id. It then notifies listeners that a result is waiting and that tracker state changed.
	 */
	@Override
	public final void addAttributionCallback(@NonNull String attribution, long timestamp, int processId)
	{
		final AttributionCallback requestItem = new AttributionCallback();
		requestItem.setAttribution(attribution);

		requestItem.setTimestamp(timestamp);

		requestItem.setProcessId(processId);

		attributionCallbacks.put(processId, requestItem);

		EventSender.notifyAttributionCallbackAdded(context);

		EventSender.notifyTrackerStateChanged(context);
	}

	@Override
	@Contract(pure = true)
	public final boolean isActive()
	{
		return state.isActive();
	}


	@Override
	public final void notifyStateChanged()
	{
		EventSender.notifyTrackerStateChanged(context);
	}


	@Override
	@NonNull
	public final KochavaState getState()
	{
		return state;
	}

	@Override
	@NonNull
	public final DataPointState getDataPoints()
	{
		return dataPoints;
	}

	/**
	 * Works on the static instance rather than on this object and shuts down its tracker before
	 * dropping it. Exceptions are swallowed; if shutdown throws, the tracker and the instance are
	 * left in place.
	 */
	public final void unconfigure()
	{
		try {
			if (instance != null) {
				if (instance.tracker != null) {
					instance.tracker.shutdown();
				}
				// Clear it once the tracker has shut down.
				instance.tracker = null;
			}
			// This will allow us to start over and be configured again if needed.
			instance = null;
		} catch (final Throwable ignore) {
		}
	}

	/**
	 * Writes the state's string form under kochavaState with apply, which updates memory at once
	 * and commits to disk in the background. The constructor reads this same key back.
	 */
	public final void saveState()
	{
		if (prefs != null) {
			prefs.edit().putString("kochavaState", state.toString()).apply();
		}
	}

	/**
	 * Follows the same pattern for data points under dataPointState, which the constructor
	 * restores on the next start.
	 */
	public final void saveDataPoints()
	{
		if (prefs != null) {
			prefs.edit().putString("dataPointState", dataPoints.toString()).apply();
		}
	}
}
