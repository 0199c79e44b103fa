package com.kochava.internal;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Watches the app's activities and tells the listener when the app comes to the foreground (the
 * first activity starts) and when it goes to the background (the last one stops, or the UI is
 * hidden).
 */
public final class LifecycleMonitor implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2
{
	@NonNull
	private final Handler handler;

	@NonNull
	private final EventSender.QueueListener listener;

	/**
	 * Activities started and not yet stopped. It is kept at zero or above, so a stop with no
	 * matching start does not drive it negative.
	 */
	private int startedActivities = 0;

	private boolean foreground = false;

	/**
	 * The background notice is posted, so an activity that restarts at once (a configuration
	 * change) cancels it.
	 */
	@NonNull
	private final Runnable background = new Runnable()
	{
		@Override
		public void run()
		{
			setForeground(false);
		}
	};

	public LifecycleMonitor(@NonNull final Context context, @NonNull final Handler handler, @NonNull final EventSender.QueueListener listener)
	{
		this.handler = handler;
		this.listener = listener;
		// Only an Application delivers activity callbacks. With any other context, only the
		// trim-memory path reports state.
		if (context instanceof Application) {
			((Application)context).registerActivityLifecycleCallbacks(this);
		}
		context.registerComponentCallbacks(this);
	}

	private void setForeground(final boolean foreground)
	{
		// Only real changes reach the listener, so a second started activity sends no second
		// notice.
		if (this.foreground != foreground) {
			this.foreground = foreground;
			listener.onActiveStateChanged(foreground);
		}
	}

	@Override
	public void onActivityStarted(@NonNull final Activity activity)
	{
		startedActivities++;
		// Cancelling first means a stop followed at once by a start (a configuration change) sends
		// no notices at all.
		handler.removeCallbacks(background);
		setForeground(true);
	}

	@Override
	public void onActivityStopped(@NonNull final Activity activity)
	{
		startedActivities = Math.max(0, startedActivities - 1);
		if (startedActivities == 0) {
			handler.post(background);
		}
	}

	@Override
	public void onTrimMemory(final int level)
	{
		// Hidden UI goes to the background at once, without the posted delay. The count is left as
		// it is, and the next start brings the foreground back.
		if (level == TRIM_MEMORY_UI_HIDDEN) {
			setForeground(false);
		}
	}

	@Override
	public void onActivityCreated(@NonNull final Activity activity, @Nullable final Bundle savedInstanceState) {}

	@Override
	public void onActivityResumed(@NonNull final Activity activity) {}

	@Override
	public void onActivityPaused(@NonNull final Activity activity) {}

	@Override
	public void onActivitySaveInstanceState(@NonNull final Activity activity, @NonNull final Bundle outState) {}

	@Override
	public void onActivityDestroyed(@NonNull final Activity activity) {}

	@Override
	public void onConfigurationChanged(@NonNull final Configuration newConfig) {}

	@Override
	public void onLowMemory() {}
}
