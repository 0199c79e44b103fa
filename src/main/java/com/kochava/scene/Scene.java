package com.kochava.scene;

import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.jetbrains.annotations.Contract;

/**
 * Contains methods for setting the attribution scene.
 */
@Keep
@SuppressWarnings("unused") // API
public abstract class Scene
{
	/**
	 * Always acquire this before touching classwide static variables.
	 */
	@NonNull
	private static final Object LOCK = new Object();

	/**
	 * Only a single Scene instance should ever exist.
	 */
	@Nullable
	private static Scene instance = null;

	/**
	 * Only an instance should acquire this.
	 */
	Scene() {}

	/**
	 * Retrieve the current Scene singleton.
	 */
	@NonNull
	@Contract(pure = true)
	public static Scene getInstance()
	{

		// Creation happens under LOCK so that concurrent first calls still yield one instance.
		synchronized (LOCK) {
			if (instance == null) {
				instance = new SceneImpl();
			}
			return instance;
		}
	}

	/**
	 * Clean up the classwide State.
	 */
	@SuppressWarnings("unused")
	private static void unConfigure()
	{
		// The instance cleans up before the reference is dropped. The next getInstance() then
		// creates a fresh SceneImpl.
		synchronized (LOCK) {
			if (instance != null) {
				instance.unConfigureImpl();
			}
			instance = null;
		}
	}

	/**
	 * Clean up the instance State.
	 */
	@AnyThread
	protected abstract void unConfigureImpl();

	/**
	 * Sets the scene.
	 *
	 * @param scene The attribution scene.
	 */
	public abstract void setScene(@NonNull final String scene);

	/**
	 * Sets a scene.
	 *
	 * @param nestedScene Scene nodes.
	 */
	public abstract void setScene(@NonNull final String... nestedScene);

}
