package com.kochava.tracker;

import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.kochava.internal.JsonUtils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class for IdentityLinks.
 */

@Keep
@SuppressWarnings("unused") // Library API
public final class IdentityLink
{
	@NonNull
	private final JSONObject payload;

	private IdentityLink(@NonNull final JSONObject jsonObject)
	{
		payload = jsonObject;
	}

	/**
	 * Build an empty IdentityLink object.
	 */
	@NonNull
	public static IdentityLink build()
	{
		return new IdentityLink(new JSONObject());
	}

	/**
	 * Tries to map keys from JSONObject values to an IdentityLink JSONObject. Values are added by
	 * their string form; null values are skipped.
	 */
	@SuppressWarnings("WeakerAccess") // Library API
	@NonNull
	public static IdentityLink buildWithJsonObject(@NonNull @Size(min = 1) final JSONObject data)
	{
		// Values are copied into a new object, so later changes to data do not affect this link.
		final JSONObject out = new JSONObject();
		final Iterator<String> i = data.keys();
		while (i.hasNext()) {
			final String key = i.next();
			// Every value, including numbers and nested objects, is stored as its toString() text.
			// For example, 42 becomes "42".
			final Object value = data.opt(key);
			if (value != null && value != JSONObject.NULL) {
				JsonUtils.putJsonValue(key, value.toString(), out, false);
			}
		}
		return new IdentityLink(out);
	}

	/**
	 * Maps keys from map values to an IdentityLink JSONObject.
	 */
	@NonNull
	public static IdentityLink buildWithMap(@NonNull @Size(min = 1) final Map<String, String> data)
	{
		return new IdentityLink(JsonUtils.toJsonObjectOrEmpty(data));
	}

	/**
	 * Adds a value.
	 *
	 * @param key   Key name associated with IdentityLink.
	 * @param value Value of the IdentityLink.
	 */
	@NonNull
	@CheckResult
	public final IdentityLink add(@NonNull @Size(min = 1) final String key, @NonNull @Size(min = 1) final String value)
	{
		// This changes this link in place and returns the same object for chaining, not a copy.
		JsonUtils.putJsonValue(key, value, payload, false);
		return this;
	}

	/**
	 * Returns the current state of the IdentityLink object.
	 */
	@NonNull
	@Override
	public final String toString()
	{
		return JsonUtils.objectToString(payload);
	}

}
