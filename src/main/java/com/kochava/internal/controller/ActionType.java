/*
 * Maps each tracking action to the endpoint it is sent to and the action name written into its
 * payload. fromJson recovers a constant from a JSON object's "action" field, and it picks a
 * session pause or resume from the nested data.state. loadUrlOverrides replaces endpoints with
 * values saved under the "koov" shared preferences. The overrides sit in mutable fields on the
 * shared enum constants, so loadUrlOverrides must run before getUrl can return them.
 */
package com.kochava.internal.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.kochava.internal.JsonUtils;

import org.jetbrains.annotations.Contract;
import org.json.JSONObject;

public enum ActionType {
	INIT("https://init.tracking.example/track/kvinit", "init"),
	INSTALL("https://control.tracking.example/track/json", "install"),
	SESSION_RESUME("https://control.tracking.example/track/json", "session"),
	SESSION_PAUSE("https://control.tracking.example/track/json", "session"),
	UPDATE("https://control.tracking.example/track/json", "update"),
	GET_ATTRIBUTION("https://control.tracking.example/track/kvquery", "get_attribution"),
	EVENT("https://control.tracking.example/track/json", "event"),
	IDENTITY_LINK("https://control.tracking.example/track/json", "identityLink"),
	DEEPLINK("https://control.tracking.example/track/json", "deeplink"),
	PUSH_TOKEN_ADD("https://token.tracking.example/token/add", "push_token_add"),
	PUSH_TOKEN_REMOVE("https://token.tracking.example/token/remove", "push_token_remove"),
	/**
	 * CRASH reuses the name "event", and the two session constants share "session", so
	 * getActionName does not tell these apart.
	 */
	CRASH("https://control.tracking.example/track/json", "event");

	@NonNull
	public static ActionType fromJson(@NonNull final JSONObject json) {
		// Any action with no matching case, including the empty fallback, reaches the default
		// branch and becomes EVENT.
		String action = JsonUtils.asStringOr(json.opt("action"), "");
		ActionType result;
		switch (action) {
			case "init":
				result = INIT;
				break;
			// "initial" is accepted as another name for install.
			case "initial":
			case "install":
				result = INSTALL;
				break;
			case "session": {
				JSONObject data = JsonUtils.toJsonObject(json.opt("data"));
				// Only a state equal to "pause", ignoring case, gives SESSION_PAUSE; missing data
				// or any other state gives SESSION_RESUME.
				if (data != null && "pause".equalsIgnoreCase(JsonUtils.asStringOr(data.opt("state"), "")))
					result = SESSION_PAUSE;
				else
					result = SESSION_RESUME;
				break;
			}
			case "update":
				result = UPDATE;
				break;
			case "get_attribution":
				result = ActionType.GET_ATTRIBUTION;
				break;
			case "event":
				result = EVENT;
				break;
			case "identityLink":
				result = IDENTITY_LINK;
				break;
			case "deeplink":
				result = DEEPLINK;
				break;
			case "push_token_add":
				result = PUSH_TOKEN_ADD;
				break;
			case "push_token_remove":
				result = PUSH_TOKEN_REMOVE;
				break;
			case "crash":
				result = CRASH;
				break;
			default:
				result = EVENT;
				break;
		}
		return result;
	}

	public static void loadUrlOverrides(@NonNull Context context) {
		SharedPreferences prefs = context.getSharedPreferences("koov", Context.MODE_PRIVATE);
		// Empty edit applied before the overrides are read
		prefs.edit().apply();
		// A missing key stores null, which clears any earlier override so getUrl returns the
		// default again.
		INIT.overrideUrl = prefs.getString("url_init", null);
		PUSH_TOKEN_ADD.overrideUrl = prefs.getString("url_push_token_add", null);
		PUSH_TOKEN_REMOVE.overrideUrl = prefs.getString("url_push_token_remove", null);
		GET_ATTRIBUTION.overrideUrl = prefs.getString("url_get_attribution", null);
		INSTALL.overrideUrl = prefs.getString("url_install", null);
		UPDATE.overrideUrl = prefs.getString("url_update", null);
		IDENTITY_LINK.overrideUrl = prefs.getString("url_identity_link", null);
		EVENT.overrideUrl = prefs.getString("url_event", null);
		// Session resume, session pause and deeplink read the same "url_event" key as EVENT, so
		// one saved value redirects all four.
		SESSION_RESUME.overrideUrl = prefs.getString("url_event", null);
		SESSION_PAUSE.overrideUrl = prefs.getString("url_event", null);
		DEEPLINK.overrideUrl = prefs.getString("url_event", null);
		CRASH.overrideUrl = prefs.getString("url_crash", null);
	}

	@NonNull
	private final String defaultUrl;
	@NonNull
	private final String actionName;
	@Nullable
	private String overrideUrl = null;

	ActionType(@NonNull final String defaultUrl, @NonNull final String actionName) {
		this.defaultUrl = defaultUrl;
		this.actionName = actionName;
	}

	@NonNull
	@Contract(pure = true)
	public final String getUrl() {
		return overrideUrl != null ? overrideUrl : defaultUrl;
	}

	@NonNull
	@Contract(pure = true)
	public final String getActionName() {
		return actionName;
	}
}
