package com.kochava.internal.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;

/**
 * The Controller's persistent key/value store. Each value (String, Boolean, Number, JSONObject or
 * JSONArray) is kept JSON-encoded in a SharedPreferences file, so it survives a restart.
 */
public final class LocalStore
{
	@NonNull
	private final SharedPreferences prefs;

	public LocalStore( @NonNull final Context context )
	{
		// Every value lives in one private preferences file named kocontroller.
		prefs = context.getSharedPreferences( "kocontroller", Context.MODE_PRIVATE );
	}

	/**
	 * @return The stored value, or null when the key is missing or unreadable.
	 */
	@AnyThread
	@Nullable
	public final Object get( @NonNull final String key )
	{
		final String text = prefs.getString( key, null );

		try
		{
			// Each value is stored as the only element of a JSON array, so every JSON type reads
			// back with its own type.
			return text != null ? new JSONArray( text ).opt( 0 ) : null;
		}
		catch ( final Exception ignored )
		{
			// Text that is not a JSON array reads as null rather than throwing.
			return null;
		}
	}

	/**
	 * Writes at once with commit, so a value stored just before a crash is not lost.
	 */
	@AnyThread
	public final void put( @NonNull final String key, @NonNull final Object value )
	{
		// Wrapping keeps each type: true is stored as [true] and 5 as [5], and get returns a
		// Boolean and an Integer.
		prefs.edit().putString( key, new JSONArray().put( value ).toString() ).commit();
	}

	@AnyThread
	public final void remove( @NonNull final String key )
	{
		// commit writes before returning, as put does.
		prefs.edit().remove( key ).commit();
	}

	public final void close()
	{
		// Nothing is held open: every write was already committed.
	}
}
