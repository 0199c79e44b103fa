/*
 * A single shared logger checks each message against the per-tag settings held in a LogConfig,
 * then records it in three places. It adds a timestamped line to an in-memory history of at most
 * 64 entries, passes it to an optional listener, and writes it to the Android log one line at a
 * time when console logging is on for the tag. Every tag is first shortened by
 * LogConfig.sanitizeTag, both when settings are written and when they are read, so the keys match.
 * Failures inside logging are swallowed so that a logging call does not throw.
 */
package com.kochava.internal.logging;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.util.Log;

import com.kochava.internal.JsonUtils;
import com.kochava.logger.LogLevel;
import com.kochava.logger.Module;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Internal
 * <p>
 * Wrapper around the Android Log class.
 */
public final class Logger2
{
	/**
	 * Created when the class loads; the private constructor leaves getInstance as the only way to
	 * reach a logger.
	 */
	@NonNull
	private static final Logger2 instance = new Logger2();

	/**
	 * Lines are kept oldest first, and all access goes through this list's own lock.
	 */
	@NonNull
	private final List<String> history = new ArrayList<>();

	@NonNull
	private LogConfig config = new LogConfig();

	/**
	 * When set, receives every message that passes the level check.
	 */
	@Nullable
	private LogListener listener = null;

	private Logger2()
	{
	}

	@NonNull
	@Contract(pure = true)
	public static Logger2 getInstance()
	{
		return instance;
	}

	@NonNull
	public static String buildMessage(@Nullable final Object... val)
	{
		final StringBuilder formatted = new StringBuilder();
		// A null varargs array gives "null", while a single null element also gives "null" through
		// the last branch below.
		if (val != null) {
			for (int i = 0; i < val.length; i++) {
				String current = null;
				try {
					// A String that JsonUtils can read as a JSON object or array is pretty-printed
					// with a two-space indent; otherwise the text is used as it is.
					if (val[i] instanceof String) {
						final JSONObject json = JsonUtils.toJsonObject(val[i]);
						final JSONArray jsonArray = JsonUtils.toJsonArray(val[i]);
						if (json != null) {
							current = json.toString(2);
						}

						if (current == null && jsonArray != null) {
							current = jsonArray.toString(2);
						}

						if (current == null) {
							current = (String) val[i];
						}
					} else if (val[i] instanceof JSONObject) {
						current = ((JSONObject) val[i]).toString(2);
					} else if (val[i] instanceof JSONArray) {
						current = ((JSONArray) val[i]).toString(2);
					} else if (val[i] instanceof Throwable) {
						// A Throwable contributes its whole stack trace text, not just its
						// message.
						current = Log.getStackTraceString((Throwable) val[i]);
					} else if (val[i] != null) {
						current = val[i].toString();
					} else {
						current = "null";
					}
				} catch (final Throwable throwable) {
					// A value that fails to format is replaced by this text, so the other values
					// are still logged.
					current = "Failed to build message.\n" + Log.getStackTraceString(throwable);
				}

				if (current != null) {
					formatted.append(current);
					// Values are joined by newlines with none after the last, so the values "a"
					// and 5 give "a\n5".
					if (i < val.length - 1) {
						formatted.append("\n");
					}
				}
			}
		} else {
			formatted.append("null");
		}

		return formatted.toString();
	}

	private void logInternal(@NonNull final LogLevel logLevel, @NonNull final String tag, @NonNull final String operation, @Nullable final Object... message)
	{
		try {
			final String tagFiltered = LogConfig.sanitizeTag(tag);
			final boolean consoleLogging = config.isConsoleLogging(tagFiltered);
			final LogLevel level = config.getLevel(tagFiltered);
			// Drops the message when either level is NONE or the tag's configured ordinal is below
			// the message's ordinal; with the default INFO, a message passes only if its ordinal
			// is at most INFO's.
			if (logLevel == LogLevel.NONE || level == LogLevel.NONE || level.ordinal() < logLevel.ordinal()) {
				return;
			}

			final String concat = buildMessage(message);

			// History is recorded even when console logging is off for the tag. The flag only
			// gates the Log calls below.
			synchronized (history) {
				// An entry reads as timestamp, then "LEVEL/tag: operation: message".
				history.add(JsonUtils.formatUtcTimestamp(new Date(JsonUtils.nowMillis())) + " " + logLevel.toString() + "/" + tagFiltered + ": " + operation + ": " + concat);
				// Removing the oldest entry after each add keeps the list at 64 entries.
				if (history.size() > 64) {
					history.remove(0);
				}
			}

			if (listener != null) {
				// The listener gets the whole joined message, before the split into lines below.
				listener.log(logLevel, tagFiltered, operation, concat);
			}

			if (consoleLogging) {
				// Each line is logged separately with the same prefix, so a pretty-printed JSON
				// value produces one Log call per line.
				for (final String split : concat.split("\n")) {
					//noinspection ConstantConditions
					switch (logLevel) {
						case TRACE:
							Log.v(tagFiltered, operation + ": " + split);
							break;
						case DEBUG:
							Log.d(tagFiltered, operation + ": " + split);
							break;
						case INFO:
							Log.i(tagFiltered, operation + ": " + split);
							break;
						case WARN:
							Log.w(tagFiltered, operation + ": " + split);
							break;
						case ERROR:
							Log.e(tagFiltered, operation + ": " + split);
							break;
					}
				}
			}
		} catch (final Throwable throwable) {
			// Do nothing.
		}
	}

	public final void logEntry(@NonNull final LogLevel logLevel, @NonNull final String module, @NonNull final String processName, final int processId, @NonNull final String operation, @Nullable final Object... message)
	{
		// For example, process name "M", process id 12 and operation "op" give the operation text
		// "M-12: op".
		logInternal(logLevel, module, processName + "-" + processId + ": " + operation, message);
	}

	public final void log(@NonNull final LogLevel logLevel, @NonNull final String operation, @Nullable final Object... message)
	{
		// Uses the SDK module as the log tag and passes the caller's operation text through.
		logInternal(logLevel, Module.KOCHAVA_SDK.toString(), operation, message);
	}

	/**
	 * The tag is sanitized here as well, so the stored key equals the one logInternal looks up.
	 */
	public final void setLevel(@NonNull @Size(min = 1) final String tag, @NonNull final LogLevel value)
	{
		config.setLevel(LogConfig.sanitizeTag(tag), value);
	}

	public final void setConsoleLogging(@NonNull @Size(min = 1) final String tag, final boolean value)
	{
		config.setConsoleLogging(LogConfig.sanitizeTag(tag), value);
	}

	@NonNull
	@Contract(pure = true)
	public final List<String> getHistory()
	{
		// Returns a copy taken under the history lock, so a reader never sees a write in progress.
		synchronized (history) {
			return new ArrayList<>(history);
		}
	}

	public final void setSourceTracking(@NonNull @Size(min = 1) final String tag, final boolean value)
	{
		if (value) {
			// The warning is logged under the SDK module tag, so it is subject to that tag's level
			// and console settings, and it is logged before the change is stored.
			getInstance().log(
					LogLevel.WARN,
					"Logger",
					"Source tracking incurs a small performance penalty. Recommended for debugging only."
			);
		}
		config.setSourceTracking(LogConfig.sanitizeTag(tag), value);
	}

	@NonNull
	public final LogConfig getConfig()
	{
		// Returns the live object rather than a copy, so changes made through it apply to the next
		// log call.
		return config;
	}
}
