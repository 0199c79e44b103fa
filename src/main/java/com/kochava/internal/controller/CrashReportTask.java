package com.kochava.internal.controller;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;

import com.kochava.internal.JsonUtils;

import org.json.JSONArray;

/**
 * Stores a crash at once, on the calling thread; CrashReporterTask sends it on a later launch.
 */
final class CrashReportTask implements Runnable
{
	@NonNull
	private final ControllerState state;

	@NonNull
	private final String crashJson;

	CrashReportTask( @NonNull final ControllerState state,
					 @NonNull final String crashJson )
	{
		this.state = state;
		this.crashJson = crashJson;
	}

	@Override
	@AnyThread
	public final void run()
	{
		// Locked with CrashReporterTask, which removes reports on the worker thread.
		synchronized ( state.stateStore )
		{
			// Read, append and write share one lock, so a concurrent removal by CrashReporterTask
			// cannot drop this report.
			final JSONArray reports = JsonUtils.toJsonArrayOr( state.stateStore.get( "crash_reports" ), true );
			reports.put( crashJson );
			state.stateStore.put( "crash_reports", reports );
		}
	}
}
