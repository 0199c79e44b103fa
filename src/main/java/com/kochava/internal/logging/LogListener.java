package com.kochava.internal.logging;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.kochava.logger.LogLevel;

/**
 * Internal
 *
 * Callback triggered when new logs are logged.
 */
public interface LogListener {

	/**
	 * Called after new logs are logged, depending on log level
	 */
	void log(@NonNull LogLevel logLevel, @NonNull String tag, @NonNull String operation, @Nullable String message);
}
