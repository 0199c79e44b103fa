package com.kochava.internal.controller;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.kochava.internal.logging.Logger2;
import com.kochava.logger.LogLevel;

import org.jetbrains.annotations.Contract;

/**
 * A stage of the Controller's run loop, with the done and running flags the loop reads. A stage
 * that fails stays not done, so a later pass of the loop runs it again.
 */
abstract class ControllerTask implements Runnable
{
	@NonNull
	final ControllerState state;

	private volatile boolean done = false;

	private volatile boolean running = false;

	ControllerTask( @NonNull final ControllerState state )
	{
		this.state = state;
	}

	/**
	 * @return True when the stage is done; false leaves it to be retried.
	 */
	@WorkerThread
	abstract boolean runTask() throws Exception;

	@Override
	@WorkerThread
	public final void run()
	{
		try
		{
			// A throw leaves done as it was before this run, so a stage that never succeeded stays
			// not done.
			done = runTask();
		}
		catch ( final Throwable t )
		{
			Logger2.getInstance().log( LogLevel.WARN, getClass().getSimpleName() + ".run", t );
		}

		// Cleared whether runTask returned or threw, so the loop can start the stage again.
		running = false;

		// A finished stage wakes the runner so the next stage starts promptly.
		if ( done )
		{
			state.enqueue( state.runner );
		}
	}

	@Contract( pure = true )
	boolean isDone()
	{
		return done;
	}

	@Contract( pure = true )
	final boolean isRunning()
	{
		return running;
	}

	final void markRunning()
	{
		running = true;
	}

	/**
	 * Only clears done; a stage that is running now is not stopped.
	 */
	final void reset()
	{
		done = false;
	}
}
