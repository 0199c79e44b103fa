package com.kochava;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.jetbrains.annotations.Contract;

/**
 * The primary component for acting with the Kochava SDK.
 */
@Keep
public abstract class Kochava
{
	/**
	 * Guards creation of the singleton so concurrent getInstance calls never create more than one
	 * KochavaImpl.
	 */
	@NonNull
	private static final Object LOCK = new Object();

	/**
	 * Holds the one live instance. getInstance creates it lazily and unConfigure clears it, so the
	 * next getInstance builds a fresh one.
	 */
	@SuppressLint("StaticFieldLeak")
	@Nullable
	private static Kochava instance = null;

	protected Kochava() {
	}

	/**
	 * Retrieve the singleton instance of the concrete implementation of this type.
	 *
	 * @return A reference to the Kochava singleton instance.
	 */
	@Contract(pure = true)
	@NonNull
	public static Kochava getInstance() {
		// The first call builds the KochavaImpl. Later calls return that same object until
		// unConfigure sets the field back to null.
		synchronized (LOCK) {
			if (instance == null) {
				instance = new KochavaImpl();
			}

			return instance;
		}
	}

	/**
	 * Releases the singleton instance and resets it.
	 */
	private static void unConfigure() {
		// Lets the implementation release its observers and callbacks before the reference is
		// dropped.
		synchronized (LOCK) {
			if (instance != null) {
				instance.unConfigureImpl();
			}

			instance = null;
		}
	}

	/**
	 * Used to initialize the SDK.
	 *
	 * @param context An Android Context for accessing system services, via ContextWrapper.
	 */
	public abstract void initialize(@NonNull Context context);

	/**
	 * Retrieves the Application Context provided for SDK initialization.
	 *
	 * @return A reference to the Application Context.
	 */
	@Contract(pure = true)
	@Nullable
	public abstract Context getContext();

	/**
	 * Returns the Kochava generated Device ID.
	 * <p>
	 * Returns an empty string while the SDK is not initialized.
	 *
	 * @return A reference to the Device ID.
	 */
	@AnyThread
	@NonNull
	public abstract String getDeviceId();

	/**
	 * Retrieves the version of the SDK.
	 *
	 * @return A reference to the SDK version.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public abstract String getVersion();

	/**
	 * Returns whether the SDK is in its active state.
	 *
	 * @return A reference to the boolean that indicates the active state of Kochava.
	 */
	@AnyThread
	@Contract(pure = true)
	public abstract boolean isActiveState();

	/**
	 * Returns whether this is the first launch of the SDK.
	 *
	 * @return A reference to the boolean that indicates the first launch of Kochava.
	 */
	@AnyThread
	@Contract(pure = true)
	public abstract boolean isFirstLaunch();

	/**
	 * Sets an extension to the SDK.
	 * <p>
	 * Has no effect once the SDK state has been loaded.
	 *
	 * @param name    A reference to the extension name as an identifier for this extension.
	 * @param version A nullable reference to the extension version.
	 */
	@AnyThread
	public abstract void setExtension(@NonNull String name, @Nullable String version);

	/**
	 * Returns the Android process name the SDK is used in.
	 *
	 * @return A reference to the process name.
	 */
	@Contract(pure = true)
	@NonNull
	public abstract String getProcessName();

	/**
	 * Releases internal state of the SDK and unregisters observers and callbacks.
	 */
	protected abstract void unConfigureImpl();
}
