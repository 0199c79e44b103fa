package com.kochava.logger;

import android.content.Context;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import com.kochava.Kochava;
import com.kochava.internal.EventSender;
import com.kochava.internal.logging.LogConfig;
import com.kochava.internal.logging.Logger2;

import org.jetbrains.annotations.Contract;

/**
 * Logger instances are used to control logging for individual modules.
 */
final class ModuleLogger
		extends Logger
{
	@NonNull
	private final Object lock = new Object();

	@NonNull
	private final String moduleName;

	@NonNull
	private final LoggerStateListener stateListener;


	/**
	 * Creates a logger for a sanitized module name.
	 */
	ModuleLogger(@NonNull @Size(min = 1) final String moduleName, @NonNull final LoggerStateListener loggerStateListener)
	{
		// moduleName arrives already sanitized and is the key for every config lookup and
		// EventSender call.
		this.moduleName = moduleName;
		stateListener = loggerStateListener;
	}

	/**
	 * Sends a log entry if the configured level for this module allows it.
	 *
	 * @param detailsLog Additional details.
	 */
	private void log(@NonNull final LogLevel logLevel, @NonNull final String dataString, @Nullable final Object... detailsLog)
	{
		// Each logger has its own lock, so one module's sends and setter calls are serialized
		// without blocking other modules.
		synchronized (lock) {
			// Any failure here is swallowed so that a log call never throws into the caller.
			try {
				final Context context = Kochava.getInstance().getContext();
				if (context == null) {
					return;
				}

				// Entries logged before a config is cached are dropped, not queued.
				if (stateListener.getState() == null) {
					return;
				}

				// A message passes when its ordinal is not above the configured one. For example,
				// a configured INFO (3) lets ERROR (1) and WARN (2) through but drops DEBUG (4).
				// The NONE test also blocks everything when logging is off.
				final LogLevel configLevel = stateListener.getState().getLevel(moduleName);
				if (configLevel == LogLevel.NONE || configLevel.ordinal() < logLevel.ordinal()) {
					return;
				}

				String data = dataString;
				if (stateListener.getState().isSourceTracking(moduleName)) {
					// Index 0 is log(), 1 is the public wrapper such as info(), and 2 is its
					// caller. Calling log() through any extra helper would shift this, and the
					// prefix would name the wrong method. Example prefix: "com.example.Foo.bar: ".
					final StackTraceElement[] trace = (new Throwable()).getStackTrace();
					if (trace != null && trace.length >= 3) {
						data = trace[2].getClassName() + "." + trace[2].getMethodName() + ": " + dataString;
					}
				}

				EventSender.sendLog(context, logLevel, moduleName, data, Logger2.buildMessage(detailsLog));

			} catch (final Throwable ignored) {}
		}
	}

	/**
	 * Cleanup when run from superclass's unconfigure.
	 */
	@Override
	@AnyThread
	protected final void unConfigureImpl() {}

	/**
	 * Returns last known value. Default true.
	 *
	 * @return Last known value.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	@Override
	@Contract(pure = true)
	public final boolean getConsoleLogging()
	{
		// With no config cached, the getters return fixed defaults: console on, INFO, and source
		// tracking off.
		final LogConfig currentState = stateListener.getState();

		if (currentState == null) {
			return true;
		}

		return currentState.isConsoleLogging(moduleName);
	}

	/**
	 * Returns last known value. Default LogLevel.INFO.
	 *
	 * @return Last known value.
	 * @see LogLevel
	 */
	@Override
	@Contract(pure = true)
	public final LogLevel getLogLevel()
	{
		final LogConfig currentState = stateListener.getState();

		if (currentState == null) {
			return LogLevel.INFO;
		}

		return currentState.getLevel(moduleName);
	}

	/**
	 * Gets the unique name of the module.
	 */
	@NonNull
	@Override
	@Contract(pure = true)
	public final String getModuleName()
	{
		return moduleName;
	}

	/**
	 * Returns last known value. Default false.
	 */
	@Override
	@Contract(pure = true)
	public final boolean getLogSourceTracking()
	{
		final LogConfig currentState = stateListener.getState();

		if (currentState == null) {
			return false;
		}

		return currentState.isSourceTracking(moduleName);
	}

	/**
	 * Sets whether future entries will be output to the console.
	 *
	 * @param isEnabled Whether console logging is enabled.
	 */
	@Override
	@AnyThread
	public final void setConsoleLogging(final boolean isEnabled)
	{
		synchronized (lock) {
			final Context context = Kochava.getInstance().getContext();
			if (context == null) {
				return;
			}

			// Setter calls made before a config is cached are dropped.
			if (stateListener.getState() == null) {
				return;
			}

			// The cached config is updated first, so this process's getters reflect the change
			// right away. Then EventSender is told.
			stateListener.getState().setConsoleLogging(moduleName, isEnabled);
			EventSender.setConsoleLogging(context, moduleName, isEnabled);
		}
	}

	/**
	 * Control a logger's logging level.
	 *
	 * @see LogLevel
	 */
	@Override
	@AnyThread
	public final void setLogLevel(@NonNull final LogLevel logLevel)
	{
		synchronized (lock) {
			final Context context = Kochava.getInstance().getContext();
			if (context == null) {
				return;
			}

			if (stateListener.getState() == null) {
				return;
			}

			stateListener.getState().setLevel(moduleName, logLevel);
			EventSender.setLogLevel(context, moduleName, logLevel);
		}
	}

	/**
	 * Sets whether future entries will be prefixed with the originating class and method.
	 *
	 * @param isEnabled Whether source tracking is enabled.
	 */
	@Override
	@AnyThread
	public final void setLogSourceTracking(final boolean isEnabled)
	{
		synchronized (lock) {
			final Context context = Kochava.getInstance().getContext();
			if (context == null) {
				return;
			}

			if (stateListener.getState() == null) {
				return;
			}

			stateListener.getState().setSourceTracking(moduleName, isEnabled);
			EventSender.setLogSourceTracking(context, moduleName, isEnabled);
		}
	}

	/**
	 * Sends a debug line to the logger instance if the criteria has been met.
	 *
	 * @param detailsDebug Additional details.
	 * @see LogLevel
	 */
	@Override
	@AnyThread
	public final void debug(@NonNull @Size(min = 1) final String dataDebug, @Nullable final Object... detailsDebug)
	{
		log(LogLevel.DEBUG, dataDebug, detailsDebug);
	}

	/**
	 * Sends an error line to the logger instance if the criteria has been met.
	 *
	 * @param detailsError Additional details.
	 * @see LogLevel
	 */
	@Override
	@AnyThread
	public final void error(@NonNull @Size(min = 1) final String dataError, @Nullable final Object... detailsError)
	{
		log(LogLevel.ERROR, dataError, detailsError);
	}

	/**
	 * Sends an info line to the logger instance if the criteria has been met.
	 *
	 * @param detailsInfo Additional details.
	 * @see LogLevel
	 */
	@Override
	@AnyThread
	public final void info(@NonNull @Size(min = 1) final String dataInfo, @Nullable final Object... detailsInfo)
	{
		log(LogLevel.INFO, dataInfo, detailsInfo);
	}

	/**
	 * Sends a trace line to the logger instance if the criteria has been met.
	 *
	 * @param detailsTrace Additional details.
	 * @see LogLevel
	 */
	@Override
	@AnyThread
	public final void trace(@NonNull @Size(min = 1) final String dataTrace, @Nullable final Object... detailsTrace)
	{
		log(LogLevel.TRACE, dataTrace, detailsTrace);
	}

	/**
	 * Sends a warn line to the logger instance if the criteria has been met.
	 *
	 * @param detailsWarn Additional details.
	 * @see LogLevel
	 */
	@Override
	@AnyThread
	public final void warn(@NonNull @Size(min = 1) final String dataWarn, @Nullable final Object... detailsWarn)
	{
		log(LogLevel.WARN, dataWarn, detailsWarn);
	}

}
