/*
 * Drives a tracking SDK's background work through a worker queue held in a shared ControllerState.
 * The constructor stores the app and partner identifiers in the state store, builds one task
 * object per stage on that state, and schedules the state's runner after a 50 ms delay. Each run
 * pass, unless sleeping, resets timers and advances one stage at a time: first init, which is
 * queued again once its stored staleness window expires, then update, then install. Only when all
 * three are done does a pass queue the crash reporter and the queue task. The public setters wrap
 * their input in task objects on the same state and enqueue them.
 */
package com.kochava.internal.controller;

import android.content.Context;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import com.kochava.internal.ProviderContract;
import com.kochava.internal.JsonUtils;
import com.kochava.internal.crash.RequestParams;
import com.kochava.internal.logging.Logger2;
import com.kochava.logger.LogLevel;
import com.kochava.tracker.IdentityLink;

import org.jetbrains.annotations.Contract;
import org.json.JSONObject;

public final class Controller implements Readiness
{
	@NonNull
	private final Logger2 logger = Logger2.getInstance();

	/**
	 * One RequestParams instance is reused: getParams overwrites its fields from current state on
	 * each call and returns the same object to every caller.
	 */
	private final RequestParams params = new RequestParams();

	@NonNull
	@VisibleForTesting
	final ControllerState state;

	@NonNull
	@VisibleForTesting
	final UpdateTask updateTask;

	@NonNull
	@VisibleForTesting
	final InstallTask installTask;

	@NonNull
	@VisibleForTesting
	final InitTask initTask;

	@NonNull
	@VisibleForTesting
	final CrashReporterTask crashReporterTask;

	@NonNull
	@VisibleForTesting
	final QueueTask queueTask;

	@AnyThread
	public Controller(@NonNull final Context context,
					  @Nullable final String appGuid,
					  @Nullable final String partnerName,
					  @NonNull final ProviderContract provider)
	{
		logger.log(LogLevel.DEBUG, "Controller", "appGuid: " + appGuid, "partnerName: " + partnerName );

		// The state has to exist before any task, because each task is built on it; passing this
		// lets the state refer back to the controller.
		state = new ControllerState( context, this, provider );

		initTask = new InitTask( state );
		updateTask = new UpdateTask( state );
		installTask = new InstallTask( state );
		crashReporterTask = new CrashReporterTask( state );
		queueTask = new QueueTask( state );

		// A null appGuid deletes any previously stored id rather than keeping the old one;
		// partnerName below follows the same rule.
		if ( appGuid != null )
		{
			state.stateStore.put( "kochava_app_id", appGuid );
		}
		else
		{
			state.stateStore.remove( "kochava_app_id" );
		}

		if ( partnerName != null )
		{
			state.stateStore.put( "partner_name", partnerName );
		}
		else
		{
			state.stateStore.remove( "partner_name" );
		}

		// If the provider is already active when the controller is created, session resume or
		// pause is evaluated now instead of waiting for the next activity change.
		if ( state.provider.isActive() )
		{
			updateActiveState();
		}

		state.enqueueDelayed( state.runner, 50 );
	}

	/**
	 * Pending callbacks on both handlers are cleared before their threads quit, and the store is
	 * closed last; each part is null-checked so a partly built state does not throw.
	 */
	public final void shutdown()
	{
		if ( state == null )
		{
			return;
		}

		if ( state.handler != null )
		{
			state.handler.removeCallbacksAndMessages( null );
		}

		if ( state.timerHandler != null )
		{
			state.timerHandler.removeCallbacksAndMessages( null );
		}

		if ( state.workerThread != null )
		{
			state.workerThread.quit();
		}

		if ( state.timerThread != null )
		{
			state.timerThread.quit();
		}

		if ( state.stateStore != null )
		{
			state.stateStore.close();
		}
	}

	public final void requestAttributionCallback( final int processId )
	{
		state.enqueue( new TimedTask( state, processId ),
					   false );
	}

	@AnyThread
	public final void sendEvent( @NonNull final ActionType actionType,
								 @Nullable final JSONObject data )
	{
		logger.log( LogLevel.TRACE, "Controller.sendEvent" );

		state.enqueue( new EventTask( state, actionType, data ) );
	}

