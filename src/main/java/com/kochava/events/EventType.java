package com.kochava.events;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * Event types defined by the SDK, for {@link Event#buildWithType(EventType)}.
 */
@Keep
public enum EventType
{
	/**
	 * An app was opened through a deep link.
	 */
	DEEP_LINK("deep_link"),

	/**
	 * A purchase was made.
	 */
	PURCHASE("purchase");

	/**
	 * This is the name sent on the wire, which differs from the constant's name: DEEP_LINK sends
	 * "deep_link".
	 */
	@NonNull
	private final String name;

	EventType(@NonNull final String name)
	{
		this.name = name;
	}

	/**
	 * @return The event's name as it is sent.
	 */
	@NonNull
	@Override
	public String toString()
	{
		return name;
	}
}
