package com.kochava.tracker;

import android.support.annotation.Keep;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

/**
 * Callback used to listen for attribution results.
 */
@Keep
@SuppressWarnings("unused") // API
public interface AttributionListener
{
	/**
	 * Callback used to listen for attribution results.
	 * <p>
	 * Runs on Main thread.
	 *
	 * @param attribution The attribution result.
	 * @param timestamp   The attribution timestamp.
	 */
	@MainThread
	void onAttributionReceived(@NonNull final String attribution, final long timestamp);

}
