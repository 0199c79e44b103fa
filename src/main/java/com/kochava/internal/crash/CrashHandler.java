/*
 * Records a report of each uncaught exception and then passes the exception on to whatever default
 * handler was installed before. Creating an instance installs it as the process-wide default
 * handler and keeps the earlier one, which uninstall puts back. On a crash, uncaughtException
 * builds one JSON object with the process, the crashing thread, the exception's type, message and
 * stack, every live thread's stack and a random UUID. It hands the JSON text to
 * EventSender.storeCrash before forwarding the exception.
 */
package com.kochava.internal.crash;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.kochava.internal.EventSender;
import com.kochava.internal.JsonUtils;
import com.kochava.logger.Logger;
import com.kochava.logger.Module;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Internal
 * <p>
 * Crash handler for the Kochava SDK.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler
{
	@NonNull
	private final Logger logger = Logger.getInstance(Module.KOCHAVA_SDK);

	@NonNull
	private final Context context;

	@NonNull
	private final String processName;

	/**
	 * Set once in the constructor and null when no default handler existed; uncaughtException
	 * forwards to it and uninstall restores it.
	 */
	@Nullable
	private final Thread.UncaughtExceptionHandler previousHandler;

	public CrashHandler(@NotNull final Context context, @NonNull final String processName)
	{
		this.context = context;
		this.processName = processName;

		// The earlier handler must be read before this one is installed, or previousHandler would
		// be this object and forwarding would call itself without end.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@NonNull
	private String formatStackTrace(@Nullable final StackTraceElement[] stackTraceElements)
	{
		// A thread with no stack array gets an empty "stacktrace" string rather than a failure.
		if (stackTraceElements == null) {
			return "";
		}

		final StringBuilder builder = new StringBuilder();
		for (final StackTraceElement current : stackTraceElements) {
			// Each frame becomes its own line ending in a newline, so two frames give "at A\nat
			// B\n".
			builder.append("at ").append(current.toString()).append("\n");
		}
		return builder.toString();
	}

	@NonNull
	private JSONArray captureThreads()
	{
		final JSONArray threadInfo = new JSONArray();
		// Any throwable stops the capture and returns the threads gathered so far, which may be
		// none, so the crash report is still stored.
		try {
			final Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
			final Set<Thread> threadSet = threads.keySet();
			// Iterates over a snapshot of the keys and looks each stack up in the same map
			// returned by getAllStackTraces.
			final Thread[] currentThreads = threadSet.toArray(new Thread[threadSet.size()]);
			for (final Thread thread : currentThreads) {
				final StackTraceElement[] stack = threads.get(thread);
				final JSONObject currThread = new JSONObject();
				JsonUtils.putJsonValue("thread", thread.getName(), currThread, false);
				JsonUtils.putJsonValue("stacktrace", formatStackTrace(stack), currThread, false);
				JsonUtils.addToArray(currThread, threadInfo, true);
			}
		} catch (final Throwable throwable) {
			// Do nothing.
		}
		return threadInfo;
	}

	public final void uninstall()
	{
		// Restores the earlier handler, or none when there was none before.
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
	}

	@Override
	public final void uncaughtException(@NonNull final Thread uncaughtExceptionThread, @NotNull final Throwable throwable)
	{
		// Any failure while building or storing the report is swallowed, so the forwarding step
		// below still runs.
		try {
			logger.info("CrashHandler.uncaughtException");

			final JSONObject json = new JSONObject();
			JsonUtils.putJsonValue("process", processName, json, false);
			JsonUtils.putJsonValue("thread", uncaughtExceptionThread.getName(), json, false);
			JsonUtils.putJsonValue("message", throwable.getMessage(), json, false);
			JsonUtils.putJsonValue("type", throwable.getClass().getName(), json, false);
			JsonUtils.putJsonValue("stacktrace", formatStackTrace(throwable.getStackTrace()), json, false);
			JsonUtils.putJsonValue("threads", captureThreads(), json, false);
			JsonUtils.putJsonValue("uuid", UUID.randomUUID().toString(), json, false);
			EventSender.storeCrash(context, JsonUtils.objectToString(json));
		} catch (final Throwable ignored) {
		}

		// The earlier handler sees the exception only after the report was handed off; with none,
		// the method just returns.
		if (previousHandler != null) {
			previousHandler.uncaughtException(uncaughtExceptionThread, throwable);
		}
	}
}
