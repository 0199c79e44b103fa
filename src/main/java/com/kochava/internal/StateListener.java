package com.kochava.internal;

import android.support.annotation.NonNull;

/**
 * Receives the Kochava state each time it changes.
 */
public interface StateListener
{
	/**
	 * Called on the main thread, only with a state that was reloaded successfully.
	 */
	void onStateUpdated(@NonNull KochavaState state);
}
