/*
 * Tests what Kochava keeps across launches: the device id, the version string, the first-launch
 * flag, the one-time upgrade from older SharedPreferences stores, and a crash stored on one launch
 * and sent on the next. A later launch is simulated by reset, then startServer, then initialize.
 * reset clears the singletons and stops the server but leaves stored preferences, so only what the
 * SDK wrote to storage carries over.
 */
package com.kochava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.kochava.events.Events;
import com.kochava.tracker.Tracker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KochavaTest extends SdkTestBase
{
	@Test
	public void initializeLoadsTheStateAndKeepsTheDeviceIdAcrossLaunches() throws Exception
	{
		// The extension is set before initialize. The init payload then reads "4.1.0 (Bridge
		// 2.0)": the version followed by the extension's name and version in parentheses.
		Kochava.getInstance().setExtension("Bridge", "2.0");
		initialize();
		final String deviceId = Kochava.getInstance().getDeviceId();
		assertEquals(32, deviceId.length());
		assertEquals("4.1.0", Kochava.getInstance().getVersion());
		assertTrue(Kochava.getInstance().isFirstLaunch());
		assertEquals(app.getPackageName(), Kochava.getInstance().getProcessName());
		Tracker.getInstance().configureWithAppGuid("kotest-guid");
		assertEquals("4.1.0 (Bridge 2.0)", awaitAction("init").getString("sdk_version"));

		// Second launch: the same device id is read back, and the launch is no longer the first.
		reset();
		startServer();
		initialize();
		assertEquals(deviceId, Kochava.getInstance().getDeviceId());
		assertFalse(Kochava.getInstance().isFirstLaunch());
	}

	@Test
	public void upgradeCarriesTheDeviceIdAttributionAndSentFlagOverOnce() throws Exception
	{
		// The older store already marks the initial send as done, so the loop below checks that no
		// install is sent. The stored attribution is nested under data.attribution, and
		// getAttribution returns only the inner object.
		app.getSharedPreferences("ko.tr", 0).edit().putBoolean("initial_sent", true)
				.putString("attribution_data", "{\"data\":{\"attribution\":{\"network\":\"legacy\"}}}").commit();
		// The "STR::" prefix is stripped during the upgrade, so "STR::old-device" becomes
		// "old-device".
		app.getSharedPreferences("ko.dt.pt", 0).edit().putString("kochava_device_id", "STR::old-device").commit();
		initialize();
		assertEquals("old-device", Kochava.getInstance().getDeviceId());
		Tracker.getInstance().configureWithAppGuid("kotest-guid");
		assertEquals("legacy", new JSONObject(Tracker.getInstance().getAttribution()).getString("network"));
		Events.getInstance().sendEvent("Upgraded");
		awaitAction("event");
		for (final JSONObject body : server.received()) {
			assertNotEquals("install", body.getString("action"));
		}

		// The upgrade runs once: a later launch does not read the old stores again.
		reset();
		startServer();
		// A different id is written to the old store, but the upgrade has already run, so
		// "old-device" is kept.
		app.getSharedPreferences("ko.dt.pt", 0).edit().putString("kochava_device_id", "STR::other").commit();
		initialize();
		assertEquals("old-device", Kochava.getInstance().getDeviceId());
	}

	@Test
	public void upgradeReadsEachOlderStore() throws Exception
	{
		// The file and key of the old device id, the stored and migrated id, and the file and key
		// of the old attribution, where that store had one.
		final String[][] stores = {
				{"kosp", "kochava_device_id", "STR::id-kosp", "id-kosp", null, null},
				{"initPrefs", "kochava_app_id_generated", "STR::id-v1", "STR::id-v1", "attributionPref", "attributionData"},
				{app.getPackageName(), "kochava_device_id", "id-unity", "id-unity", app.getPackageName(), "attribution"},
				{app.getPackageName() + ".v2.playerprefs", "kochava_device_id", "id-unity2", "id-unity2", app.getPackageName() + ".v2.playerprefs", "attribution"}};
		// Clearing koconfig, kocontroller and the row's own file before each row lets that row's
		// upgrade run, since an upgrade otherwise runs once.
		for (final String[] store : stores) {
			for (final String name : new String[]{"koconfig", "kocontroller", store[0]}) {
				app.getSharedPreferences(name, 0).edit().clear().commit();
			}
			app.getSharedPreferences(store[0], 0).edit().putString(store[1], store[2]).commit();
			if (store[4] != null) {
				app.getSharedPreferences(store[4], 0).edit().putString(store[5], "{\"network\":\"" + store[3] + "\"}").commit();
			}
			initialize();
			// Only the "kosp" row strips the prefix ("STR::id-kosp" becomes "id-kosp"); the
			// initPrefs id keeps "STR::" unchanged.
			assertEquals(store[3], Kochava.getInstance().getDeviceId());
			Tracker.getInstance().configureWithAppGuid("kotest-guid");
			// Rows with no old attribution store expect an empty string, not null.
			assertEquals(store[4] == null ? "" : "{\"network\":\"" + store[3] + "\"}", Tracker.getInstance().getAttribution());
			// The next row is a new launch, so singletons, server and the row's old file are all
			// reset.
			reset();
			startServer();
			app.getSharedPreferences(store[0], 0).edit().clear().commit();
		}
	}

	@Test
	public void crashIsStoredAndSentOnTheNextLaunch() throws Exception
	{
		// Crash reporting is switched on through the init config; await below polls until the
		// default handler is the SDK's CrashHandler.
		server.setInitConfig(new JSONObject("{\"crash_reporting\":true}"));
		configure();
		// Once an event is sent, this launch's crash reporter has run.
		Events.getInstance().sendEvent("Before Crash");
		awaitAction("event");
		final Thread.UncaughtExceptionHandler handler = await(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof com.kochava.internal.crash.CrashHandler ? Thread.getDefaultUncaughtExceptionHandler() : null);
		// The handler is called directly rather than by throwing, so the test thread keeps running
		// after the "crash".
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

		reset();
		startServer();
		server.setInitConfig(new JSONObject("{\"crash_reporting\":true}"));
		initialize();
		Tracker.getInstance().configureWithAppGuid("kotest-guid");
		// On the next launch the crash arrives as an "event" payload: its type is the exception's
		// class name, its message is kept, and its uuid is not empty.
		final JSONObject crash = awaitAction("event").getJSONObject("data");
		assertEquals("java.lang.IllegalStateException", crash.getString("type"));
		assertEquals("boom", crash.getString("message"));
		assertNotEquals("", crash.getString("uuid"));
	}
}
