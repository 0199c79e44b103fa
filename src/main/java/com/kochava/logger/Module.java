package com.kochava.logger;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * Modules that {@link Logger} instances can be acquired for. Create a new {@link Logger} for each
 * additional custom module.
 */
@Keep
@SuppressWarnings({"HardCodedStringLiteral", "unused"})
public enum Module
{
	/**
	 * Module used by the SDK itself.
	 */
	KOCHAVA_SDK("KochavaSDK"),

	/**
	 * Custom module for your app's main content scope.
	 */
	APP("App"),;

	/**
	 * String representation of module.
	 */
	@NonNull
	private final String tag;

	/**
	 * Modules.
	 *
	 * @param tag String where toString() will return.
	 */
	Module(@NonNull final String tag)
	{
		// getInstance(Module) sanitizes this tag, so changing it gives the module a different
		// logger and a different config key.
		this.tag = tag;
	}

	/**
	 * Returns the string representation of the module.
	 */
	@NonNull
	@Override
	public final String toString()
	{
		return this.tag;
	}

}
