/*
 * A run-loop stage that gathers the data points again and compares them with the initial_data
 * baseline InstallTask stored. It sends only the differences, then moves the baseline forward.
 */
package com.kochava.internal.controller;

import android.support.annotation.NonNull;

import com.kochava.internal.JsonUtils;

import org.json.JSONObject;

/**
 * After an install was sent, sends the data points that changed since.
 */
final class UpdateTask extends ControllerTask
{
	UpdateTask( @NonNull final ControllerState state )
	{
		super( state );
	}

	@Override
	final boolean runTask()
	{
		if ( !JsonUtils.toBooleanOr( state.stateStore.get( "initial_ever_sent" ), false ) )
		{
			// With no install sent there is no baseline to compare against.
			return true;
		}

		final JSONObject current = JsonUtils.toJsonObjectOrEmpty( InstallTask.gather( state ).toString() );
		final JSONObject diff = JsonUtils.diffJson( JsonUtils.toJsonObjectOrEmpty( state.stateStore.get( "initial_data" ) ),
													current );

		if ( diff.length() > 0 )
		{
			if ( state.send( ActionType.UPDATE, diff ) == null )
			{
				return false;
			}

			// The baseline advances only after a successful send, so a failed update resends the
			// same diff next pass.
			state.stateStore.put( "initial_data", current );
		}

		return true;
	}
}
