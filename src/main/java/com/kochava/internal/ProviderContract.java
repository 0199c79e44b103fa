package com.kochava.internal;

import android.support.annotation.NonNull;

import com.kochava.internal.collectors.DataPointState;

/**
 * What the Controller needs of the provider that hosts it.
 */
public interface ProviderContract
{
	/**
	 * Keeps an attribution result for the process that requested it and notifies its observers.
	 */
	void addAttributionCallback(@NonNull String attribution, long timestamp, int processId);

	/**
	 * @return True while the app is in the foreground.
	 */
	boolean isActive();

	/**
	 * Tells the tracker state observers that the tracker state changed.
	 */
	void notifyStateChanged();

	/**
	 * Must never be null: it is read for every payload built.
	 */
	@NonNull
	KochavaState getState();

	@NonNull
	DataPointState getDataPoints();
}
