package com.kochava.tracker;

import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.jetbrains.annotations.Contract;

/**
 * Configures attribution tracking and reads its state.
 */
@Keep
@SuppressWarnings("unused") // API
public abstract class Tracker
{
	/**
	 * Always acquire this before touching classwide static variables.
	 */
	@NonNull
	private static final Object LOCK = new Object();

	/**
	 * Only a single Tracker instance should ever exist.
	 */
	@Nullable
	private static Tracker instance = null;

	/**
	 * Only an instance should acquire this.
	 */
	Tracker() {}

	/**
	 * Retrieve the current Tracker singleton.
	 */
	@NonNull
	@Contract(pure = true)
	public static Tracker getInstance()
	{
		// The check and the create share one lock, so two threads never build two instances.
		synchronized (LOCK) {
			if (instance == null) {
				instance = new TrackerImpl();
			}
			return instance;
		}
	}

	/**
	 * Clean up the classwide State.
	 */
	@SuppressWarnings("unused")
	private static void unConfigure()
	{
		synchronized (LOCK) {
			if (instance != null) {
				// Cleanup runs under the lock, so a concurrent getInstance waits and then builds a
				// fresh instance.
				instance.unConfigureImpl();
			}
			// Cleared even when there was no instance; the next getInstance creates a new one.
			instance = null;
		}
	}

	/**
	 * Clean up the instance State.
	 */
	@AnyThread
	protected abstract void unConfigureImpl();

	/**
	 * Configures the tracker with the app GUID. Give either this or a partner name, not both.
	 *
	 * @param appGuid The app GUID.
	 */
	public abstract void configureWithAppGuid(@NonNull String appGuid);

	/**
	 * Configures the tracker with a partner name. Give either this or an app GUID, not both.
	 *
	 * @param partnerName The partner name.
	 */
	public abstract void configureWithPartnerName(@NonNull String partnerName);

	/**
	 * @return Whether the tracker has been configured.
	 */
	@AnyThread
	@Contract(pure = true)
	public abstract boolean isConfigured();

	/**
	 * Adds a push token.
	 *
	 * @param token The push token.
	 */
	@AnyThread
	public abstract void addPushToken(@NonNull String token);

	/**
	 * Removes a push token.
	 *
	 * @param token The push token.
	 */
	@AnyThread
	public abstract void removePushToken(@NonNull String token);

	/**
	 * Gets the last known attribution.
	 *
	 * @return The attribution, or empty when there is none yet.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public abstract String getAttribution();

	/**
	 * Requests the attribution; the listener receives it on the main thread. Null clears the
	 * listener.
	 *
	 * @param attributionListener The listener for the result.
	 */
	public abstract void getAttribution(@Nullable AttributionListener attributionListener);

	/**
	 * Enables or disables app limit ad tracking.
	 *
	 * @param limitAdTracking Whether to limit ad tracking.
	 */
	@AnyThread
	public abstract void setAppLimitAdTracking(boolean limitAdTracking);

	/**
	 * @return Whether app limit ad tracking is enabled.
	 */
	@AnyThread
	@Contract(pure = true)
	public abstract boolean isAppLimitAdTracking();

	/**
	 * Sets the identity link.
	 *
	 * @param identityLink The identity link.
	 */
	@AnyThread
	public abstract void setIdentityLink(@NonNull IdentityLink identityLink);

	/**
	 * Puts the tracker to sleep, holding all sends, or wakes it.
	 *
	 * @param sleep Whether to sleep.
	 */
	@AnyThread
	public abstract void setSleep(boolean sleep);

	/**
	 * @return Whether the tracker is asleep.
	 */
	@AnyThread
	@Contract(pure = true)
	public abstract boolean isSleep();
}
