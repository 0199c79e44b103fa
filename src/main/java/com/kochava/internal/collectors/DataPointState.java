/*
 * Keeps the referrer values and the override JSON that the collectors share, and lets other
 * threads wait on each referrer. Each setter stores its value and, when the value is non-null,
 * releases the matching latch. The state round-trips through two forms: the JSON string built by
 * toString and read back by the String constructor, and a Parcel written and read in the same
 * field order.
 */
package com.kochava.internal.collectors;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.kochava.datapoints.InstallReferrer;
import com.kochava.datapoints.InstallReferrerStatus;
import com.kochava.internal.JsonUtils;

import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess"})
public final class DataPointState implements Parcelable
{
	// Owned by this object for its whole life, because the constructors only fill it by merging
	// into it.
	@NotNull private final JSONObject overrideJson;

	// Each latch starts at one and opens on the first non-null set; later sets keep it open, even
	// null ones. It is transient and is not parcelled, so a copy rebuilt from a Parcel reopens
	// only if its value is non-null.
	@NonNull
	public final transient CountDownLatch legacyReferrerLatch = new CountDownLatch(1);
	@NonNull
	public final transient CountDownLatch installReferrerLatch = new CountDownLatch(1);

	@Nullable
	private String legacyReferrer = null;
	@Nullable
	private InstallReferrer installReferrer = null;

	public static final Creator<DataPointState> CREATOR = new Creator<DataPointState>() {
		@Override
		public DataPointState createFromParcel(final Parcel in) {
			return new DataPointState(in);
		}

		@Override
		public DataPointState[] newArray(final int size) {
			return new DataPointState[size];
		}
	};

	public DataPointState() {
		overrideJson = new JSONObject();
	}

	// A null string gives empty state with both latches closed; each key missing from the stored
	// JSON leaves its field unset.
	public DataPointState(@Nullable final String storageJson) {
		overrideJson = new JSONObject();
		if (storageJson != null) {
			final JSONObject json = JsonUtils.toJsonObjectOrEmpty(storageJson);
			setLegacyReferrer(JsonUtils.asString(json.opt("legacyInstallReferrer")));
			final JSONObject installReferrerJson = JsonUtils.toJsonObject(json.opt("installReferrer"));
			if (installReferrerJson != null) {
				setInstallReferrer(new InstallReferrer(installReferrerJson, InstallReferrerStatus.NOT_GATHERED));
			}
			JsonUtils.mergeJson(overrideJson, JsonUtils.toJsonObjectOrEmpty(json.opt("override")));
		}
	}

	// Reads in the exact order that writeToParcel writes, so a change to one must be matched in
	// the other.
	protected DataPointState(@NonNull final Parcel in) {
		overrideJson = new JSONObject();
		setLegacyReferrer(in.readString());
		setInstallReferrer(in.readParcelable(InstallReferrer.class.getClassLoader()));
		JsonUtils.mergeJson(overrideJson, JsonUtils.toJsonObjectOrEmpty(in.readString()));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	@NonNull
	public String toString() {
		final JSONObject json = new JSONObject();
		JsonUtils.putJsonValue("legacyInstallReferrer", legacyReferrer, json, false);
		JsonUtils.putJsonValue("installReferrer", installReferrer != null ? installReferrer.toString() : null, json
			, false
		);
		JsonUtils.putJsonValue("override", overrideJson, json, false);
		return JsonUtils.objectToString(json);
	}

	@Nullable
	public String getLegacyReferrer()
	{
		return legacyReferrer;
	}

	@Nullable
	public InstallReferrer getInstallReferrer()
	{
		return installReferrer;
	}

	// Returns the live object rather than a copy, so any change a caller makes to it changes this
	// state.
	@NotNull
	public JSONObject getOverrideJson()
	{
		return overrideJson;
	}

	public void setLegacyReferrer(@Nullable final String legacyReferrer)
	{
		this.legacyReferrer = legacyReferrer;
		if (this.legacyReferrer != null) {
			legacyReferrerLatch.countDown();
		}
	}

	public void setInstallReferrer(@Nullable final InstallReferrer installReferrer)
	{
		this.installReferrer = installReferrer;
		if (this.installReferrer != null) {
			installReferrerLatch.countDown();
		}
	}

	public void mergeOverride(@NonNull final JSONObject changes)
	{
		JsonUtils.mergeJson(overrideJson, changes);
	}

	@Override
	public void writeToParcel(@NonNull final Parcel dest, final int flags) {
		dest.writeString(legacyReferrer);
		dest.writeParcelable(installReferrer, flags);
		dest.writeString(JsonUtils.objectToString(overrideJson));
	}
}
