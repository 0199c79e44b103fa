/*
 * Tests Tracker against the test server, which records every payload it receives together with its
 * action field. The tests cover the order of actions after configure, relaunches that send no
 * update, the identifier rules, attribution delivery, identity link, push tokens held until init
 * allows push, app limit ad tracking, sleep, retry after a failed send, and scenes attached to
 * payloads.
 */
package com.kochava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.kochava.events.Events;
import com.kochava.scene.Scene;
import com.kochava.tracker.IdentityLink;
import com.kochava.tracker.Tracker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest extends SdkTestBase
{
	@Test
	public void configureSendsInitInstallThenSessionsAndEvents() throws Exception
	{
		initialize();
		Tracker.getInstance().configureWithAppGuid("kotest-guid");
		assertTrue(Tracker.getInstance().isConfigured());
		final JSONObject install = awaitAction("install").getJSONObject("data");
		assertEquals(app.getPackageName(), install.getString("package"));
		// Starting an Activity sends a session with state "resume", and stopping it sends one with
		// state "pause".
		final ActivityController<?> activity = foreground();
		awaitAction("session");
		Events.getInstance().sendEvent("Level Complete");
		awaitAction("event");
		activity.stop();
		final List<JSONObject> sessions = awaitActions("session", 2);

		final List<String> actions = new ArrayList<>();
		for (final JSONObject body : server.received()) {
			actions.add(body.getString("action"));
			// Every payload carries the app guid and the current device id.
			assertEquals("kotest-guid", body.getString("kochava_app_id"));
			assertEquals(Kochava.getInstance().getDeviceId(), body.getString("kochava_device_id"));
		}
		assertEquals("[init, install, session, event, session]", actions.toString());
		assertEquals("resume", sessions.get(0).getJSONObject("data").getString("state"));
		assertEquals("pause", sessions.get(1).getJSONObject("data").getString("state"));
		assertTrue(Kochava.getInstance().isFirstLaunch());
	}

	@Test
	public void laterLaunchesWithNothingChangedSendNoUpdate() throws Exception
	{
		configure();
		// Wait until the initial send is recorded in kocontroller before relaunching, so the
		// relaunch finds the install already done.
		await(() -> app.getSharedPreferences("kocontroller", 0).contains("initial_ever_sent"));
		// shutDown keeps the server running, so init payloads build up: the second launch waits
		// for 2 of them, the third for 3.
		for (int launch = 2; launch <= 3; launch++) {
			shutDown();
			initialize();
			Tracker.getInstance().configureWithAppGuid("kotest-guid");
			awaitActions("init", launch);
		}
		Events.getInstance().sendEvent("Relaunched");
		awaitAction("event");
		final List<String> actions = new ArrayList<>();
		for (final JSONObject body : server.received()) {
			actions.add(body.getString("action"));
		}
		// The relaunches send only init: no update and no second install.
		assertEquals("[init, install, init, init, event]", actions.toString());
	}

	@Test
	public void configureNeedsExactlyOneNonBlankIdentifier() throws Exception
	{
		initialize();
		// A blank guid leaves the tracker unconfigured. A partner name then configures it, and
		// init carries partner_name without kochava_app_id.
		Tracker.getInstance().configureWithAppGuid(" ");
		assertFalse(Tracker.getInstance().isConfigured());
		Tracker.getInstance().configureWithPartnerName("kopartner");
		assertTrue(Tracker.getInstance().isConfigured());
		final JSONObject init = awaitAction("init");
		assertEquals("kopartner", init.getString("partner_name"));
		assertFalse(init.has("kochava_app_id"));
	}

	@Test
	public void attributionReachesTheListenerOnceOnTheMainThread() throws Exception
	{
		configure();
		final List<String> results = new ArrayList<>();
		// The listener asserts it runs on the main thread. await runs the main looper meanwhile,
		// so the callback can be delivered.
		Tracker.getInstance().getAttribution((attribution, timestamp) -> {
			assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
			results.add(attribution);
		});
		final String attribution = await(() -> results.isEmpty() ? null : results.get(0));
		assertEquals("organic", new JSONObject(attribution).getString("network"));
		// Wait until the stored attribution matches the delivered one, then idle again to show the
		// listener fired once and the server was queried once.
		await(() -> attribution.equals(Tracker.getInstance().getAttribution()));
		idle();
		assertEquals(1, results.size());
		assertEquals(1, server.received("/track/kvquery").size());
	}

	@Test
	public void identityLinkIsSent() throws Exception
	{
		configure();
		Tracker.getInstance().setIdentityLink(IdentityLink.build().add("user_id", "u-7"));
		// The identity link goes out with the action "identityLink", and the added key is placed
		// in data.
		assertEquals("u-7", awaitAction("identityLink").getJSONObject("data").getString("user_id"));
	}

	@Test
	public void pushTokenIsHeldUntilTheServerAllowsPush() throws Exception
	{
		configure();
		// The default init config does not allow push, so /token/add stays empty even after a
		// later event has gone through.
		Tracker.getInstance().addPushToken("token-1");
		Events.getInstance().sendEvent("After Token");
		awaitAction("event");
		assertTrue(server.received("/token/add").isEmpty());

		// The next launch's init allows push: the held token is sent then.
		reset();
		startServer();
		// This launch's init allows push, so the token held from the last launch is sent; removing
		// it sends a push_token_remove payload.
		server.setInitConfig(new JSONObject("{\"push\":true}"));
		initialize();
		Tracker.getInstance().configureWithAppGuid("kotest-guid");
		assertEquals("token-1", awaitAction("push_token_add").getJSONObject("data").getString("token"));
		Tracker.getInstance().removePushToken("token-1");
		assertEquals("token-1", awaitAction("push_token_remove").getJSONObject("data").getString("token"));
	}

	@Test
	public void appLimitAdTrackingIsKeptAndSent() throws Exception
	{
		configure();
		assertFalse(Tracker.getInstance().isAppLimitAdTracking());
		// The setting is applied asynchronously, so the test waits for it before sending the event
		// that must carry it.
		Tracker.getInstance().setAppLimitAdTracking(true);
		await(() -> Tracker.getInstance().isAppLimitAdTracking());
		Events.getInstance().sendEvent("Limited");
		assertTrue(awaitAction("event").getBoolean("app_limit_tracking"));
	}

	@Test
	public void sleepHoldsSendsUntilWoken() throws Exception
	{
		configure();
		Tracker.getInstance().setSleep(true);
		await(() -> Tracker.getInstance().isSleep());
		Events.getInstance().sendEvent("While Asleep");
		// Idle for about 400 ms without await. The single /track/json request is the install; the
		// event is held while asleep.
		for (int i = 0; i < 20; i++) {
			idle();
			Thread.sleep(20);
		}
		assertTrue(server.received("/track/json").size() == 1);
		// Waking sends the held event.
		Tracker.getInstance().setSleep(false);
		awaitAction("event");
		assertFalse(Tracker.getInstance().isSleep());
	}

	@Test
	public void failedSendIsRetriedAndNotLost() throws Exception
	{
		configure();
		// The server fails the next request; the event still arrives, and it is counted once.
		server.failNext(1);
		Events.getInstance().sendEvent("Retried");
		assertEquals("Retried", awaitAction("event").getJSONObject("data").getString("event_name"));
		assertEquals(1, awaitActions("event", 1).size());
	}

	@Test
	public void sceneGoesWithLaterPayloadsAndBlankScenesAreDropped() throws Exception
	{
		configure();
		Scene.getInstance().setScene("menu");
		Events.getInstance().sendEvent("First");
		Scene.getInstance().setScene("menu", "settings");
		Events.getInstance().sendEvent("Second");
		// A blank scene is dropped, so "menu.settings" stays. Two parts are joined with a dot.
		Scene.getInstance().setScene(" ");
		Events.getInstance().sendEvent("Third");
		final List<JSONObject> events = awaitActions("event", 3);
		assertEquals("menu", events.get(0).getString("scene"));
		assertEquals("menu.settings", events.get(1).getString("scene"));
		assertEquals("menu.settings", events.get(2).getString("scene"));
		// The install was sent before any scene was set, so it has no scene key.
		assertNull(awaitAction("install").optString("scene", null));
	}
}
