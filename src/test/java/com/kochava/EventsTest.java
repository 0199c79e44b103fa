/*
 * Checks that events built in each supported way reach the test server as "event" payloads, in the
 * order they were sent, with the name, data, receipt and URI in the fields asserted. The second
 * test needs no server: it turns an event into JSON locally. It checks that a receipt with a blank
 * order id is left out and that event data which is not JSON is kept as a plain string.
 */
package com.kochava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.kochava.events.Event;
import com.kochava.events.EventType;
import com.kochava.events.Events;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends SdkTestBase
{
	@Test
	public void eventsOfEveryFormReachTheServerInOrder() throws Exception
	{
		// configure waits for the install to arrive, so every event below is received after it.
		configure();
		Events.getInstance().sendEvent("Opened");
		Events.getInstance().sendEvent("Scored", "{\"points\":12}");
		Events.getInstance().sendEvent(Event.buildPurchase("Sword", 2.5, "USD").addCustom("color", "red").setGooglePlayReceipt("order-1", "signed"));
		Events.getInstance().sendEvent(Event.buildDeepLink(Uri.parse("app://open?x=1")));
		Events.getInstance().sendEvent(Event.buildWithType(EventType.PURCHASE));

		// Only payloads whose action is "event" are counted, in the order the server received
		// them, so indexes 0 to 4 match the order of the sends above.
		final List<JSONObject> events = awaitActions("event", 5);
		assertEquals("Opened", events.get(0).getJSONObject("data").getString("event_name"));
		assertEquals(12, events.get(1).getJSONObject("data").getJSONObject("event_data").getInt("points"));
		final JSONObject purchase = events.get(2).getJSONObject("data");
		assertEquals("purchase", purchase.getString("event_name"));
		// The whole object is compared as a string, so the key order is checked too: name, price
		// and currency, then the custom key.
		assertEquals("{\"name\":\"Sword\",\"price\":2.5,\"currency\":\"USD\",\"color\":\"red\"}", purchase.getJSONObject("event_data").toString());
		assertEquals("signed", purchase.getJSONObject("receipt").getString("dataSignature"));
		final JSONObject deepLink = events.get(3).getJSONObject("data");
		assertEquals("deep_link", deepLink.getString("event_name"));
		assertEquals("app://open?x=1", deepLink.getJSONObject("event_data").getString("uri"));
		// A purchase built from its type alone still carries the event name "purchase".
		assertEquals("purchase", events.get(4).getJSONObject("data").getString("event_name"));
	}

	@Test
	public void invalidReceiptIsLeftOutAndPlainTextDataIsSentAsText() throws Exception
	{
		final JSONObject event = new JSONObject(Event.buildWithName("Bought").setGooglePlayReceipt(" ", "signed").setEventData("not json").toString());
		assertFalse(event.has("receipt"));
		assertEquals("not json", event.getString("event_data"));
	}
}
