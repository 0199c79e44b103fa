package com.kochava.internal.controller;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

/**
 * Stores the app limit ad tracking flag that every later payload carries.
 */
final class EnabledTask implements Runnable
{
	@NonNull
	private final ControllerState state;

	private final boolean enabled;

	EnabledTask( @NonNull final ControllerState state,
				 final boolean enabled )
	{
		this.state = state;
		this.enabled = enabled;
	}

	@Override
	@WorkerThread
	public final void run()
	{
		// This only stores the flag; nothing is sent here.
		state.stateStore.put( "app_limit_tracking", enabled );
		// Runs after the write, so the provider reads the new flag.
		state.provider.notifyStateChanged();
	}
}
