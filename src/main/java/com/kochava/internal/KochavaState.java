/*
 * The state is kept as five fields and crosses process and parcel boundaries as a JSON string.
 * toString writes that string, and the String constructor reads it back. The String constructor
 * first runs the no-argument constructor, so any field missing from the JSON falls back to a
 * default: a new random device id, first launch true, not active, and no extension. The version is
 * not part of the JSON. It is loaded once per class load from a resource and is shared by all
 * instances.
 */
package com.kochava.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.jetbrains.annotations.Contract;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

/**
 * The SDK's own state: the device id, the launch and active flags, the extension and the version.
 * toString gives the JSON that the String constructor reads back.
 */
public final class KochavaState implements Parcelable
{
	@NonNull
	private static final String VERSION = readVersion();

	@NonNull
	private String deviceId;

	private boolean firstLaunch = true;

	private boolean active = false;

	@Nullable
	private String extensionName = null;

	@Nullable
	private String extensionVersion = null;

	/**
	 * A new state with a new random device id.
	 */
	public KochavaState()
	{
		// A UUID string has 36 characters including 4 hyphens. Removing the hyphens leaves a
		// 32-character hex id.
		deviceId = UUID.randomUUID().toString().replace("-", "");
	}

	public KochavaState(@NonNull final String json)
	{
		// Running the default constructor first means a JSON without "deviceId" keeps the freshly
		// generated id instead of null.
		this();
		final JSONObject object = JsonUtils.toJsonObjectOrEmpty(json);
		deviceId = JsonUtils.asStringOr(object.opt("deviceId"), deviceId);
		firstLaunch = JsonUtils.toBooleanOr(object.opt("firstLaunch"), true);
		active = JsonUtils.toBooleanOr(object.opt("active"), false);
		extensionName = JsonUtils.asString(object.opt("extensionName"));
		extensionVersion = JsonUtils.asString(object.opt("extensionVersion"));
	}

	@NonNull
	private static String readVersion()
	{
		// The resource is looked up next to this class's package. If it is absent, the stream is
		// null, load throws, and the catch below returns an empty string.
		try (InputStream in = KochavaState.class.getResourceAsStream("version.properties")) {
			final Properties properties = new Properties();
			properties.load(in);
			return properties.getProperty("version", "");
		} catch (final Throwable ignored) {
			return "";
		}
	}

	@NonNull
	@Contract(pure = true)
	public String getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(@NonNull final String deviceId)
	{
		this.deviceId = deviceId;
	}

	@Contract(pure = true)
	public boolean isFirstLaunch()
	{
		return firstLaunch;
	}

	public void setFirstLaunch(final boolean firstLaunch)
	{
		this.firstLaunch = firstLaunch;
	}

	@Contract(pure = true)
	public boolean isActive()
	{
		return active;
	}

	public void setActive(final boolean active)
	{
		this.active = active;
	}

	@Nullable
	@Contract(pure = true)
	public String getExtensionName()
	{
		return extensionName;
	}

	public void setExtensionName(@Nullable final String extensionName)
	{
		this.extensionName = extensionName;
	}

	@Nullable
	@Contract(pure = true)
	public String getExtensionVersion()
	{
		return extensionVersion;
	}

	public void setExtensionVersion(@Nullable final String extensionVersion)
	{
		this.extensionVersion = extensionVersion;
	}

	/**
	 * @return The SDK's version, as the build gives it.
	 */
	@NonNull
	@Contract(pure = true)
	public String getVersion()
	{
		return VERSION;
	}

	/**
	 * @return A line for the log.
	 */
	@NonNull
	public String getDescription()
	{
		// With the extension name "Plugin" and the version "2.1" this gives "Version: <v> (Plugin
		// 2.1), Device Id: …". With no extension name, the extension part is left out even if a
		// version is set.
		return "Version: " + VERSION + (extensionName != null ? " (" + extensionName + " " + extensionVersion + ")" : "")
				+ ", Device Id: " + deviceId + ", First Launch: " + firstLaunch;
	}

	@NonNull
	@Override
	public String toString()
	{
		final JSONObject json = new JSONObject();
		JsonUtils.putJsonValue("deviceId", deviceId, json, false);
		JsonUtils.putJsonValue("firstLaunch", firstLaunch, json, false);
		JsonUtils.putJsonValue("active", active, json, false);
		JsonUtils.putJsonValue("extensionName", extensionName, json, false);
		JsonUtils.putJsonValue("extensionVersion", extensionVersion, json, false);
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
		// Only the JSON from toString is written. CREATOR rebuilds the object through the String
		// constructor, so the two must stay in step when fields are added.
		dest.writeString(toString());
	}

	public static final Creator<KochavaState> CREATOR = new Creator<KochavaState>()
	{
		@Override
		public KochavaState createFromParcel(final Parcel in)
		{
			return new KochavaState(in.readString());
		}

		@Override
		public KochavaState[] newArray(final int size)
		{
			return new KochavaState[size];
		}
	};
}
