package com.kochava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kochava.events.Events;
import com.kochava.tracker.Tracker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest extends SdkTestBase
{
	@Test
	public void configureSendsInitInstallSessionAndEventInOrder() throws Exception
	{
		initialize();
		Tracker.getInstance().configureWithAppGuid("kotest-guid");
		assertTrue(Tracker.getInstance().isConfigured());
		awaitAction("install");
		foreground();
		awaitAction("session");
		Events.getInstance().sendEvent("Level Complete");
		awaitAction("event");

		final List<String> actions = new ArrayList<>();
		for (final JSONObject body : server.received()) {
			actions.add(body.getString("action"));
			assertEquals("kotest-guid", body.getString("kochava_app_id"));
			assertEquals(Kochava.getInstance().getDeviceId(), body.getString("kochava_device_id"));
		}
		assertEquals("[init, install, session, event]", actions.toString());
		final JSONObject install = awaitAction("install").getJSONObject("data");
		assertEquals(app.getPackageName(), install.getString("package"));
		assertEquals("resume", awaitAction("session").getJSONObject("data").getString("state"));
		assertEquals("Level Complete", awaitAction("event").getJSONObject("data").getString("event_name"));
	}
}
