package com.kochava.internal.controller;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.kochava.internal.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a payload and appends it to the persistent send queue, which QueueTask sends.
 */
class EventTask implements Runnable
{
	@NonNull
	private final ControllerState state;

	@NonNull
	private final ActionType type;

	@Nullable
	private final JSONObject data;

	EventTask( @NonNull final ControllerState state,
			   @NonNull final ActionType type,
			   @Nullable final JSONObject data )
	{
		this.state = state;
		this.type = type;
		this.data = data;
	}

	@Override
	@WorkerThread
	public final void run()
	{
		// Given data is filled in place, so the caller's object gains the state and duration keys.
		final JSONObject payloadData = data != null ? data : new JSONObject();

		// Sessions carry their state as ActionType.fromJson reads it back; a pause also carries
		// the session length in seconds.
		if ( type == ActionType.SESSION_RESUME )
		{
			JsonUtils.putJsonValue( "state", "resume", payloadData, false );
		}
		else if ( type == ActionType.SESSION_PAUSE )
		{
			JsonUtils.putJsonValue( "state", "pause", payloadData, false );
			// A sessionStart of zero or less means no start is known, and the duration is left
			// out. Otherwise 65,000 ms since the start sends 65.
			if ( state.sessionStart > 0 )
			{
				JsonUtils.putJsonValue( "duration", ( JsonUtils.nowMillis() - state.sessionStart ) / 1000, payloadData, false );
			}
		}

		// The whole queue is rewritten on each append, so it is kept across restarts.
		final JSONArray queue = JsonUtils.toJsonArrayOr( state.stateStore.get( "queue" ), true );
		queue.put( state.buildPayload( type, payloadData ) );
		state.stateStore.put( "queue", queue );

		// The runner starts QueueTask, which is not done while the queue holds anything.
		state.enqueue( state.runner );
	}
}
