package com.kochava.logger;

import android.support.annotation.Nullable;

import com.kochava.internal.logging.LogConfig;

/**
 * Provides access to the logging preferences.
 */
interface LoggerStateListener
{
	/**
	 * Called to fetch the current states.
	 *
	 * @return States.
	 */
	@Nullable
	LogConfig getState();

}
