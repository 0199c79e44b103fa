package com.kochava.internal.controller;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.kochava.internal.JsonUtils;
import com.kochava.internal.KochavaState;
import com.kochava.internal.ProviderContract;
import com.kochava.internal.logging.Logger2;
import com.kochava.logger.LogLevel;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * What the Controller and its tasks share: the store, the provider, the worker and timer threads,
 * and the building and sending of payloads.
 */
final class ControllerState
{
	/**
	 * How often the runner is woken while awake, so failed sends are retried.
	 */
	static final long WAKE_INTERVAL_MS = 30000;

	/**
	 * Applies to both connect and read, so one post can take about 20 s before it fails.
	 */
	private static final int TIMEOUT_MS = 10000;

	@NonNull
	final Context context;

	@NonNull
	final LocalStore stateStore;

	@NonNull
	final ProviderContract provider;

	@NonNull
	final Readiness runner;

	@NonNull
	final HandlerThread workerThread;

	@NonNull
	final Handler handler;

	@NonNull
	final HandlerThread timerThread;

	@NonNull
	final Handler timerHandler;

	/**
	 * Volatile because these fields are set from other threads and read on the worker.
	 */
	volatile boolean sleeping = false;

	volatile long sessionStart = 0;

	/**
	 * Sent as the top-level "scene" of every payload built while set.
	 */
	@Nullable
	volatile String scene = null;

	ControllerState( @NonNull final Context context,
					 @NonNull final Readiness runner,
					 @NonNull final ProviderContract provider )
	{
		this.context = context;
		this.runner = runner;
		this.provider = provider;
		stateStore = new LocalStore( context );

		// The worker runs tasks in order. The timer thread only posts wakes, so clearing its queue
		// never drops queued work.
		workerThread = new HandlerThread( "KochavaController" );
		workerThread.start();
		handler = new Handler( workerThread.getLooper() );

		timerThread = new HandlerThread( "KochavaControllerTimer" );
		timerThread.start();
		timerHandler = new Handler( timerThread.getLooper() );
	}

	@AnyThread
	final void enqueue( @NonNull final Runnable task )
	{
		enqueue( task, false );
	}

	@AnyThread
	final void enqueue( @NonNull final Runnable task,
						final boolean front )
	{
		if ( front )
		{
			// A front task runs before the queued ones, but never before a task that is already
			// running.
			handler.postAtFrontOfQueue( task );
		}
		else
		{
			handler.post( task );
		}
	}

	@AnyThread
	final void enqueueDelayed( @NonNull final Runnable task,
							   final long delayMs )
	{
		handler.postDelayed( task, delayMs );
	}

	/**
	 * Re-arms the wake of the runner; each run re-arms it again, so it repeats while awake.
	 */
	@AnyThread
	final void resetTimers()
	{
		// Clearing everything leaves at most one pending wake. Each call pushes the wake a full 30
		// s away.
		timerHandler.removeCallbacksAndMessages( null );
		// The runner is handed to the worker thread and never runs on the timer thread.
		timerHandler.postDelayed( () -> enqueue( runner ), WAKE_INTERVAL_MS );
	}

	@NonNull
	final JSONObject buildPayload( @NonNull final ActionType type,
								   @Nullable final JSONObject data )
	{
		final KochavaState kochavaState = provider.getState();

		String version = kochavaState.getVersion();
		if ( kochavaState.getExtensionName() != null )
		{
			// For example, "1.2.3" with extension "unity" and version "4.5" gives "1.2.3 (unity
			// 4.5)".
			version += " (" + kochavaState.getExtensionName() + " " + kochavaState.getExtensionVersion() + ")";
		}

		// Null values are skipped, so only one of the app guid or partner name, and the scene only
		// when set, are sent.
		final JSONObject payload = new JSONObject();
		JsonUtils.putJsonValue( "action", type.getActionName(), payload, false );
		JsonUtils.putJsonValue( "kochava_app_id", stateStore.get( "kochava_app_id" ), payload, false );
		JsonUtils.putJsonValue( "partner_name", stateStore.get( "partner_name" ), payload, false );
		JsonUtils.putJsonValue( "kochava_device_id", kochavaState.getDeviceId(), payload, false );
		JsonUtils.putJsonValue( "sdk_version", version, payload, false );
		// A missing or unreadable stored value sends false.
		JsonUtils.putJsonValue( "app_limit_tracking", JsonUtils.toBooleanOr( stateStore.get( "app_limit_tracking" ), false ), payload, false );
		JsonUtils.putJsonValue( "scene", scene, payload, false );
		// "data" is always sent, as an empty object when there is none.
		JsonUtils.putJsonValue( "data", data != null ? data : new JSONObject(), payload, false );
		return payload;
	}

	/**
	 * Builds a payload and posts it to the type's URL.
	 *
	 * @return The reply, or null on failure.
	 */
	@WorkerThread
	@Nullable
	final JSONObject send( @NonNull final ActionType type,
						   @Nullable final JSONObject data )
	{
		return post( type.getUrl(), buildPayload( type, data ) );
	}

	/**
	 * @return The parsed JSON reply, or null on any failure or a non-2xx answer.
	 */
	@WorkerThread
	@Nullable
	final JSONObject post( @NonNull final String url,
						   @NonNull final JSONObject payload )
	{
		Logger2.getInstance().log( LogLevel.DEBUG, "ControllerState.post", url, payload );

		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL( url ).openConnection();
			connection.setConnectTimeout( TIMEOUT_MS );
			connection.setReadTimeout( TIMEOUT_MS );
			connection.setRequestMethod( "POST" );
			connection.setRequestProperty( "Content-Type", "application/json; charset=UTF-8" );
			connection.setDoOutput( true );

			try ( OutputStream out = connection.getOutputStream() )
			{
				// Encoded as UTF-8 to match the Content-Type header above.
				out.write( JsonUtils.objectToString( payload ).getBytes( "UTF-8" ) );
			}

			final int code = connection.getResponseCode();
			// A non-2xx answer returns before the body is read. The finally still disconnects.
			if ( code < 200 || code > 299 )
			{
				Logger2.getInstance().log( LogLevel.WARN, "ControllerState.post", url, "HTTP " + code );
				return null;
			}

			// The "\\A" delimiter makes the whole body one token. An empty body gives "".
			try ( Scanner scanner = new Scanner( connection.getInputStream(), "UTF-8" ).useDelimiter( "\\A" ) )
			{
				final JSONObject reply = JsonUtils.toJsonObject( scanner.hasNext() ? scanner.next() : "" );
				Logger2.getInstance().log( LogLevel.DEBUG, "ControllerState.post", "Reply", reply );
				return reply;
			}
		}
		catch ( final Throwable t )
		{
			// Any failure, including Errors, looks to the caller like a non-2xx answer: null.
			Logger2.getInstance().log( LogLevel.WARN, "ControllerState.post", url, t );
			return null;
		}
		finally
		{
			if ( connection != null )
			{
				// Runs on every path, including the early returns.
				connection.disconnect();
			}
		}
	}
}
