/*
 * Robolectric tests for ActionType. They cover how stored payload JSON maps back to an action, and
 * how URL overrides read from the koov preferences replace the default URLs. The After hook clears
 * those preferences and reloads, so overrides set by one test do not reach the next.
 */
package com.kochava;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.kochava.internal.controller.ActionType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionTypeTest
{
	@After
	public void clearOverrides()
	{
		final Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("koov", 0).edit().clear().commit();
		ActionType.loadUrlOverrides(app);
	}

	@Test
	public void storedPayloadsMapBackToTheirActions() throws Exception
	{
		assertEquals(ActionType.INSTALL, ActionType.fromJson(new JSONObject("{\"action\":\"initial\"}")));
		// A state of Pause, capitalised unlike what EventTask writes, still maps to a pause. A
		// session without data counts as a resume, and an unknown action falls back to EVENT.
		assertEquals(ActionType.SESSION_PAUSE, ActionType.fromJson(new JSONObject("{\"action\":\"session\",\"data\":{\"state\":\"Pause\"}}")));
		assertEquals(ActionType.SESSION_RESUME, ActionType.fromJson(new JSONObject("{\"action\":\"session\"}")));
		assertEquals(ActionType.EVENT, ActionType.fromJson(new JSONObject("{\"action\":\"unknown\"}")));
		assertEquals(ActionType.CRASH, ActionType.fromJson(new JSONObject("{\"action\":\"crash\"}")));
	}

	@Test
	public void urlOverridesReplaceTheDefaultsAndClearWhenRemoved()
	{
		final Application app = RuntimeEnvironment.getApplication();
		final String defaultUrl = ActionType.INIT.getUrl();
		// One url_event override covers every event-like action, here both session pause and
		// deeplink.
		app.getSharedPreferences("koov", 0).edit().putString("url_init", "http://127.0.0.1:1/init").putString("url_event", "http://127.0.0.1:1/event").commit();
		ActionType.loadUrlOverrides(app);
		assertEquals("http://127.0.0.1:1/init", ActionType.INIT.getUrl());
		assertEquals("http://127.0.0.1:1/event", ActionType.SESSION_PAUSE.getUrl());
		assertEquals("http://127.0.0.1:1/event", ActionType.DEEPLINK.getUrl());

		// Removing the key and reloading brings back the default, so loading replaces the
		// overrides rather than only adding to them.
		app.getSharedPreferences("koov", 0).edit().remove("url_init").commit();
		ActionType.loadUrlOverrides(app);
		assertEquals(defaultUrl, ActionType.INIT.getUrl());
	}
}
