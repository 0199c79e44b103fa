/*
 * A run-loop stage that drains the crash_reports array, which CrashReportTask appends to from any
 * thread. Both sides read and rewrite the array under the stateStore lock, but the send happens
 * outside the lock.
 */
package com.kochava.internal.controller;

import android.support.annotation.NonNull;

import com.kochava.internal.JsonUtils;

import org.json.JSONArray;

/**
 * Sends the stored crashes, oldest first, when the server turned crash reporting on; each one sent
 * is removed.
 */
final class CrashReporterTask extends ControllerTask
{
	CrashReporterTask( @NonNull final ControllerState state )
	{
		super( state );
	}

	@Override
	final boolean runTask()
	{
		if ( !JsonUtils.toBooleanOr( state.stateStore.get( "crash_reporting" ), false ) )
		{
			return true;
		}

		while ( true )
		{
			final Object report;
			synchronized ( state.stateStore )
			{
				// Only the head is taken. The array is read again before removal, so a crash
				// appended during the send is kept.
				report = JsonUtils.toJsonArrayOr( state.stateStore.get( "crash_reports" ), true ).opt( 0 );
			}

			if ( report == null )
			{
				return true;
			}

			// Sleep or a failed send returns false with the head still stored, so the next pass
			// sends it first.
			if ( state.sleeping || state.send( ActionType.CRASH, JsonUtils.toJsonObject( report ) ) == null )
			{
				return false;
			}

			synchronized ( state.stateStore )
			{
				final JSONArray reports = JsonUtils.toJsonArrayOr( state.stateStore.get( "crash_reports" ), true );
				reports.remove( 0 );
				state.stateStore.put( "crash_reports", reports );
			}
		}
	}
}
