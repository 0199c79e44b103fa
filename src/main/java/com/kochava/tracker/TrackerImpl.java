package com.kochava.tracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.ContentObserver;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.kochava.Kochava;
import com.kochava.internal.EventSender;
import com.kochava.internal.crash.AttributionCallback;
import com.kochava.internal.crash.CrashHandler;
import com.kochava.internal.crash.RequestParams;
import com.kochava.logger.Logger;
import com.kochava.logger.Module;

import org.jetbrains.annotations.Contract;

final class TrackerImpl
		extends Tracker
		implements EventSender.AttributionCallback, EventSender.StateCallback
{
	@NonNull
	private final Object lock = new Object();

	@NonNull
	private final Logger logger = Logger.getInstance(Module.KOCHAVA_SDK);

	@Nullable
	private RequestParams state = null;


	/**
	 * The crash handler is created at most once, and only when a context exists and the current
	 * state reports crash reporting. It is called on configure and on every state change, so it can
	 * start later.
	 * Only unConfigureImpl removes it.
	 */
	private void startCrashHandlerIfEnabled()
	{
		final Context context = Kochava.getInstance().getContext();
		if (context != null && state != null && state.isCrashReporting() && crashHandler == null) {
			crashHandler = new CrashHandler(context, Kochava.getInstance().getProcessName());
		}
	}

	/**
	 * Observer used to observe config state changes.
	 */
	@Nullable
	private ContentObserver stateObserver = null;

	/**
	 * Observer used to observe attribution result callbacks.
	 */
	@Nullable
	private ContentObserver attributionObserver = null;

	/**
	 * Optional listener created by Tracker consumers that may be updated.
	 */
	@Nullable
	private AttributionListener attributionListener = null;

	/**
	 * Reports related crashes.
	 */
	@Nullable
	private CrashHandler crashHandler = null;

	/**
	 * Configures the tracker with an app GUID or partner name and registers the observers.
	 */
	@AnyThread
	@SuppressLint("ObsoleteSdkInt")
	private void configure(@Nullable final String appGuid, @Nullable final String partnerName)
	{
		final Context context = Kochava.getInstance().getContext();
		if (context == null) {
			return;
		}

		logger.info("Tracker.setConfiguration");

		// Each configure call replaces state. The observers are registered only on the first call,
		// so repeated configuration does not add duplicates.
		state = EventSender.configure(context, appGuid, partnerName);

		startCrashHandlerIfEnabled();

		if (stateObserver == null) {
			stateObserver = EventSender.registerStateObserver(context, this);
		}

		if (attributionObserver == null) {
			attributionObserver = EventSender.registerAttributionObserver(context, this);
		}
	}

	/**
	 * Called from EventSender when an attribution result arrives.
	 */
	@Override
	public void onAttribution(@NonNull final AttributionCallback attributionResult)
	{
		// The field is read once into a local, so a concurrent getAttribution(null) or
		// unConfigureImpl cannot clear it between the check and the call.
		final AttributionListener passAttribution = attributionListener;
		if (passAttribution == null) {
			logger.warn("Tracker.onAttributionCallback", "Listener Null");
			return;
		}

		// Exceptions thrown by the app's listener are logged and kept out of the callback path.
		try {
			passAttribution.onAttributionReceived(attributionResult.getAttribution(), attributionResult.getTimestamp());
		} catch (Throwable ex) {
			logger.warn("Tracker.onAttributionCallback", "Exception in Host App", ex);
		}
	}

	/**
	 * Called from EventSender when state is fully changed.
	 */
	@Override
	public final void onState(@NonNull final RequestParams state)
	{
		// This runs under lock, as configure does. It replaces state as a whole, then may start the
		// crash handler if the new state reports crash reporting.
		synchronized (lock) {
			TrackerImpl.this.state = state;
			startCrashHandlerIfEnabled();
		}
	}

	/**
	 * Unregister Tracker capabilities.
	 */
	@Override
	protected final void unConfigureImpl()
	{
		// Clearing the listener and uninstalling the crash handler need no context, so they happen first.
		// Every later step is skipped when the context is null.
		try {
			attributionListener = null;
			if (crashHandler != null) {
				crashHandler.uninstall();
				crashHandler = null;
			}
			final Context context = Kochava.getInstance().getContext();
			if (context == null) {
				return;
			}

			EventSender.stop(context);

			if (stateObserver != null) {
				EventSender.unregisterObserver(context, stateObserver);
				stateObserver = null;
			}
			if (attributionObserver != null) {
				EventSender.unregisterObserver(context, attributionObserver);
				attributionObserver = null;
			}

		} catch (Throwable ignored) {}
	}

	/**
	 * Adds a push token.
	 */
	@AnyThread
	@Override
	public final void addPushToken(@NonNull final String token)
	{
		synchronized (lock) {
			final Context context = Kochava.getInstance().getContext();
			if (context == null) {
				return;
			}

			// Unlike the attribution and status methods, the push token, ad tracking, identity
			// link and sleep calls need only a context, not a received state.
			logger.info("Tracker.addPushToken");
			EventSender.addPushToken(context, token);
		}
	}

	/**
	 * Tracker configuration with an app GUID.
	 *
	 * @see Tracker#configureWithPartnerName(String)
	 */
	@Override
	public final void configureWithAppGuid(@NonNull final String appGuidIn)
	{
		synchronized (lock) {
			configure(appGuidIn, null);
		}
	}

	/**
	 * Tracker configuration with a partner name.
	 *
	 * @see Tracker#configureWithAppGuid(String)
	 */
	@Override
	public final void configureWithPartnerName(@NonNull final String partnerNameIn)
	{
		synchronized (lock) {
			configure(null, partnerNameIn);
		}
	}

	/**
	 * Gets the last known attribution information.
	 *
	 * @return Returns the attribution string, or empty if not configured.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	@Override
	public final String getAttribution()
	{
		synchronized (lock) {
			// Without a context or state, this returns "" rather than null, which keeps the
			// @NonNull contract.
			if (Kochava.getInstance().getContext() == null || state == null) {
				return "";
			}

			return state.getAttribution();
		}
	}

	/**
	 * Sets the listener for attribution results and requests them when a listener is given.
	 *
	 * @param attributionListenerIn The instance to push returning attribution results to.
	 */
	@Override
	public final void getAttribution(@Nullable final AttributionListener attributionListenerIn)
	{
		synchronized (lock) {
			final Context context = Kochava.getInstance().getContext();
			if (context == null) {
				return;
			}

			// A listener passed before any state exists is not stored, so configure first. Passing
			// null clears the listener without requesting attribution.
			if (state == null) {
				return;
			}

			attributionListener = attributionListenerIn;

			if (attributionListener != null) {
				EventSender.requestAttribution(context);
			}
		}
	}

	/**
	 * Returns whether app limit ad tracking is enabled.
	 *
	 * @see Tracker#setAppLimitAdTracking(boolean)
	 */
	@AnyThread
	@Override
	@Contract(pure = true)
	public final boolean isAppLimitAdTracking()
	{
		synchronized (lock) {
			if (Kochava.getInstance().getContext() == null || state == null) {
				return false;
			}

			return state.isAppLimitAdTracking();
		}
	}

	/**
	 * Returns whether the Tracker has been configured.
	 *
	 * @see Tracker#configureWithAppGuid(String)
	 * @see Tracker#configureWithPartnerName(String)
	 */
	@AnyThread
	@Override
	@Contract(pure = true)
	public final boolean isConfigured()
	{
		synchronized (lock) {
			// Each status getter reports false until a context exists and a state has been
			// received.
			if (Kochava.getInstance().getContext() == null || state == null) {
				return false;
			}

			return state.isStarted();
		}
	}

	/**
	 * Returns whether the tracker is in sleep mode.
	 *
	 * @see Tracker#setSleep(boolean)
	 */
	@SuppressWarnings("SleepWaitStatement")
	@AnyThread
	@Override
	@Contract(pure = true)
	public final boolean isSleep()
	{
		synchronized (lock) {
			if (Kochava.getInstance().getContext() == null || state == null) {
				return false;
			}

			return state.isSleep();
		}
	}

	/**
	 * Removes a push token.
	 *
	 * @param token The push token to remove.
	 */
	@AnyThread
	@Override
	public final void removePushToken(@NonNull final String token)
	{
		synchronized (lock) {
			final Context context = Kochava.getInstance().getContext();
			if (context == null) {
				return;
			}

			logger.info("Tracker.removePushToken");
			EventSender.removePushToken(context, token);
		}
	}

	/**
	 * Enables or disables app limit ad tracking.
	 *
	 * @param limitAdTracking Value to enable or disable advertising limit tracking.
	 */
	@AnyThread
	@Override
	public final void setAppLimitAdTracking(final boolean limitAdTracking)
	{
		synchronized (lock) {
			final Context context = Kochava.getInstance().getContext();
			if (context == null) {
				return;
			}

			logger.info("Tracker.setAppLimitAdTracking " + limitAdTracking);
			EventSender.setAppLimitAdTracking(context, limitAdTracking);
		}
	}

	/**
	 * Sets the identity link.
	 *
	 * @param identityLink The identity link to set.
	 */
	@AnyThread
	@Override
	public final void setIdentityLink(@NonNull final IdentityLink identityLink)
	{
		synchronized (lock) {
			final Context context = Kochava.getInstance().getContext();
			if (context == null) {
				return;
			}

			logger.info("Tracker.setIdentityLink");
			EventSender.setIdentityLink(context, identityLink);
		}
	}

	/**
	 * Sets the sleep state.
	 *
	 * @param sleep Whether to sleep.
	 * @see Tracker#isSleep()
	 */
	@SuppressWarnings("SameParameterValue")
	@AnyThread
	@Override
	public final void setSleep(final boolean sleep)
	{
		synchronized (lock) {
			final Context context = Kochava.getInstance().getContext();
			if (context == null) {
				return;
			}

			logger.info("Tracker.setSleep " + sleep);
			EventSender.setSleep(context, sleep);
		}
	}

}
