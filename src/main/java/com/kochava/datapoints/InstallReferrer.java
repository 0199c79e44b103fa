package com.kochava.datapoints;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.kochava.internal.JsonUtils;

import org.jetbrains.annotations.Contract;
import org.json.JSONObject;

/**
 * The install referrer as gathered from the app store, with the status of the gathering.
 */
@Keep
public final class InstallReferrer implements Parcelable
{
	/**
	 * The referrer query string, or null when none was gathered.
	 */
	@Nullable
	public final String referrer;

	/**
	 * Never null: a JSON with no status takes the constructor's defaultStatus.
	 */
	@NonNull
	private final InstallReferrerStatus status;

	private final long installBeginTime;

	private final long referrerClickTime;

	private final int attemptCount;

	private final double duration;

	/**
	 * Reads the fetcher's JSON, or the JSON written by toString.
	 *
	 * @param json          The install referrer JSON.
	 * @param defaultStatus The status used when the JSON has none.
	 */
	public InstallReferrer(@NonNull final JSONObject json, @NonNull final InstallReferrerStatus defaultStatus)
	{
		status = InstallReferrerStatus.fromString(JsonUtils.asString(json.opt("status")), defaultStatus);
		referrer = JsonUtils.asString(json.opt("referrer"));
		// A missing or unreadable number reads as 0, as do the count and duration below.
		installBeginTime = JsonUtils.toLongOr(json.opt("install_begin_time"), 0);
		referrerClickTime = JsonUtils.toLongOr(json.opt("referrer_click_time"), 0);
		attemptCount = JsonUtils.toIntOr(json.opt("attempt_count"), 0);
		duration = JsonUtils.toDoubleOr(json.opt("duration"), 0);
	}

	/**
	 * The parcel holds the toString JSON. An unreadable string gives an empty object, so the
	 * status is NOT_GATHERED and every number is 0.
	 */
	private InstallReferrer(@NonNull final Parcel in)
	{
		this(JsonUtils.toJsonObjectOrEmpty(in.readString()), InstallReferrerStatus.NOT_GATHERED);
	}

	/**
	 * @return The status of the gathering.
	 */
	@NonNull
	@Contract(pure = true)
	public InstallReferrerStatus getStatus()
	{
		return status;
	}

	/**
	 * @return True when the gathering succeeded with a referrer.
	 */
	@Contract(pure = true)
	public boolean isValid()
	{
		// An OK status alone is not enough: the referrer must also be present.
		return status == InstallReferrerStatus.OK && referrer != null;
	}

	/**
	 * @return False when the app store's referrer service is missing or does not support it.
	 */
	@Contract(pure = true)
	public boolean isSupported()
	{
		// Every other status, failures included, counts as supported.
		return status != InstallReferrerStatus.FEATURE_NOT_SUPPORTED && status != InstallReferrerStatus.MISSING_DEPENDENCY;
	}

	@NonNull
	@Override
	public String toString()
	{
		final JSONObject json = new JSONObject();
		// The status is written with toString so that fromString reads it back. A null referrer is
		// skipped and reads back as null.
		JsonUtils.putJsonValue("status", status.toString(), json, false);
		JsonUtils.putJsonValue("referrer", referrer, json, false);
		JsonUtils.putJsonValue("install_begin_time", installBeginTime, json, false);
		JsonUtils.putJsonValue("referrer_click_time", referrerClickTime, json, false);
		JsonUtils.putJsonValue("attempt_count", attemptCount, json, false);
		JsonUtils.putJsonValue("duration", duration, json, false);
		return JsonUtils.objectToString(json);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull final Parcel dest, final int flags)
	{
		// The whole object travels as its JSON string and is rebuilt by the JSON constructor, so
		// toString must write every field.
		dest.writeString(toString());
	}

	public static final Creator<InstallReferrer> CREATOR = new Creator<InstallReferrer>()
	{
		@Override
		public InstallReferrer createFromParcel(final Parcel in)
		{
			return new InstallReferrer(in);
		}

		@Override
		public InstallReferrer[] newArray(final int size)
		{
			return new InstallReferrer[size];
		}
	};
}
