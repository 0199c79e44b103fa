/*
 * Holds the process-wide SDK state: the application context, the process name, the loaded
 * KochavaState, a content observer and a LifecycleMonitor. initialize takes effect once, forwards
 * any extension recorded earlier by setExtension, loads state through EventSender, then registers
 * a state observer and a LifecycleMonitor bound to the main looper. Afterwards onStateUpdated
 * swaps in new state under the lock, and onActiveStateChanged pushes the active flag back to
 * EventSender. The getters return an empty string or false until both a context and a state are
 * present. unConfigureImpl unregisters the observer and callbacks and clears the context.
 */
package com.kochava;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.kochava.internal.EventSender;
import com.kochava.internal.KochavaState;
import com.kochava.internal.LifecycleMonitor;
import com.kochava.internal.StateListener;
import com.kochava.logger.Logger;
import com.kochava.logger.Module;

import java.util.Iterator;

import org.jetbrains.annotations.Contract;

/**
 * Concrete singleton behind Kochava. Public state is read and written under lock. State changes
 * arrive through StateListener and foreground changes through EventSender.QueueListener.
 */
final class KochavaImpl
		extends Kochava
		implements StateListener, EventSender.QueueListener
{
	/**
	 * Guards context, processName and kochavaState for the getters, initialize, setExtension and
	 * onStateUpdated.
	 */
	@NonNull
	private final Object lock = new Object();

	@SuppressWarnings("FieldCanBeLocal")
	@NonNull
	private final Logger logger = Logger.getInstance(Module.KOCHAVA_SDK);

	@Nullable
	private Context context = null;

	/**
	 * Empty until initialize resolves it, and stays empty when no running process or service
	 * matches this pid.
	 */
	@NonNull
	private String processName = "";

	@Nullable
	private LifecycleMonitor lifecycleMonitor = null;

	/**
	 * Holds one of two things: a placeholder built by setExtension before initialize, which
	 * carries only an extension name and version, or the state returned by EventSender.loadState,
	 * which onStateUpdated later replaces.
	 */
	@Nullable
	private KochavaState kochavaState = null;

	@Nullable
	private ContentObserver observer = null;

	KochavaImpl() {
	}

	@Override
	public final void initialize(@NonNull final Context context) {
		// A null argument or a second call returns here, so only the first non-null context is
		// kept.
		synchronized (lock) {
			// Initialize only once.
			if (context == null || this.context != null) {
				return;
			}

			// Keeping the application context rather than the argument means the singleton never
			// holds the caller's Activity; if this returns null, the field stays null and a later
			// call can try again.
			this.context = context.getApplicationContext();

			if (this.context != null) {
				// Set the process name.
				processName = findProcessName(this.context);

				// Apply an extension set before initialization.
				if (kochavaState != null && kochavaState.getExtensionName() != null) {
					// An extension set before initialize lives in a temporary KochavaState. It
					// must be forwarded here, before loadState replaces kochavaState, or it is lost.
					EventSender.setExtension(this.context, kochavaState.getExtensionName(), kochavaState.getExtensionVersion());
				}

				// Load the SDK state.
				kochavaState = EventSender.loadState(this.context);

				// Store content observer.
				observer = EventSender.registerStateObserver(this.context, this);

				// Register lifecycle callbacks.
				lifecycleMonitor = new LifecycleMonitor(this.context, new Handler(Looper.getMainLooper()), this);

				Logger.getInstance(Module.KOCHAVA_SDK).info("Kochava.initialize", getVersion());
			}
		}
	}

	@Override
	@AnyThread
	@Contract(pure = true)
	@SuppressWarnings("unused")
	public final boolean isActiveState() {
		synchronized (lock) {
			// False before initialize sets the context, even if a placeholder state exists.
			return context != null && kochavaState != null && kochavaState.isActive();
		}
	}

	@Override
	@AnyThread
	@Contract(pure = true)
	@SuppressWarnings("unused")
	public final boolean isFirstLaunch() {
		synchronized (lock) {
			return context != null && kochavaState != null && kochavaState.isFirstLaunch();
		}
	}

	@Contract(pure = true)
	@Nullable
	@Override
	public final Context getContext() {
		synchronized (lock) {
			return context;
		}
	}

	@AnyThread
	@NonNull
	@Override
	public final String getDeviceId() {
		synchronized (lock) {
			// Empty until both a context and a state exist.
			return getInstance().getContext() == null || kochavaState == null ? "" : kochavaState.getDeviceId();
		}
	}

	@AnyThread
	@NonNull
	@Contract(pure = true)
	@Override
	public final String getVersion() {
		synchronized (lock) {
			return context == null || kochavaState == null ? "" : kochavaState.getVersion();
		}
	}

	@Override
	@AnyThread
	public final void setExtension(@NonNull final String name, @Nullable final String version) {
		// A placeholder is created only while kochavaState is null, so a call after initialize, or
		// a second call before it, changes nothing; the first name and version win.
		synchronized (lock) {
			// Only applies while no state is loaded.
			if (name != null && kochavaState == null) {
				kochavaState = new KochavaState();

				kochavaState.setExtensionName(name);

				if (version != null) {
					kochavaState.setExtensionVersion(version);
				}
			}
		}
	}

	@Contract(pure = true)
	@NonNull
	@Override
	public final String getProcessName() {
		synchronized (lock) {
			return processName;
		}
	}

	@Override
	protected final void unConfigureImpl() {
		// Any exception while unregistering is swallowed so teardown never throws back into
		// Kochava.unConfigure, which drops the instance afterwards.
		try {
			if (context != null) {
				if (observer != null) {
					EventSender.unregisterObserver(context, observer);
					observer = null;
				}

				if (lifecycleMonitor != null) {
					context.unregisterComponentCallbacks(lifecycleMonitor);

					// Activity lifecycle callbacks can only be removed through an Application,
					// while component callbacks go through any Context.
					if (context instanceof Application) {
						((Application)context).unregisterActivityLifecycleCallbacks(lifecycleMonitor);
					}

					lifecycleMonitor = null;
				}

				context = null;
			}
		}
		catch (Throwable ignored) { }
	}

	/**
	 * Receives updates from the observer registered in initialize; the getters read whatever
	 * object is stored here.
	 */
	@Override
	public final void onStateUpdated(@NonNull final KochavaState kochavaState) {
		synchronized (lock) {
			this.kochavaState = kochavaState;
		}
	}

	@Override
	public final void onActiveStateChanged(final boolean active) {
		// Reads the context under the lock, then calls EventSender outside it; nothing happens
		// while no context is set.
		final Context context = getContext();

		if (context != null) {
			EventSender.setActiveState(context, active);
		}
	}

	@NonNull
	private String findProcessName(@NonNull final Context context) {
		try {
			// Matches this pid against running app processes first, then running services as a
			// fallback; an empty string comes back on no match, and any exception is logged and
			// also yields an empty string.
			final int processId = android.os.Process.myPid();

			final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

			if (activityManager != null) {
				for (final ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
					if (process != null && process.pid == processId) {
						return process.processName;
					}
				}

				// Integer.MAX_VALUE asks for every running service instead of a capped number.
				for (final ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
					if (service != null && service.pid == processId) {
						return service.process;
					}
				}
			}
		}
		catch (Throwable e) {
			Logger.getInstance(Module.KOCHAVA_SDK).warn("Kochava.getProcessName", e);
		}

		return "";
	}
}
