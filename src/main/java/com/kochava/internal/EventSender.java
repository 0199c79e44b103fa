/*
 * Every public-side request reaches KochavaProvider through call, which passes a provider method
 * name such as "/sendEvent" and a Bundle of arguments and returns the provider's Bundle or null.
 * The load-style methods take a Parcelable out of that Bundle under a key. Change notices travel
 * the other way. The provider side calls the package-private notify methods, which announce a
 * change on a content URI. Observers created by register then fetch the new object with the
 * matching get method. Each kind string is both the last segment of that URI and the key the
 * object is read under, so the two must stay paired.
 */
package com.kochava.internal;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.kochava.Kochava;
import com.kochava.internal.collectors.DataPointState;
import com.kochava.internal.crash.RequestParams;
import com.kochava.internal.logging.LogConfig;
import com.kochava.logger.LogLevel;
import com.kochava.tracker.IdentityLink;

import org.json.JSONObject;

/**
 * The one way from the public classes to the KochavaProvider. Each call is a provider method with a
 * Bundle of arguments. Changes are announced through the app's ContentResolver, one URI per kind,
 * and each observer reloads through the provider before it hands the fresh object on.
 */
public final class EventSender
{
	/**
	 * Each constant is both a URI path segment for its observers and the Bundle key its Parcelable
	 * is stored under.
	 */
	private static final String KOCHAVA_STATE = "kochavaState";
	private static final String TRACKER_STATE = "trackerState";
	private static final String DATA_POINTS = "dataPointState";
	private static final String LOGGER_STATE = "loggerState";
	private static final String ATTRIBUTION = "attributionCallback";

	/**
	 * Told when the app comes to the foreground (true) or goes to the background (false).
	 */
	public interface QueueListener
	{
		/**
		 * Called with true when the app comes to the foreground and false when it goes to the
		 * background.
		 */
		void onActiveStateChanged(boolean active);
	}

	public interface AttributionCallback
	{
		void onAttribution(@NonNull com.kochava.internal.crash.AttributionCallback attributionResult);
	}

	public interface StateCallback
	{
		void onState(@NonNull RequestParams state);
	}

	public interface DataPointListener
	{
		void onDataPointsUpdated(@NonNull DataPointState info);
	}

	public interface LoggerStateCallback
	{
		void onState(@NonNull LogConfig state);
	}

	/**
	 * Receives the object reloaded from the provider after a change.
	 */
	private interface Handoff<T>
	{
		void onLoaded(@NonNull T value);
	}

	private EventSender() {}

	@Nullable
	private static Bundle call(@NonNull final Context context, @NonNull final String method, @Nullable final Bundle args)
	{
		// The provider is reached as an in-process object through getInstance, not through the
		// ContentResolver, so this returns synchronously on the calling thread.
		return KochavaProvider.getInstance(context).call(method, args);
	}

	@Nullable
	private static <T extends Parcelable> T load(@NonNull final Context context, @NonNull final String method, @Nullable final Bundle args, @NonNull final String key)
	{
		final Bundle result = call(context, method, args);
		// A null Bundle or a missing key both give null, so callers cannot tell "provider said
		// nothing" from "no object stored".
		return result == null ? null : result.<T>getParcelable(key);
	}

	@NonNull
	private static Bundle bundle(@NonNull final String key, @Nullable final String value)
	{
		final Bundle bundle = new Bundle();
		bundle.putString(key, value);
		return bundle;
	}

	@NonNull
	private static Bundle bundle(@NonNull final String key, final boolean value)
	{
		final Bundle bundle = new Bundle();
		bundle.putBoolean(key, value);
		return bundle;
	}

	@NonNull
	private static Uri uri(@NonNull final Context context, @NonNull final String kind)
	{
		return Uri.parse("content://" + context.getPackageName() + ".kochava/" + kind);
	}

	private static void notifyChange(@NonNull final Context context, @NonNull final String kind)
	{
		// Passing null as the observer means every registered observer of this URI is told,
		// including ones in this process.
		context.getContentResolver().notifyChange(uri(context, kind), null);
	}

