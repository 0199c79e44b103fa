package com.kochava;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.kochava.datapoints.DataPoints;
import com.kochava.events.Events;
import com.kochava.internal.EventSender;
import com.kochava.logger.Logger;
import com.kochava.scene.Scene;
import com.kochava.stubs.TrackingServer;
import com.kochava.tracker.Tracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the tracking-server stand-in, points the SDK at it through its "koov" URL overrides, and
 * resets the SDK's singletons after each test through their private unConfigure methods.
 */
public abstract class SdkTestBase
{
	protected TrackingServer server;

	protected Application app;

	@Before
	public void startServer() throws Exception
	{
		server = TrackingServer.start();
		app = RuntimeEnvironment.getApplication();
		final SharedPreferences.Editor editor = app.getSharedPreferences("koov", 0).edit();
		// Every action the tests wait for needs its url_ key written here before the SDK
		// initializes.
		for (final String key : new String[]{"init", "install", "update", "event", "get_attribution", "identity_link", "push_token_add", "push_token_remove", "crash"}) {
			editor.putString("url_" + key, server.url(path(key)));
		}
		editor.commit();
	}

	private static String path(final String key)
	{
		switch (key) {
			case "init": return "/track/kvinit";
			case "get_attribution": return "/track/kvquery";
			case "push_token_add": return "/token/add";
			case "push_token_remove": return "/token/remove";
			// install, update, event, identity_link and crash share one path. Tests tell them
			// apart by the "action" field.
			default: return "/track/json";
		}
	}

	@After
	public void reset() throws Exception
	{
		shutDown();
		server.stop();
	}

	/**
	 * Resets the SDK's singletons as a new launch of the app finds them; stored data stays.
	 */
	protected void shutDown() throws Exception
	{
		// The feature singletons go first, then the sender stops, and Kochava is reset last.
		for (final Class<?> type : new Class<?>[]{Tracker.class, Events.class, Scene.class, DataPoints.class, Logger.class}) {
			unConfigure(type);
		}
		EventSender.stop(app);
		unConfigure(Kochava.class);
	}

	protected static void unConfigure(final Class<?> type) throws Exception
	{
		// getDeclaredMethod finds the private method. invoke(null) only works because it is
		// static.
		final Method method = type.getDeclaredMethod("unConfigure");
		method.setAccessible(true);
		method.invoke(null);
	}

	/**
	 * Initializes the SDK and lets the install referrer fetch finish on the main thread.
	 */
	protected void initialize()
	{
		Kochava.getInstance().initialize(app);
		idle();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static ActivityController<Activity> foreground()
	{
		return Robolectric.buildActivity(Activity.class).setup();
	}

	/**
	 * Runs the main looper and moves the clock on, so delayed work on the SDK's threads runs too,
	 * until the condition holds, or fails after ten seconds.
	 */
	protected static <T> T await(final Callable<T> condition) throws Exception
	{
		// The deadline is wall-clock time. Each pass moves the looper clock 100 ms so delayed
		// posts run, and the 20 ms sleep lets background threads progress.
		final long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			final T value = condition.call();
			// Boolean.FALSE counts as "not yet", so a condition may simply return a boolean.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("Timed out");
	}

	/**
	 * Waits for the stand-in to receive a payload of the action, running the main looper meanwhile.
	 */
	protected JSONObject awaitAction(final String action) throws Exception
	{
		return awaitActions(action, 1).get(0);
	}

	/**
	 * Waits for the stand-in to receive n payloads of the action and returns them in order.
	 */
	protected List<JSONObject> awaitActions(final String action, final int n) throws Exception
	{
		return await(() -> {
			final List<JSONObject> bodies = new ArrayList<>();
			for (final JSONObject body : server.received()) {
				// optString gives "" when "action" is missing, so such bodies are skipped rather
				// than throwing.
				if (action.equals(body.optString("action"))) {
					bodies.add(body);
				}
			}
			// At least n, not exactly n: all matching payloads are returned in arrival order.
			return bodies.size() >= n ? bodies : null;
		});
	}

	/**
	 * Initializes, configures with an app guid and waits for the install to be sent.
	 */
	protected JSONObject configure() throws Exception
	{
		initialize();
		Tracker.getInstance().configureWithAppGuid("kotest-guid");
		return awaitAction("install");
	}
}
