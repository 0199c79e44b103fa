package com.kochava.internal.controller;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.kochava.internal.JsonUtils;

import org.json.JSONObject;

/**
 * Stores a push token and sends its add or remove when the server allows push. A token not sent
 * now is resent by the Controller's run loop once push is on.
 */
final class PushTokenTask implements Runnable
{
	@NonNull
	private final ControllerState state;

	@NonNull
	private final String token;

	private final boolean enable;

	private final boolean resend;

	PushTokenTask( @NonNull final ControllerState state,
				   @NonNull final String token,
				   final boolean enable,
				   final boolean resend )
	{
		this.state = state;
		this.token = token;
		this.enable = enable;
		this.resend = resend;
	}

	@Override
	@WorkerThread
	public final void run()
	{
		// A resend takes the token already stored.
		if ( !resend )
		{
			state.stateStore.put( "push_token", token );
			state.stateStore.put( "push_token_enable", enable );
			// Marked unsent until a reply, so a later resend can find it.
			state.stateStore.put( "push_token_sent", false );
		}

		// While asleep, or when push is not allowed, the token stays stored and unsent.
		if ( !state.sleeping && JsonUtils.toBooleanOr( state.stateStore.get( "push" ), false ) )
		{
			final JSONObject data = new JSONObject();
			JsonUtils.putJsonValue( "token", token, data, false );

			// enable picks add or remove; push_token_sent turns true only when a reply arrives.
			if ( state.send( enable ? ActionType.PUSH_TOKEN_ADD : ActionType.PUSH_TOKEN_REMOVE, data ) != null )
			{
				state.stateStore.put( "push_token_sent", true );
			}
		}
	}
}