	/**
	 * Observes one kind's URI; on each change the object is reloaded through the provider and, when
	 * there is one, handed on.
	 */
	@NonNull
	private static <T extends Parcelable> ContentObserver register(@NonNull final Context context, @NonNull final String kind, @NonNull final String method, @Nullable final Bundle args, @NonNull final String key, @NonNull final Handoff<T> handoff)
	{
		// The Handler is bound to the main looper, so onChange, the reload and the handoff all run
		// on the main thread.
		final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper()))
		{
			@Override
			public void onChange(final boolean selfChange)
			{
				// The SDK may have been shut down since the change was announced.
				if (Kochava.getInstance().getContext() != null) {
					// The args captured at registration are reused on every change. For the
					// attribution observer this means the processId recorded when it was
					// registered.
					final T value = load(context, method, args, key);
					if (value != null) {
						handoff.onLoaded(value);
					}
				}
			}
		};
		// Setting notifyForDescendants to false means only a notice on this exact kind URI
		// triggers the observer.
		context.getContentResolver().registerContentObserver(uri(context, kind), false, observer);
		return observer;
	}

	public static void unregisterObserver(@NonNull final Context context, @NonNull final ContentObserver observer)
	{
		context.getContentResolver().unregisterContentObserver(observer);
	}

	@NonNull
	public static RequestParams configure(@NonNull final Context context, @Nullable final String appGuid, @Nullable final String partnerName)
	{
		final Bundle args = bundle("appGuid", appGuid);
		args.putString("partnerName", partnerName);
		final RequestParams params = load(context, "/setConfiguration", args, TRACKER_STATE);
		// Callers never receive null. If the provider gives nothing back, they get a freshly
		// constructed RequestParams instead.
		return params == null ? new RequestParams() : params;
	}

	public static void stop(@NonNull final Context context)
	{
		call(context, "/unconfigure", null);
	}

	public static void setActiveState(@NonNull final Context context, final boolean active)
	{
		call(context, "/setActiveState", bundle("active", active));
	}

	public static void setExtension(@NonNull final Context context, @NonNull final String name, @Nullable final String version)
	{
		final Bundle args = bundle("extVersion", name);
		args.putString("extDate", version);
		call(context, "/setVersionExt", args);
	}

	@Nullable
	public static KochavaState loadState(@NonNull final Context context)
	{
		return load(context, "/getKochavaState", null, KOCHAVA_STATE);
	}

	@Nullable
	public static LogConfig getLoggerState(@NonNull final Context context)
	{
		return load(context, "/getLoggerState", null, LOGGER_STATE);
	}

	public static void setLogLevel(@NonNull final Context context, @NonNull final String module, @NonNull final LogLevel logLevel)
	{
		final Bundle args = bundle("module", module);
		// The level travels as its ordinal, so reordering the LogLevel constants changes which
		// level the receiving side sees.
		args.putInt("logLevel", logLevel.ordinal());
		call(context, "/setLogLevel", args);
	}

	public static void setConsoleLogging(@NonNull final Context context, @NonNull final String module, final boolean enabled)
	{
		final Bundle args = bundle("logToConsole", enabled);
		args.putString("module", module);
		call(context, "/setConsoleLogging", args);
	}

	public static void setLogSourceTracking(@NonNull final Context context, @NonNull final String module, final boolean enabled)
	{
		final Bundle args = bundle("enable", enabled);
		args.putString("module", module);
		call(context, "/setLogSourceTracking", args);
	}

	/**
	 * Logs an entry in the provider's log with this process's name and id.
	 */
	public static void sendLog(@NonNull final Context context, @NonNull final LogLevel logLevel, @NonNull final String module, @NonNull final String logTag, @NonNull final String logMsg)
	{
		final Bundle args = bundle("module", module);
		args.putInt("logLevel", logLevel.ordinal());
		args.putString("processName", Kochava.getInstance().getProcessName());
		args.putInt("processId", android.os.Process.myPid());
		args.putString("logTag", logTag);
		args.putString("logMsg", logMsg);
		call(context, "/setLogEntry", args);
	}

	public static void addPushToken(@NonNull final Context context, @NonNull final String token)
	{
		call(context, "/addPushToken", bundle("token", token));
	}

	public static void removePushToken(@NonNull final Context context, @NonNull final String token)
	{
		call(context, "/removePushToken", bundle("token", token));
	}

	public static void setAppLimitAdTracking(@NonNull final Context context, final boolean limitAdTracking)
	{
		call(context, "/setAppLimitAdTracking", bundle("appLimitAdTracking", limitAdTracking));
	}

	public static void setIdentityLink(@NonNull final Context context, @NonNull final IdentityLink identityLink)
	{
		call(context, "/setIdentityLink", bundle("identityLink", identityLink.toString()));
	}

	public static void setSleep(@NonNull final Context context, final boolean sleep)
	{
		call(context, "/setSleep", bundle("sleep", sleep));
	}

	public static void setScene(@NonNull final Context context, @NonNull final String scene)
	{
		call(context, "/setScene", bundle("scene", scene));
	}

	/**
	 * Asks for the attribution; the result reaches the attribution observer of this process.
	 */
	public static void requestAttribution(@NonNull final Context context)
	{
		final Bundle args = new Bundle();
		// The pid lets the provider keep the result for this process. The attribution observer
		// sends the same pid when it reloads.
		args.putInt("processId", android.os.Process.myPid());
		call(context, "/requestAttributionCallback", args);
	}

	public static void storeCrash(@NonNull final Context context, @NonNull final String crashEventData)
	{
		call(context, "/sendCrashReport", bundle("crashEventData", crashEventData));
	}

	/**
	 * Sends an event's payload, as Event.toString gives it.
	 */
	public static void send(@NonNull final Context context, @NonNull final String eventData)
	{
		call(context, "/sendEvent", bundle("eventData", eventData));
	}

	public static void sendOverride(@NonNull final Context context, @NonNull final JSONObject override)
	{
		call(context, "/setDataPointOverride", bundle("override", JsonUtils.objectToString(override)));
	}

	@Nullable
	public static DataPointState loadDataPoints(@NonNull final Context context)
	{
		return load(context, "/getDataPointState", null, DATA_POINTS);
	}

	public static void sendInstallReferrer(@NonNull final Context context, @NonNull final String referrer)
	{
		call(context, "/setLegacyReferrer", bundle("referrer", referrer));
	}

	@NonNull
	public static ContentObserver registerStateObserver(@NonNull final Context context, @NonNull final StateListener listener)
	{
		// The KochavaState observer rides on the "kochavaState" URI and reloads with
		// "/getKochavaState". The overload below does the same for the tracker state.
		return register(context, KOCHAVA_STATE, "/getKochavaState", null, KOCHAVA_STATE, listener::onStateUpdated);
	}

	@NonNull
	public static ContentObserver registerStateObserver(@NonNull final Context context, @NonNull final StateCallback callback)
	{
		return register(context, TRACKER_STATE, "/getTrackerState", null, TRACKER_STATE, callback::onState);
	}

	/**
	 * Hands on this process's attribution result, which the provider gives out once.
	 */
	@NonNull
	public static ContentObserver registerAttributionObserver(@NonNull final Context context, @NonNull final AttributionCallback callback)
	{
		final Bundle args = new Bundle();
		args.putInt("processId", android.os.Process.myPid());
		// The pid is taken once, at registration. That matches requestAttribution as long as both
		// run in the same process.
		return register(context, ATTRIBUTION, "/getAttributionState", args, ATTRIBUTION, callback::onAttribution);
	}

	@NonNull
	public static ContentObserver registerDataPointObserver(@NonNull final Context context, @NonNull final DataPointListener listener)
	{
		return register(context, DATA_POINTS, "/getDataPointState", null, DATA_POINTS, listener::onDataPointsUpdated);
	}

	@NonNull
	public static ContentObserver registerLoggerStateObserver(@NonNull final Context context, @NonNull final LoggerStateCallback callback)
	{
		return register(context, LOGGER_STATE, "/getLoggerState", null, LOGGER_STATE, callback::onState);
	}

	static void notifyKochavaStateChanged(@NonNull final Context context)
	{
		// These notifiers are package-private, so only code in com.kochava.internal can announce
		// changes. Each notice makes every observer of that kind reload through the provider.
		notifyChange(context, KOCHAVA_STATE);
	}

	static void notifyTrackerStateChanged(@NonNull final Context context)
	{
		notifyChange(context, TRACKER_STATE);
	}

	static void notifyDataPointsChanged(@NonNull final Context context)
	{
		notifyChange(context, DATA_POINTS);
	}

	static void notifyLoggerStateChanged(@NonNull final Context context)
	{
		notifyChange(context, LOGGER_STATE);
	}

	static void notifyAttributionCallbackAdded(@NonNull final Context context)
	{
		notifyChange(context, ATTRIBUTION);
	}
}
