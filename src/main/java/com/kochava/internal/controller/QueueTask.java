package com.kochava.internal.controller;

import android.support.annotation.NonNull;

import com.kochava.internal.JsonUtils;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the persistent send queue in order. It stops at the first failure or when put to sleep,
 * and keeps what is left for a later pass.
 */
final class QueueTask extends ControllerTask
{
	QueueTask( @NonNull final ControllerState state )
	{
		super( state );
	}

	/**
	 * Done only while the queue is empty, so anything appended makes the run loop start it again.
	 */
	@Contract( pure = true )
	@Override
	final boolean isDone()
	{
		return JsonUtils.toJsonArrayOr( state.stateStore.get( "queue" ), true ).length() == 0;
	}

	@Override
	final boolean runTask()
	{
		final JSONArray queue = JsonUtils.toJsonArrayOr( state.stateStore.get( "queue" ), true );

		while ( queue.length() > 0 )
		{
			final JSONObject payload = JsonUtils.toJsonObjectOrEmpty( queue.opt( 0 ) );

			// Stops at the head on failure, so the order is kept and the same payload is retried
			// first.
			if ( state.sleeping || state.post( ActionType.fromJson( payload ).getUrl(), payload ) == null )
			{
				return false;
			}

			queue.remove( 0 );
			// Persisted after each send. A crash between the send and this write resends only that
			// one payload.
			state.stateStore.put( "queue", queue );
		}

		return true;
	}
}
