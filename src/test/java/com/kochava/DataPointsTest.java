/*
 * Robolectric tests for DataPoints as the SDK uses them. They cover overrides merged into the
 * install payload, email override validation, the legacy referral broadcast and the fetched
 * install referrer. They also cover deep link delivery with its first-launch wait and the static
 * device getters. Install data is read by configuring the Tracker and awaiting the install
 * action's data.
 */
package com.kochava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.kochava.datapoints.DataPoints;
import com.kochava.datapoints.DeepLinkListener;
import com.kochava.datapoints.InstallReferrer;
import com.kochava.datapoints.InstallReferrerStatus;
import com.kochava.internal.logging.Logger2;
import com.kochava.tracker.Tracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DataPointsTest extends SdkTestBase
{
	/**
	 * Each callback appends the URI, then its parameter map, so the list's text shows both in call
	 * order.
	 */
	private final List<Object> deepLinks = new ArrayList<>();

	private final DeepLinkListener listener = (uri, params) -> {
		deepLinks.add(uri);
		deepLinks.add(params);
	};

	@After
	public void clearTestReferrer()
	{
		// The test referrer is static, so it is cleared to keep later tests on the
		// unsupported-referrer path.
		InstallReferrerClient.setTestReferrer(null);
	}

	private JSONObject installData() throws Exception
	{
		Tracker.getInstance().configureWithAppGuid("kotest-guid");
		return awaitAction("install").getJSONObject("data");
	}

	private void sendReferrerBroadcast(final String referrer)
	{
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer));
		idle();
	}

	@Test
	public void overridesSetBeforeConfigureAreMergedIntoTheInstallData() throws Exception
	{
		initialize();
		final DataPoints dataPoints = DataPoints.getInstance();
		dataPoints.addOverride("custom", "one");
		dataPoints.addOverride(new JSONObject("{\"device\":\"My-Device\",\"b\":2}"));
		// Removing b leaves custom and device as overrides. device replaces the gathered device
		// name.
		dataPoints.removeOverride("b");
		dataPoints.setEmailOverride(Arrays.asList("a@x.com", "b@y.com"));
		final Location location = new Location("gps");
		location.setLatitude(40.5);
		location.setLongitude(-70.25);
		dataPoints.setLocationOverride(location);

		final JSONObject data = installData();
		assertEquals("one", data.getString("custom"));
		assertEquals("My-Device", data.getString("device"));
		assertFalse(data.has("b"));
		// The email list is sent under ids as one bracketed, comma-joined string, with no spaces
		// or quotes.
		assertEquals("[a@x.com,b@y.com]", data.getJSONObject("ids").getString("email"));
		final JSONObject sentLocation = data.getJSONObject("location");
		assertEquals(40.5, sentLocation.getDouble("latitude"), 0);
		assertEquals(-70.25, sentLocation.getDouble("longitude"), 0);
		assertEquals("hostoverride", sentLocation.getString("mode"));
	}

	@Test
	public void emptyEmailListIsIgnoredWithAWarning() throws Exception
	{
		initialize();
		DataPoints.getInstance().setEmailOverride(Collections.singletonList("a@x.com"));
		// The empty list is rejected and logged, so the earlier single address stays in effect.
		DataPoints.getInstance().setEmailOverride(Collections.<String>emptyList());

		assertTrue(Logger2.getInstance().getHistory().stream().anyMatch(entry -> entry.endsWith("DataPoints.setEmailOverride: Invalid Empty Array")));
		assertEquals("[a@x.com]", installData().getJSONObject("ids").getString("email"));
	}

	@Test
	public void referralBroadcastOnFirstLaunchSetsTheLegacyReferrerOnce()
	{
		initialize();
		sendReferrerBroadcast("utm_source=news");
		assertEquals("utm_source=news", DataPoints.getInstance().getLegacyInstallReferrer());

		// The second broadcast does not replace the referrer stored from the first.
		sendReferrerBroadcast("utm_source=later");
		assertEquals("utm_source=news", DataPoints.getInstance().getLegacyInstallReferrer());
	}

	@Test
	public void fetchedInstallReferrerIsReadBackAndSentWithTheInstall() throws Exception
	{
		// Set before initialize, which starts the fetch. The click and begin times come back as
		// referrer_click_time and install_begin_time.
		InstallReferrerClient.setTestReferrer(new ReferrerDetails("utm_source=store&utm_campaign=c", 1L, 2L));
		initialize();
		final InstallReferrer referrer = DataPoints.getInstance().getInstallReferrer();
		assertTrue(referrer.isValid());
		assertEquals("utm_source=store&utm_campaign=c", referrer.referrer);

		final JSONObject sent = installData().getJSONObject("install_referrer");
		assertEquals("ok", sent.getString("status"));
		assertEquals("utm_source=store&utm_campaign=c", sent.getString("referrer"));
		assertEquals(1, sent.getLong("referrer_click_time"));
		assertEquals(2, sent.getLong("install_begin_time"));
	}

	@Test
	public void withoutAnAppStoreTheReferrerIsUnsupportedAndNotValid()
	{
		initialize();
		final InstallReferrer referrer = DataPoints.getInstance().getInstallReferrer();
		assertEquals(InstallReferrerStatus.FEATURE_NOT_SUPPORTED, referrer.getStatus());
		assertFalse(referrer.isValid());
	}

	@Test
	public void deepLinkListenerGetsTheIntentUriAndItsParametersAtOnce()
	{
		initialize();
		final Uri uri = Uri.parse("myapp://open?campaign=spring&id=7");
		final Activity activity = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, uri)).create().get();
		DataPoints.getInstance().setDeepLinkListener(activity, 5000, listener);
		// The parameters are the query split into a map. The callback runs before
		// setDeepLinkListener returns, with no idling.
		assertEquals("[myapp://open?campaign=spring&id=7, {campaign=spring, id=7}]", deepLinks.toString());
	}

	@Test
	public void firstLaunchWithoutUriWaitsForTheReferrerParameters()
	{
		InstallReferrerClient.setTestReferrer(new ReferrerDetails("utm_source=store&utm_campaign=c", 1L, 2L));
		// The activity has no deep link URI, so on a first launch the listener waits for the
		// referrer.
		final Activity activity = foreground().get();
		// Not idled after initialize, so the referrer fetch it starts has not run yet.
		Kochava.getInstance().initialize(app);
		DataPoints.getInstance().setDeepLinkListener(activity, 5000, listener);
		assertTrue(deepLinks.isEmpty());

		idle();
		// Once idled, the URI is null and the parameters come from the referrer's query string.
		assertEquals("[null, {utm_source=store, utm_campaign=c}]", deepLinks.toString());
	}

	@Test
	public void firstLaunchWithoutReferrerTimesOutWithinTheClampedWait()
	{
		initialize();
		final Activity activity = foreground().get();
		// Each pair is a requested wait and the wait used: 50 ms rises to 100 and 20000 ms falls
		// to 10000. The listener then fires exactly at that time with a null URI and empty
		// parameters.
		for (final long[] wait : new long[][]{{50, 100}, {20000, 10000}}) {
			deepLinks.clear();
			DataPoints.getInstance().setDeepLinkListener(activity, wait[0], listener);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait[1] - 1));
			assertTrue(deepLinks.isEmpty());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			assertEquals("[null, {}]", deepLinks.toString());
		}
	}

	@Test
	public void staticGettersReadTheDevice()
	{
		final Locale locale = Locale.getDefault();
		final TimeZone timeZone = TimeZone.getDefault();
		// Locale and time zone are process-wide defaults, so finally restores them even when an
		// assertion fails.
		try {
			Locale.setDefault(Locale.CANADA_FRENCH);
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			assertEquals("fr-CA", DataPoints.getLocale());
			assertEquals("Asia/Tokyo", DataPoints.getTimezone());
		}
		finally {
			Locale.setDefault(locale);
			TimeZone.setDefault(timeZone);
		}
		assertEquals(app.getPackageName(), DataPoints.getPackageName(app));
		// These expected values are those of Robolectric's simulated device.
		assertEquals("Android 15", DataPoints.getOsVersion());
		assertEquals("robolectric-robolectric", DataPoints.getDevice());
		assertEquals(160, DataPoints.getScreenDpi(app));
		assertEquals(Runtime.getRuntime().availableProcessors(), DataPoints.getDeviceCores());
		assertEquals("portrait", DataPoints.getDeviceOrientation(app));
		// Without Google Play services this getter throws; gather catches it and skips the key.
		assertThrows(GooglePlayServicesNotAvailableException.class, () -> DataPoints.getAndroidAdvertisingId(app));
	}
}
