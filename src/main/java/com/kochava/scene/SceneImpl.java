/*
 * Passes a scene name to EventSender under a per-instance lock, dropping the call when no context
 * exists or the input is empty. The varargs form joins its nodes with dots into one name before
 * sending it. Both forms log an info line through the shared SDK logger.
 */
package com.kochava.scene;

import android.content.Context;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;

import com.kochava.Kochava;
import com.kochava.internal.EventSender;
import com.kochava.logger.Logger;

final class SceneImpl
		extends Scene
{
	@NonNull
	private final Object lock = new Object();

	@NonNull
	private final Logger logger = Logger.getInstance(com.kochava.logger.Module.KOCHAVA_SDK);

	@AnyThread
	@Override
	protected final void unConfigureImpl() {}

	/**
	 * Sets a scene.
	 */
	@AnyThread
	@Override
	public final void setScene(@NonNull final String scene)
	{
		synchronized (lock) {
			final Context context = Kochava.getInstance().getContext();
			if (context == null) {
				return;
			}

			// A whitespace-only scene is dropped, but any other scene is sent untrimmed.
			if (scene == null || scene.trim().length() == 0) {
				return;
			}
			logger.info("Scene.setScene(string)");

			EventSender.setScene(context, scene);
		}
	}

	/**
	 * Sets a scene with nested levels, joined by dots.
	 */
	@AnyThread
	@Override
	public final void setScene(@NonNull final String... nestedScene)
	{
		synchronized (lock) {
			final Context context = Kochava.getInstance().getContext();
			if (context == null) {
				return;
			}

			if (nestedScene == null || nestedScene.length == 0) {
				return;
			}
			logger.info("Scene.setScene(string...)");

			final StringBuilder scene = new StringBuilder();
			// Dots go only between nodes, so ("menu", "level1") becomes "menu.level1" and a single
			// node is sent unchanged.
			for (int i = 0; i < nestedScene.length; i++) {
				scene.append(nestedScene[i]);

				if (i < nestedScene.length - 1) {
					scene.append(".");
				}
			}

			EventSender.setScene(context, scene.toString());
		}
	}

}
