package com.kochava.internal.crash;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.jetbrains.annotations.Contract;

/**
 * Internal
 * <p>
 * Parcelable attribution result: the attribution, its timestamp and the process it is for.
 */
public final class AttributionCallback implements Parcelable
{
	/**
	 * Until set, the attribution is empty and the timestamp and process id are -1.
	 */
	private String attribution = "";
	private long timestamp = -1;
	private int processId = -1;

	public AttributionCallback()
	{
	}

	protected AttributionCallback(@NonNull final Parcel in)
	{
		// Must read in the same order writeToParcel writes: attribution, timestamp, processId.
		attribution = in.readString();
		timestamp = in.readLong();
		processId = in.readInt();
	}

	@NonNull
	@Contract(pure = true)
	public final String getAttribution()
	{
		return attribution;
	}

	public final void setProcessId(final int processId)
	{
		this.processId = processId;
	}

	public final void setTimestamp(final long timestamp)
	{
		this.timestamp = timestamp;
	}

	public final void setAttribution(final String attribution)
	{
		this.attribution = attribution;
	}

	@Contract(pure = true)
	public final long getTimestamp()
	{
		return timestamp;
	}

	@Contract(pure = true)
	public final int getProcessId()
	{
		return processId;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull final Parcel dest, final int flags)
	{
		dest.writeString(attribution);
		dest.writeLong(timestamp);
		dest.writeInt(processId);
	}

	/**
	 * Rebuilds instances from a Parcel, as Parcelable requires.
	 */
	public static final Creator<AttributionCallback> CREATOR = new Creator<AttributionCallback>()
	{
		@Override
		public AttributionCallback createFromParcel(final Parcel in)
		{
			return new AttributionCallback(in);
		}

		@Override
		public AttributionCallback[] newArray(final int size)
		{
			return new AttributionCallback[size];
		}
	};
}