	@AnyThread
	public final void setIdentityLink( @NonNull final IdentityLink data )
	{
		state.enqueue( new IdentityTask( state, data ),
					   false );
	}

	@AnyThread
	public final void sendCrashReport( @NonNull final String crashData )
	{
		logger.log( LogLevel.TRACE, "Controller.sendCrashReport" );

		// Unlike the other public calls, this runs the crash report task directly on the calling
		// thread instead of enqueuing it.
		new CrashReportTask( state, crashData ).run();
	}

	@AnyThread
	public final void setPushToken( @NonNull final String pushToken,
									final boolean enable )
	{
		state.enqueue( new PushTokenTask( state, pushToken, enable, false ),
					   false );
	}

	/**
	 * A value equal to the current one is ignored; on waking, the runner is enqueued so that work
	 * skipped while sleeping starts again.
	 */
	public final void setSleep( final boolean sleeping )
	{
		if ( state.sleeping == sleeping )
		{
			logger.log( LogLevel.DEBUG,
						"Controller.setSleep",
						"Rejecting same as current" );
		}
		else
		{
			state.sleeping = sleeping;

			logger.log( LogLevel.DEBUG,
						"Controller.setSleep",
						state.sleeping );

			if ( !state.sleeping )
			{
				state.enqueue( state.runner, true );
			}
		}
	}

	@AnyThread
	public final void setScene( @Nullable final String scene )
	{
		// Set on the worker queue, so payloads built for earlier calls keep the earlier scene.
		state.enqueue( () -> state.scene = scene );
	}

	public final void noOp()
	{
		//No-op.
	}

	@AnyThread
	public final void setAppLimitAdTracking( final boolean appLimitAdTracking )
	{
		state.enqueue( new EnabledTask( state, appLimitAdTracking ),
					   false );
	}

	/**
	 * Sends a session event only when session tracking is on (true if the key is unset) and
	 * initial data was gathered or sent before; an active provider records sessionStart and queues
	 * SESSION_RESUME, otherwise SESSION_PAUSE is queued.
	 */
	@AnyThread
	public final void updateActiveState()
	{
		boolean sessionTrackingEnabled = JsonUtils.toBooleanOr( state.stateStore.get( "session_tracking" ),
															  true );
		boolean initialGathered = JsonUtils.asString( state.stateStore.get( "initial_data" ) ) != null;
		boolean initialEverSent = JsonUtils.toBooleanOr( state.stateStore.get( "initial_ever_sent" ),
													   false );

		logger.log( LogLevel.TRACE,
					"Controller.updateActiveState",
					"sessionTrackingEnabled: " + sessionTrackingEnabled,
					"initialGathered: " + initialGathered,
					"initialEverSent: " + initialEverSent );

		if ( sessionTrackingEnabled && ( initialGathered || initialEverSent ) )
		{
			if ( state.provider.isActive() )
			{
				state.sessionStart = JsonUtils.nowMillis();

				state.enqueue( new EventTask( state, ActionType.SESSION_RESUME, null ),
							   false );
			}
			else
			{
				state.enqueue( new EventTask( state, ActionType.SESSION_PAUSE, null ),
							   false );
			}
		}
	}

	@Contract( pure = true )
	@Override
	public final boolean isReady()
	{
		// The crash reporter and queue tasks are not part of readiness, so the controller can be
		// ready while they are still pending.
		return initTask.isDone() && updateTask.isDone() && installTask.isDone();
	}

	@NonNull
	public final RequestParams getParams()
	{
		params.setSleep( state.sleeping );
		params.setAppLimitAdTracking( JsonUtils.toBooleanOr( state.stateStore.get( "app_limit_tracking" ),
														 false ) );
		params.setStarted( true );
		params.setAttribution( JsonUtils.asStringOr( state.stateStore.get( "attribution" ),
												   "" ) );
		params.setCrashReporting( JsonUtils.toBooleanOr( state.stateStore.get( "crash_reporting" ),
													   false ) );

		return params;
	}

