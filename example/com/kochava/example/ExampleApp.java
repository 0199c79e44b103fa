package com.kochava.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.kochava.Kochava;
import com.kochava.events.Event;
import com.kochava.events.Events;
import com.kochava.stubs.TrackingServer;
import com.kochava.tracker.Tracker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Uses the SDK as an app does, against the tracking-server stand-in: initialize, configure,
 * come to the foreground, send an event, ask for the attribution, and print what happened.
 * Run it with {@code mvn test -Pexample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp
{
	/**
	 * Needs the Robolectric runner: the SDK's main-thread work runs only when waitUntil idles the
	 * main looper.
	 */
	@Test
	public void run() throws Exception
	{
		// The stand-in for the tracking servers, and the SDK pointed at it ("koov" URL overrides).
		final TrackingServer server = TrackingServer.start();
		final Application app = RuntimeEnvironment.getApplication();
		final SharedPreferences.Editor overrides = app.getSharedPreferences("koov", 0).edit();
		overrides.putString("url_init", server.url("/track/kvinit"));
		// These five kinds share one path, and the payload's "action" field tells them apart, as
		// the printout below shows.
		for (final String key : new String[]{"install", "update", "event", "identity_link", "crash"}) {
			overrides.putString("url_" + key, server.url("/track/json"));
		}
		overrides.putString("url_get_attribution", server.url("/track/kvquery"));
		overrides.putString("url_push_token_add", server.url("/token/add"));
		overrides.putString("url_push_token_remove", server.url("/token/remove"));
		// commit writes synchronously, so the overrides are stored before the SDK is initialized
		// below.
		overrides.commit();

		// What the app does: initialize the SDK and configure the tracker with its app GUID.
		Kochava.getInstance().initialize(app);
		Tracker.getInstance().configureWithAppGuid("koexample-app-guid");
		waitUntil(() -> server.awaitAction("install", 0) != null);

		// The user opens the app (a session starts) and completes a level.
		Robolectric.buildActivity(Activity.class).setup();
		Events.getInstance().sendEvent(Event.buildWithName("Level Complete").addCustom("level", "1-1"));
		waitUntil(() -> server.awaitAction("event", 0) != null);

		// Ask for the attribution; the listener is called on the main thread.
		final AtomicReference<String> attribution = new AtomicReference<>();
		// The listener runs on the main thread, so it is called only while waitUntil idles the
		// main looper. The AtomicReference carries the result out of the lambda.
		Tracker.getInstance().getAttribution((result, timestamp) -> attribution.set(result));
		waitUntil(() -> attribution.get() != null);

		System.out.println("Device id: " + Kochava.getInstance().getDeviceId());
		System.out.println("The tracking server received:");
		for (final JSONObject body : server.received()) {
			// toString(2) indents by two, and the replace pushes each continuation line under its
			// label.
			System.out.println("  " + body.optString("action") + ": " + body.toString(2).replace("\n", "\n    "));
		}
		System.out.println("Attribution: " + attribution.get());
		server.stop();
	}

	/** Runs the main looper and moves the clock on, so the SDK's work runs, until the condition holds. */
	private static void waitUntil(final Check check) throws Exception
	{
		// The deadline is on the wall clock, not on the looper clock that idleFor moves.
		final long end = System.currentTimeMillis() + 10000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out");
			}
			// Each round moves the looper clock 100 ms, so delayed posts come due. About 500
			// rounds fit in 10 s, which is roughly 50 s of looper time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Gives the SDK's own threads real time to run, such as the worker and the HTTP calls.
			Thread.sleep(20);
		}
	}

	/**
	 * Unlike BooleanSupplier, this lets a check throw.
	 */
	private interface Check
	{
		boolean holds() throws Exception;
	}
}
