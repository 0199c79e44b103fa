package com.kochava.internal.controller;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.kochava.internal.JsonUtils;

import org.json.JSONObject;

/**
 * Requests the attribution for a process and hands it to the provider. It waits until the install
 * was sent, and retries later rather than dropping the request.
 */
final class TimedTask implements Runnable
{
	/**
	 * Milliseconds between checks while asleep or before the install was sent.
	 */
	private static final long WAIT_MS = 1000;

	@NonNull
	private final ControllerState state;

	private final int processId;

	TimedTask( @NonNull final ControllerState state,
			   final int processId )
	{
		this.state = state;
		this.processId = processId;
	}

	/**
	 * @return The attribution text to store: the object under "data.attribution" of a reply or
	 * migrated JSON; else a JSON object's own text; else the text as is.
	 */
	@NonNull
	public static String parse( @NonNull final String text )
	{
		final JSONObject json = JsonUtils.toJsonObject( text );
		if ( json == null )
		{
			return text;
		}

		// {"data":{"attribution":{"a":1}}} gives {"a":1}; {"x":1}, with no such path, gives
		// {"x":1}.
		final JSONObject attribution = JsonUtils.toJsonObject( JsonUtils.toJsonObjectOrEmpty( json.opt( "data" ) ).opt( "attribution" ) );
		return JsonUtils.objectToString( attribution != null ? attribution : json );
	}

	@Override
	@WorkerThread
	public final void run()
	{
		// The server works the attribution out from the install, so none is asked before it.
		if ( state.sleeping || !state.runner.isReady() )
		{
			// The request is rescheduled, not dropped, and polls every WAIT_MS until both
			// conditions hold.
			state.enqueueDelayed( this, WAIT_MS );
			return;
		}

		final JSONObject reply = state.send( ActionType.GET_ATTRIBUTION, null );
		if ( reply == null )
		{
			// A failed request waits the longer WAKE_INTERVAL_MS before retrying.
			state.enqueueDelayed( this, ControllerState.WAKE_INTERVAL_MS );
			return;
		}

		final String attribution = parse( JsonUtils.objectToString( reply ) );
		// Stored before the provider gets it, with the time of this reply and the requesting
		// process id.
		state.stateStore.put( "attribution", attribution );
		state.provider.addAttributionCallback( attribution, JsonUtils.nowMillis(), processId );
	}
}
