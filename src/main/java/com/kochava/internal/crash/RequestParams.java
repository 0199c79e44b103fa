/*
 * Carries the tracker's flags and attribution text between processes as a Parcel. writeToParcel
 * and the Parcel constructor must agree on field order and encoding, because the values are read
 * back by position only. CREATOR lets the platform rebuild an instance through the protected
 * constructor.
 */
package com.kochava.internal.crash;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.jetbrains.annotations.Contract;

/**
 * Internal
 * <p>
 * Parcelable tracker state: its flags and the attribution.
 */
public final class RequestParams implements Parcelable
{
	/**
	 * All flags start false and the attribution starts empty.
	 */
	private boolean appLimitAdTracking = false;

	private boolean started = false;

	private boolean sleep = false;

	@NonNull
	private String attribution = "";

	private boolean crashReporting = false;

	public RequestParams()
	{

	}

	protected RequestParams(@NonNull final Parcel in)
	{
		// Must read in the same order writeToParcel writes: appLimitAdTracking, started, sleep,
		// attribution, crashReporting.
		// Each boolean takes one byte, and any nonzero byte reads as true.
		appLimitAdTracking = in.readByte() != 0x00;
		started = in.readByte() != 0x00;
		sleep = in.readByte() != 0x00;
		attribution = in.readString();
		crashReporting = in.readByte() != 0x00;
	}

	public final void setAttribution(final String attribution)
	{
		this.attribution = attribution;
	}

	public final void setAppLimitAdTracking(final boolean appLimitAdTracking)
	{
		this.appLimitAdTracking = appLimitAdTracking;
	}

	@Contract(pure = true)
	public final boolean isAppLimitAdTracking()
	{
		return appLimitAdTracking;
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

	public final void setSleep(final boolean sleep)
	{
		this.sleep = sleep;
	}

	@Contract(pure = true)
	public final boolean isSleep()
	{
		return sleep;
	}

	@NonNull
	@Contract(pure = true)
	public final String getAttribution()
	{
		return attribution;
	}

	public final void setCrashReporting(final boolean crashReporting)
	{
		this.crashReporting = crashReporting;
	}

	@Override
	public int describeContents()
	{
		// Zero declares that no file descriptors are written into the Parcel.
		return 0;
	}

	@Contract(pure = true)
	public final boolean isCrashReporting()
	{
		return crashReporting;
	}

	@Override
	public void writeToParcel(@NonNull final Parcel dest, final int flags)
	{
		// Each flag is written as exactly one byte, 1 for true and 0 for false, matching the
		// single readByte per flag in the constructor.
		dest.writeByte((byte) (appLimitAdTracking ? 0x01 : 0x00));
		dest.writeByte((byte) (started ? 0x01 : 0x00));
		dest.writeByte((byte) (sleep ? 0x01 : 0x00));
		// The string sits between sleep and crashReporting, so any new field must be added at the
		// same position in both methods.
		dest.writeString(attribution);
		dest.writeByte((byte) (crashReporting ? 0x01 : 0x00));
	}

	public static final Creator<RequestParams> CREATOR = new Creator<RequestParams>()
	{
		@Override
		public RequestParams createFromParcel(final Parcel in)
		{
			// The returned object holds whatever values were read from the Parcel, not the
			// constructor defaults.
			return new RequestParams(in);
		}

		@Override
		public RequestParams[] newArray(final int size)
		{
			// The array holds nulls, one slot per requested size.
			return new RequestParams[size];
		}
	};
}