	@Override
	@WorkerThread
	public final void run()
	{
		logger.log( LogLevel.TRACE, "Controller.run", "WAKE" );

		// While sleeping, the whole pass is skipped, including resetTimers.
		if ( state.sleeping )
		{
			logger.log( LogLevel.TRACE, "Controller.run", "SLEEP: SKIP" );
		}
		else
		{
			state.resetTimers();

			if ( initTask.isDone() )
			{
				//Staleness is where init expires and will resend.
				//Default value is 30 days. Values sent will be the seconds in 30 days.
				final int initStaleness = JsonUtils.toIntOr( state.stateStore.get( "kvinit_staleness" ),
														   2592000 );

				// A missing send time defaults to now, so staleness cannot trigger until one is
				// stored. Example: last sent at 1000000 s with the default 2592000 s gives a reset
				// once now reaches 3592000 s.
				final int initLastSend = JsonUtils.toIntOr( state.stateStore.get( "init_last_sent" ),
														  (int)( JsonUtils.nowMillis() / 1000 ) );

				logger.log( LogLevel.TRACE,
							"Controller.run",
							"initLastSent: " + initLastSend,
							"initStaleness: " + initStaleness,
							"now: " + (int)( JsonUtils.nowMillis() / 1000 ) );

				//Check to see if initLastSend + initStaleness is less than or equal to now
				// if so, refresh init.
				if ( ( initLastSend + initStaleness ) <= (int)( JsonUtils.nowMillis() / 1000 ) )
				{
					initTask.reset();
				}
			}

			if ( !initTask.isDone() )
			{
				logger.log( LogLevel.TRACE, "Controller.run", "INIT" );

				// Marking the task running before enqueueing makes a later pass that finds it
				// still not done log a skip instead of queuing it twice.
				if ( !initTask.isRunning() )
				{
					initTask.markRunning();

					state.enqueue( initTask, true );
				}
				else
				{
					logger.log( LogLevel.TRACE, "Controller.run", "INIT SKIP" );
				}
			}
			else
			{
				// A stored push token is queued for sending on every pass while push is on, the
				// token and its enable flag are stored, and push_token_sent is not yet true.
				final boolean push = JsonUtils.toBooleanOr( state.stateStore.get( "push" ), false );

				if ( push )
				{
					final String pushToken = JsonUtils.asString( state.stateStore.get( "push_token" ) );
					final Boolean pushTokenEnabled = JsonUtils.toBoolean( state.stateStore.get( "push_token_enable" ) );
					final boolean pushTokenSent = JsonUtils.toBooleanOr( state.stateStore.get( "push_token_sent" ), false );

					if ( pushToken != null && pushTokenEnabled != null && !pushTokenSent )
					{
						state.enqueue( new PushTokenTask( state, pushToken, pushTokenEnabled, true ), true );
					}
				}

				// Update and install never start in the same pass: install is only considered once
				// update reports done.
				if ( !updateTask.isDone() )
				{
					logger.log( LogLevel.TRACE, "Controller.run", "UPDATE" );

					if ( !updateTask.isRunning() )
					{
						updateTask.markRunning();

						state.enqueue( updateTask, true );
					}
					else
					{
						logger.log( LogLevel.TRACE, "Controller.run", "UPDATE SKIP" );
					}
				}
				else if ( !installTask.isDone() )
				{
					logger.log( LogLevel.TRACE, "Controller.run", "INSTALL" );

					if ( !installTask.isRunning() )
					{
						installTask.markRunning();

						state.enqueue( installTask, true );
					}
					else
					{
						logger.log( LogLevel.TRACE, "Controller.run", "INSTALL SKIP" );
					}
				}
				else
				{
					// The crash reporter and the queue task are checked independently, so both can
					// be queued in one pass.
					if ( !crashReporterTask.isDone() )
					{
						logger.log( LogLevel.TRACE, "Controller.run", "CRASH REPORTER" );

						if ( !crashReporterTask.isRunning() )
						{
							crashReporterTask.markRunning();

							state.enqueue( crashReporterTask, true );
						}
						else
						{
							logger.log( LogLevel.TRACE, "Controller.run", "CRASH REPORTER SKIP" );
						}
					}

					if ( !queueTask.isDone() )
					{
						logger.log( LogLevel.TRACE, "Controller.run", "QUEUE" );

						if ( !queueTask.isRunning() )
						{
							queueTask.markRunning();

							state.enqueue( queueTask,
										   false );
						}
						else
						{
							logger.log( LogLevel.TRACE, "Controller.run", "QUEUE SKIP" );
						}
					}
				}
			}
		}
	}
}
