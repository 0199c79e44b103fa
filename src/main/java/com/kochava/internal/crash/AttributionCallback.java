package com.kochava.internal.crash;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.jetbrains.annotations.Contract;

/**
 * Internal
 * <p>
 * Parcelable holder for a label, a timestamp and an index.
 */
public final class AttributionCallback implements Parcelable
{
	/**
	 * Until set, the label is empty and the timestamp and index are -1.
	 */
	private String label = "";
	private long timestamp = -1;
	private int index = -1;

	public AttributionCallback()
	{
	}

	protected AttributionCallback(@NonNull final Parcel in)
	{
		// Must read in the same order writeToParcel writes: label, timestamp, index.
		label = in.readString();
		timestamp = in.readLong();
		index = in.readInt();
	}

	@NonNull
	@Contract(pure = true)
	public final String getLabel()
	{
		return label;
	}

	public final void setIndex(final int index)
	{
		this.index = index;
	}

	public final void setTimestamp(final long timestamp)
	{
		this.timestamp = timestamp;
	}

	public final void setLabel(final String label)
	{
		this.label = label;
	}

	@Contract(pure = true)
	public final long getTimestamp()
	{
		return timestamp;
	}

	@Contract(pure = true)
	public final int getIndex()
	{
		return index;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull final Parcel dest, final int flags)
	{
		dest.writeString(label);
		dest.writeLong(timestamp);
		dest.writeInt(index);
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
