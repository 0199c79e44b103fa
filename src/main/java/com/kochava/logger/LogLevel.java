package com.kochava.logger;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.jetbrains.annotations.Contract;

/**
 * Represents a set of log levels.
 */
@Keep
@SuppressWarnings("unused") // API
public enum LogLevel
{
	/**
	 * No logging.
	 */
	NONE,

	/**
	 * Error logging.
	 */
	ERROR,

	/**
	 * Warn logging.
	 */
	WARN,

	/**
	 * Info logging.
	 */
	INFO,

	/**
	 * Debug logging.
	 */
	DEBUG,

	/**
	 * Trace logging.
	 */
	TRACE;

	/**
	 * Returns the log level with the given ordinal, or the default log level if no match could be made.
	 *
	 * @param value        The ordinal index of a log level.
	 * @param defaultState The log level to return if no match could be made.
	 */
	@NonNull
	public static LogLevel fromInt(final int value, @NonNull final LogLevel defaultState)
	{
		// The range check keeps the values() lookup in bounds, so an ordinal such as -1 or 6
		// returns defaultState instead of throwing.
		if (value >= NONE.ordinal() && value <= TRACE.ordinal()) {
			// This relies on declaration order, NONE = 0 through TRACE = 5. ModuleLogger compares
			// levels by ordinal, so reordering the constants changes both stored ints and
			// filtering.
			return LogLevel.values()[value];
		}
		return defaultState;
	}

	/**
	 * Returns the matching log level, or the default log level if no match could be made.
	 *
	 * @param value        The toString() of a log level.
	 * @param defaultState The log level to return if no match could be made.
	 */
	@NonNull
	public static LogLevel fromString(@Nullable final String value, @NonNull final LogLevel defaultState)
	{
		// Matching is case-insensitive against toString(), so "debug" and "DEBUG" both give DEBUG.
		// Null or unknown text keeps defaultState.
		LogLevel state = defaultState;
		if (NONE.toString().equalsIgnoreCase(value)) {
			state = NONE;
		} else if (ERROR.toString().equalsIgnoreCase(value)) {
			state = ERROR;
		} else if (WARN.toString().equalsIgnoreCase(value)) {
			state = WARN;
		} else if (INFO.toString().equalsIgnoreCase(value)) {
			state = INFO;
		} else if (DEBUG.toString().equalsIgnoreCase(value)) {
			state = DEBUG;
		} else if (TRACE.toString().equalsIgnoreCase(value)) {
			state = TRACE;
		}
		return state;
	}

	/**
	 * Returns the log level as a string.
	 */
	@NonNull
	@Override
	@Contract(pure = true)
	public final String toString()
	{
		switch (this) {
			case NONE:
				return "None";

			case ERROR:
				return "Error";

			case WARN:
				return "Warn";

			case INFO:
				return "Info";

			case DEBUG:
				return "Debug";

			case TRACE:
				return "Trace";

			default:
				return "";
		}
	}

}
