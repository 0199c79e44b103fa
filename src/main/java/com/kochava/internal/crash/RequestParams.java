package com.kochava.internal.crash;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.jetbrains.annotations.Contract;

/**
 * Internal
 * <p>
 * Parcelable set of flags and a token.
 */
public final class RequestParams implements Parcelable
{
	/**
	 * All flags start false and the token starts empty.
	 */
	private boolean enabled = false;

	private boolean started = false;

	private boolean ready = false;

	@NonNull
	private String token = "";

	private boolean debug = false;

	public RequestParams()
	{

	}

	protected RequestParams(@NonNull final Parcel in)
	{
		// Must read in the same order writeToParcel writes: enabled, started, ready, token, debug.
		// Each boolean takes one byte, and any nonzero byte reads as true.
		enabled = in.readByte() != 0x00;
		started = in.readByte() != 0x00;
		ready = in.readByte() != 0x00;
		token = in.readString();
		debug = in.readByte() != 0x00;
	}

	public final void setToken(final String token)
	{
		this.token = token;
	}

	public final void setEnabled(final boolean enabled)
	{
		this.enabled = enabled;
	}

	@Contract(pure = true)
	public final boolean isEnabled()
	{
		return enabled;
	}

	public final void setStarted(final boolean started)
	{
		this.started = started;
	}

	@Contract(pure = true)
	public final boolean isStarted()
	{
		return started;
	}

	public final void setReady(final boolean ready)
	{
		this.ready = ready;
	}

	@Contract(pure = true)
	public final boolean isReady()
	{
		return ready;
	}

	@NonNull
	@Contract(pure = true)
	public final String getToken()
	{
		return token;
	}

	public final void setDebug(final boolean debug)
	{
		this.debug = debug;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Contract(pure = true)
	public final boolean isDebug()
	{
		return debug;
	}

	@Override
	public void writeToParcel(@NonNull final Parcel dest, final int flags)
	{
		// Booleans are written as 0x01 or 0x00, and the constructor's reads must stay in step with
		// these writes.
		dest.writeByte((byte) (enabled ? 0x01 : 0x00));
		dest.writeByte((byte) (started ? 0x01 : 0x00));
		dest.writeByte((byte) (ready ? 0x01 : 0x00));
		dest.writeString(token);
		dest.writeByte((byte) (debug ? 0x01 : 0x00));
	}

	/**
	 * Rebuilds instances from a Parcel, as Parcelable requires.
	 */
	public static final Creator<RequestParams> CREATOR = new Creator<RequestParams>()
	{
		@Override
		public RequestParams createFromParcel(final Parcel in)
		{
			return new RequestParams(in);
		}

		@Override
		public RequestParams[] newArray(final int size)
		{
			return new RequestParams[size];
		}
	};
}
