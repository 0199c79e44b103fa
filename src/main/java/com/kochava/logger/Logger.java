package com.kochava.logger;

import android.content.Context;
import android.database.ContentObserver;
import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import com.kochava.Kochava;
import com.kochava.internal.EventSender;
import com.kochava.internal.logging.LogConfig;

import org.jetbrains.annotations.Contract;

import java.util.HashMap;
import java.util.Map;

/**
 * Logger instances are used to control logging for individual modules. You may add custom
 * modules for the scope of your app as needed.
 */
@Keep
@SuppressWarnings("unused") // Library API
public abstract class Logger
{
	/**
	 * Always acquire this before touching classwide static variables.
	 */
	@NonNull
	private static final Object LOCK = new Object();

	/**
	 * Tags are sanitized during acquisition. Future calls to the same sanitized tag will return
	 * the previous instance.
	 */
	@Nullable
	private static Map<String, Logger> instances = null;

	/**
	 * Observer used to update cached config.
	 */
	@Nullable
	private static ContentObserver loggerStateObserver = null;

	/**
	 * Cached copy of config.
	 */
	@Nullable
	private static LogConfig loggerState = null;

	/**
	 * Provides logger access to the config.
	 */
	@Nullable
	private static LoggerStateListener loggerListener = null;

	/**
	 * Logger instances are created within this package only.
	 */
	Logger() {}

	/**
	 * Get a logger instance for a module.
	 * <p>
	 * Note: Tags are sanitized during acquisition. Future calls to the same sanitized tag will return
	 * the previous instance.
	 *
	 * @param module the module associated with this logger.
	 * @see Module
	 */
	@NonNull
	public static Logger getInstance(@NonNull final Module module)
	{
		// Every lookup holds LOCK because the map and the listener are lazily created statics
		// shared by all callers.
		synchronized (LOCK) {
			return getLoggerInstance(module.toString());
		}
	}

	/**
	 * Get Logger instance with a custom tag.
	 * <p>
	 * Note: Tags are sanitized during acquisition. Future calls to the same sanitized tag will return
	 * the previous instance.
	 *
	 * @param moduleName A unique tag.
	 */
	@NonNull
	public static Logger getInstance(@NonNull @Size(min = 1) final String moduleName)
	{
		synchronized (LOCK) {
			return getLoggerInstance(moduleName);
		}
	}

	/**
	 * The caller must hold LOCK. This creates the map and the shared listener on first use, then
	 * returns exactly one logger per sanitized tag.
	 */
	@NonNull
	private static Logger getLoggerInstance(@Nullable @Size(min = 1) final String moduleName)
	{
		if (instances == null) {
			instances = new HashMap<>();
		}

		if (loggerListener == null) {
			// A single listener is handed to every logger, so all modules read the same cached
			// config.
			loggerListener = new LoggerStateListener()
			{
				@Nullable
				@Override
				public final LogConfig getState()
				{
					final Context context = Kochava.getInstance().getContext();
					// The config is loaded and the observer registered once, on the first call
					// that has a context. Until then this returns null, and loggers fall back to
					// their defaults or drop output. The statics are read and written under LOCK.
					synchronized (LOCK) {
						if (context != null && loggerState == null && loggerStateObserver == null) {
							loggerState = EventSender.getLoggerState(context);
							loggerStateObserver = EventSender.registerLoggerStateObserver(context, new EventSender.LoggerStateCallback()
							{
								@Override
								public void onState(@NonNull final LogConfig state)
								{
									// The observer replaces the cached config on each change, so
									// later reads see new values without reloading.
									synchronized (LOCK) {
										loggerState = state;
									}
								}

							});
						}
						return loggerState;
					}
				}

			};
		}

		// Two names that sanitize to the same tag share one logger and one config entry.
		final String tag = LogConfig.sanitizeTag(moduleName);

		Logger result = instances.get(tag);
		if (result == null) {
			result = new ModuleLogger(tag, loggerListener);
			instances.put(tag, result);
		}

		return result;
	}

	/**
	 * Clean up the classwide State.
	 */
	@SuppressWarnings("unused")
	private static void unConfigure()
	{
		// Any failure during teardown is swallowed, so the remaining fields keep their current
		// values from that point on.
		try {
			final Context context = Kochava.getInstance().getContext();
			synchronized (LOCK) {
				if (context != null && loggerStateObserver != null) {
					EventSender.unregisterObserver(context, loggerStateObserver);
				}
				loggerStateObserver = null;
				loggerListener = null;

				if (instances != null) {
					for (final Map.Entry<String, Logger> entry : instances.entrySet()) {
						// Each logger cleans up before the map is dropped.
						entry.getValue().unConfigureImpl();
					}
				}

				// With loggerState and loggerStateObserver both null, the next getState call with
				// a context loads and registers again. Loggers obtained earlier keep working
				// because their listener reads these statics.
				loggerState = null;
				instances = null;
			}
		} catch (final Throwable ignored) {}
	}

	/**
	 * Clean up the instance State.
	 */
	@AnyThread
	protected abstract void unConfigureImpl();

	/**
	 * Get a logger's console logging state.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	@Contract(pure = true)
	public abstract boolean getConsoleLogging();

	/**
	 * Gets a logger's set LogLevel.
	 */
	@Contract(pure = true)
	public abstract LogLevel getLogLevel();

	/**
	 * Get a logger's unique module name.
	 */
	@Contract(pure = true)
	public abstract String getModuleName();

	/**
	 * Set a logger's console logging state.
	 */
	@AnyThread
	public abstract void setConsoleLogging(final boolean enabled);

	/**
	 * Control a logger's logging level.
	 *
	 * @see LogLevel
	 */
	@AnyThread
	public abstract void setLogLevel(@NonNull final LogLevel level);

	/**
	 * Enable or disable the prefixed originator's name on log entries.
	 */
	@AnyThread
	public abstract void setLogSourceTracking(boolean enabled);

	/**
	 * Get a logger's source tracking state.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	@Contract(pure = true)
	public abstract boolean getLogSourceTracking();

	/**
	 * Sends log to Logger if criteria is met.
	 *
	 * @param details Additional details.
	 */
	@AnyThread
	public abstract void debug(@NonNull @Size(min = 1) final String message, @Nullable final Object... details);

	/**
	 * Sends log to Logger if criteria is met.
	 *
	 * @param details Additional details.
	 */
	@AnyThread
	public abstract void error(@NonNull @Size(min = 1) final String message, @Nullable final Object... details);

	/**
	 * Sends log to Logger if criteria is met.
	 *
	 * @param details Additional details.
	 */
	@AnyThread
	public abstract void info(@NonNull @Size(min = 1) final String message, @Nullable final Object... details);

	/**
	 * Sends log to Logger if criteria is met.
	 *
	 * @param details Additional details.
	 */
	@AnyThread
	public abstract void trace(@NonNull @Size(min = 1) final String message, @Nullable final Object... details);

	/**
	 * Sends log to Logger if criteria is met.
	 *
	 * @param details Additional details.
	 */
	@AnyThread
	public abstract void warn(@NonNull @Size(min = 1) final String message, @Nullable final Object... details);

}
