/*
 * Runs the init stage: sends the current time in seconds, then copies only the listed config keys
 * from the reply into stateStore. Absent keys are skipped, so their earlier values stay.
 */
package com.kochava.internal.controller;

import android.support.annotation.NonNull;

import com.kochava.internal.JsonUtils;

import org.json.JSONObject;

/**
 * Sends init and stores the settings the reply's config gives.
 */
final class InitTask extends ControllerTask
{
	@NonNull
	private static final String[] CONFIG_KEYS = { "kvinit_staleness", "session_tracking", "crash_reporting", "push" };

	InitTask( @NonNull final ControllerState state )
	{
		super( state );
	}

	@Override
	final boolean runTask()
	{
		final JSONObject data = new JSONObject();
		JsonUtils.putJsonValue( "usertime", JsonUtils.nowMillis() / 1000, data, false );

		final JSONObject reply = state.send( ActionType.INIT, data );
		if ( reply == null )
		{
			return false;
		}

		// A reply without a config object reads as empty, so init still succeeds and stores only
		// the send time.
		final JSONObject config = JsonUtils.toJsonObjectOrEmpty( reply.opt( "config" ) );
		for ( final String key : CONFIG_KEYS )
		{
			final Object value = config.opt( key );
			if ( value != null )
			{
				state.stateStore.put( key, value );
			}
		}

		// Seconds since the epoch, cast to int.
		state.stateStore.put( "init_last_sent", (int)( JsonUtils.nowMillis() / 1000 ) );
		state.provider.notifyStateChanged();
		return true;
	}
}
