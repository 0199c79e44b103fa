package com.kochava.internal.logging;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import com.kochava.internal.JsonUtils;
import com.kochava.logger.LogLevel;
import com.kochava.logger.Module;

import org.jetbrains.annotations.Contract;
import org.json.JSONObject;

/**
 * Internal
 *
 * Log configuration state for log level, console logging, and source tracking.
 */
public class LogConfig implements Parcelable
{
	/**
	 * Each object is keyed by sanitized tag. A missing key means level INFO, console logging true and
	 * source tracking false.
	 */
	@NonNull
	private JSONObject levels = new JSONObject();

	@NonNull
	private JSONObject consoleLogging = new JSONObject();

	@NonNull
	private JSONObject sourceTracking = new JSONObject();

	public LogConfig()
	{
	}

	/**
	 * Falls back to the app module tag when empty and truncates to 23 characters.
	 */
	@Contract(pure = true)
	@NonNull
	public static String sanitizeTag(@Nullable @Size(min = 1) String tag)
	{
		if (tag == null || tag.isEmpty()) {
			tag = Module.APP.toString();
		}

		// Keeps tags within the 23-character limit that older Android versions apply to Log tags.
		// A 30-character tag keeps its first 23 characters.
		return tag.substring(0, Math.min(tag.length(), 23));
	}

	@SuppressWarnings("WeakerAccess")
	protected LogConfig(@NonNull final Parcel in)
	{
		// Must read in the same order writeToParcel writes: levels, consoleLogging, sourceTracking. A
		// string that cannot be read as an object leaves that map empty, which means defaults.
		levels = JsonUtils.toJsonObjectOrEmpty(in.readString());
		consoleLogging = JsonUtils.toJsonObjectOrEmpty(in.readString());
		sourceTracking = JsonUtils.toJsonObjectOrEmpty(in.readString());
	}

	public final void setLevel(@NonNull @Size(min = 1) final String tag, @NonNull final LogLevel value)
	{
		// Stored as the enum ordinal, so reordering LogLevel changes the meaning of stored and
		// parceled levels.
		JsonUtils.putJsonValue(tag, value.ordinal(), levels, false);
	}

	public final void setConsoleLogging(@NonNull @Size(min = 1) final String tag, final boolean value)
	{
		JsonUtils.putJsonValue(tag, value, consoleLogging, false);
	}

	/**
	 * A tag with no stored level reports INFO.
	 */
	@Contract(pure = true)
	@NonNull
	public final LogLevel getLevel(@NonNull @Size(min = 1) final String tag)
	{
		//noinspection NullableProblems
		return LogLevel.fromInt(JsonUtils.toIntOr(levels.opt(tag), LogLevel.INFO.ordinal()), LogLevel.INFO);
	}

	public final void setSourceTracking(@NonNull @Size(min = 1) final String tag, final boolean value)
	{
		JsonUtils.putJsonValue(tag, value, sourceTracking, false);
	}

	@Contract(pure = true)
	public final boolean isConsoleLogging(@NonNull @Size(min = 1) final String tag)
	{
		return JsonUtils.toBooleanOr(consoleLogging.opt(tag), true);
	}

	@Contract(pure = true)
	@SuppressWarnings("unused")
	public final boolean isSourceTracking(@NonNull @Size(min = 1) final String tag)
	{
		return JsonUtils.toBooleanOr(sourceTracking.opt(tag), false);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull final Parcel dest, final int flags)
	{
		dest.writeString(JsonUtils.objectToString(levels));
		dest.writeString(JsonUtils.objectToString(consoleLogging));
		dest.writeString(JsonUtils.objectToString(sourceTracking));
	}

	public static final Creator<LogConfig> CREATOR = new Parcelable.Creator<LogConfig>()
	{
		// Helpers that the Creator methods below delegate to.
		public LogConfig parseParcel(final android.os.Parcel in)
		{
			return new LogConfig(in);
		}

		public LogConfig[] allocateArray(final int size)
		{
			return new LogConfig[size];
		}

		@Override
		public LogConfig createFromParcel(final android.os.Parcel in)
		{
			return parseParcel(in);
		}

		@Override
		public LogConfig[] newArray(final int size)
		{
			return allocateArray(size);
		}
	};
}
