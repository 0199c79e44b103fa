package com.kochava.events;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import com.kochava.internal.JsonUtils;
import com.kochava.logger.Logger;

import java.util.Date;

import org.json.JSONObject;

/**
 * <p>
 * It provides functionality to build objects used to record events or deep links and attach custom
 * metadata.
 * </p>
 */
@Keep
@SuppressWarnings({"UnusedReturnValue", "unused"})
public class Event {
    // Top-level payload that toString serializes. It holds "event_name", "event_data" and, once a
    // Google Play receipt is set, "receipt".
    @NonNull
    private final JSONObject data = new JSONObject();
    // Nested object placed under "event_data" by the constructor. Every setter and addCustom
    // writes here rather than into data.
    @NonNull
    private final JSONObject eventData = new JSONObject();
    @NonNull
    private final Logger logger = Logger.getInstance(com.kochava.logger.Module.KOCHAVA_SDK);
    
    /*
    Note that the Event constructor is private and exposed through the different
    static build factory methods.
     */
    private Event(@NonNull @Size(min = 1) final String eventName) {
        // A null name is stored as an empty string, so "event_name" is always present in the
        // payload.
        JsonUtils.putJsonValue("event_name", (eventName == null) ? "" : eventName,
                data, true);
        // Setters write into the eventData field after this line. They show up in the output only
        // while the object stored under "event_data" is this same one.
        JsonUtils.putJsonValue("event_data", eventData, data, true);
    }
    
    /**
     * <p>
     * This is used to build an Event of type custom.
     * </p>
     *
     * @param name This is the free form name of the event.
     * @return the built event
     */
    @SuppressWarnings("unused")
    @NonNull
    public static Event buildWithName(@NonNull final String name) {
        // The name is not checked here. A null name becomes an empty event name in the
        // constructor.
        return new Event(name);
    }
    
    /**
     * <p>
     * This is used to build an Event of type defined by {@link EventType EventType}.
     * </p>
     *
     * @param type The Kochava defined EventType for the event.
     * @return the built event
     */
    @SuppressWarnings("unused")
    @NonNull
    public static Event buildWithType(@NonNull final EventType type) {
        // The wire name of a typed event is whatever the EventType's toString returns.
        return new Event(type.toString());
    }
    
    /**
     * <p>
     * This is used to build an Event of type DEEP_LINK.
     * </p>
     *
     * @param uri the deep link
     * @return the built event
     */
    @NonNull
    public static Event buildDeepLink(@NonNull final Uri uri) {
        // A deep link event is a DEEP_LINK typed event with "uri" already set in event_data.
        return new Event(EventType.DEEP_LINK.toString()).setUri(uri);
    }
    
    /**
     * <p>
     * This is used to build an Event of type Purchase.
     * </p>
     *
     * @param name     the name of the purchased object.
     * @param price    the total price of the purchase.
     * @param currency the currency code of the purchase.
     * @return the built event
     */
    @NonNull
    public static Event buildPurchase(@Nullable final String name,
                                      @Nullable final Double price,
                                      @Nullable final String currency) {
        // Each null argument is skipped, so its key is left out of event_data instead of being
        // written as null.
        final Event event = new Event(EventType.PURCHASE.toString());
        if (name != null) {
            event.setName(name);
        }
        if (price != null) {
            event.setPrice(price);
        }
        if (currency != null) {
            event.setCurrency(currency);
        }
        return event;
    }
    
    /**
     * <p>
     * This is used to add a custom metadata pairwise dimension to the event.
     * </p>
     *
     * @param fieldName the field name that this data applies to
     * @param value     the value to attach to the event
     * @return the built event
     */
    @SuppressWarnings("unused")
    @CheckResult
    @NonNull
    public final Event addCustom(@NonNull @Size(min = 1) final String fieldName,
                                 final double value) {
        // A later call with the same fieldName, or a named setter using the same key such as
        // "price", writes to that same key in event_data.
        JsonUtils.putJsonValue(fieldName, value, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to add a custom metadata pairwise dimension to the event.
     * </p>
     *
     * @param fieldName the field name that this data applies to
     * @param value     the value to attach to the event
     * @return the built event
     */
    @CheckResult
    @NonNull
    public final Event addCustom(@NonNull @Size(min = 1) final String fieldName,
                                 final long value) {
        JsonUtils.putJsonValue(fieldName, value, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to add a custom metadata pairwise dimension to the event.
     * </p>
     *
     * @param fieldName the field name that this data applies to
     * @param value     the value to attach to the event
     * @return the built event
     */
    @SuppressWarnings("unused")
    @CheckResult
    @NonNull
    public final Event addCustom(@NonNull @Size(min = 1) final String fieldName,
                                 @NonNull final String value) {
        JsonUtils.putJsonValue(fieldName, value, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to add a custom metadata pairwise dimension to the event.
     * </p>
     *
     * @param fieldName the field name that this data applies to
     * @param value     the value to attach to the event
     * @return the built event
     */
    @SuppressWarnings("unused")
    @CheckResult
    @NonNull
    public final Event addCustom(@NonNull @Size(min = 1) final String fieldName,
                                 @NonNull final Date value) {
        JsonUtils.putJsonValue(fieldName, value, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to add a custom metadata pairwise dimension to the event.
     * </p>
     *
     * @param fieldName the field name that this data applies to
     * @param value     the value to attach to the event
     * @return the built event
     */
    @SuppressWarnings("unused")
    @CheckResult
    @NonNull
    public final Event addCustom(@NonNull @Size(min = 1) final String fieldName,
                                 final boolean value) {
        JsonUtils.putJsonValue(fieldName, value, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to add a custom metadata pairwise dimension to the event.
     * </p>
     *
     * @param jsonObject the JSON Object containing the key-value pairs to be used as the custom
     *                   object
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event addCustom(@NonNull @Size(min = 1) final JSONObject jsonObject) {
        // A null or empty object only logs a warning and leaves the event unchanged. The same
        // Event is still returned so chaining continues.
        if (jsonObject == null || jsonObject.length() < 1) {
            logger.warn("Event.addCustom", "Invalid Input");
        } else {
            // The pairs are merged into event_data next to any fields already set there.
            JsonUtils.mergeJson(eventData, jsonObject);
        }
        return this;
    }
    
    /**
     * <p>
     * This is used to indicate the action taken by a user, for example, VIEW | ADD | PURCHASE.
     * </p>
     *
     * @param action the action taken by the user with the data from the event
     * @return the built event
     */
    @SuppressWarnings("unused")
    @CheckResult
    @NonNull
    public final Event setAction(@NonNull final String action) {
        JsonUtils.putJsonValue("action", action, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the ad campaign id.
     * </p>
     *
     * @param adCampaignId the campaign id
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setAdCampaignId(@NonNull final String adCampaignId) {
        JsonUtils.putJsonValue("ad_campaign_id", adCampaignId, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the ad campaign name.
     * </p>
     *
     * @param adCampaignName the campaign name
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setAdCampaignName(@NonNull final String adCampaignName) {
        JsonUtils.putJsonValue("ad_campaign_name", adCampaignName, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the type of device where the ad was shown, for example, iPhone 6,
     * Samsung Galaxy S5, desktop.
     * </p>
     *
     * @param adDeviceType the ad device type
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setAdDeviceType(@NonNull final String adDeviceType) {
        // This is stored under "device_type", not "ad_device_type".
        JsonUtils.putJsonValue("device_type", adDeviceType, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the ad group id.
     * </p>
     *
     * @param adGroupId the ad group id
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setAdGroupId(@NonNull final String adGroupId) {
        JsonUtils.putJsonValue("ad_group_id", adGroupId, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the ad group name.
     * </p>
     *
     * @param adGroupName the ad group name
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setAdGroupName(@NonNull final String adGroupName) {
        JsonUtils.putJsonValue("ad_group_name", adGroupName, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the ad mediation name.
     * </p>
     *
     * @param adMediationName the ad mediation name
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setAdMediationName(@NonNull final String adMediationName) {
        JsonUtils.putJsonValue("ad_mediation_name", adMediationName, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the ad network name.
     * </p>
     *
     * @param adNetworkName the ad network that provided the ad
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setAdNetworkName(@NonNull final String adNetworkName) {
        JsonUtils.putJsonValue("ad_network_name", adNetworkName, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the ad placement.
     * </p>
     *
     * @param adPlacement the placement of the ad, for example, Homescreen, game
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setAdPlacement(@NonNull final String adPlacement) {
        // This is stored under "placement", not "ad_placement".
        JsonUtils.putJsonValue("placement", adPlacement, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the ad size.
     * </p>
     *
     * @param adSize the ad size, as advertised by the ad network
     * @return the built event
     */
    @SuppressWarnings("unused")
    @CheckResult
    @NonNull
    public final Event setAdSize(@NonNull final String adSize) {
        JsonUtils.putJsonValue("ad_size", adSize, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the ad type.
     * </p>
     *
     * @param adType the ad type, for example, Interstitial, Video Rewarded
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setAdType(@NonNull final String adType) {
        JsonUtils.putJsonValue("ad_type", adType, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set if the application was in the background or was killed.
     * </p>
     *
     * @param background when true this indicates that the app was not visible on screen when the
     *                   deep link was received
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setBackground(final boolean background) {
        JsonUtils.putJsonValue("background", background, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set if the user was logged in or chose to checkout as a guest.
     * </p>
     *
     * @param checkoutAsGuest indicates whether the user was checked out as a guest
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setCheckoutAsGuest(@NonNull final String checkoutAsGuest) {
        // This takes a string, not a boolean, and the value is stored as given.
        JsonUtils.putJsonValue("checkout_as_guest", checkoutAsGuest, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set if the user completed a registration, tutorial, level, etc.
     * </p>
     *
     * @param completed when true indicates the user completed
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setCompleted(final boolean completed) {
        JsonUtils.putJsonValue("completed", completed, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the content ID.
     * </p>
     *
     * @param contentId unique ID of a purchased item or piece of content
     * @return the built event
     */
    @SuppressWarnings("unused")
    @CheckResult
    @NonNull
    public final Event setContentId(@NonNull final String contentId) {
        JsonUtils.putJsonValue("content_id", contentId, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the content type.
     * </p>
     *
     * @param contentType The content type, for example, xmen_scrimmage2 or sports_page2 or vod_
     *                    videos
     * @return the built event
     */
    @SuppressWarnings("unused")
    @CheckResult
    @NonNull
    public final Event setContentType(@NonNull final String contentType) {
        JsonUtils.putJsonValue("content_type", contentType, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the currency type of the price.
     * </p>
     *
     * @param currency a valid currency string, for example, "USD"
     * @return the built event
     */
    @SuppressWarnings("unused")
    @CheckResult
    @NonNull
    public final Event setCurrency(@NonNull final String currency) {
        JsonUtils.putJsonValue("currency", currency, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the date for an event, where the date format is in specified as
     * RFC 3339, for
     * example 2017-05-19T13:16:59-07:00
     * </p>
     *
     * @param date a date in string format
     * @return the built event
     */
    @CheckResult
    @NonNull
    public final Event setDate(@NonNull final String date) {
        // The string is stored unchanged. Its format is not checked against the documented RFC
        // 3339 form.
        JsonUtils.putJsonValue("date", date, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the date for an event.
     * </p>
     *
     * @param date a date object
     * @return the built event
     */
    @CheckResult
    @NonNull
    public final Event setDate(@NonNull final Date date) {
        // The Date overload writes to the same "date" key as the String overload, so whichever
        // runs last wins.
        JsonUtils.putJsonValue("date", date, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the description of the item, level or specific event.
     * </p>
     *
     * @param description a string describing the event
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setDescription(@NonNull final String description) {
        JsonUtils.putJsonValue("description", description, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the destination or where the user decided to go next.
     * </p>
     *
     * @param destination a string indicating where the user was going when the deep link was
     *                    received
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setDestination(@NonNull final String destination) {
        JsonUtils.putJsonValue("destination", destination, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the duration of an event.
     * </p>
     *
     * @param duration a time in seconds
     * @return the built event
     */
    @SuppressWarnings("unused")
    @CheckResult
    @NonNull
    public final Event setDuration(final double duration) {
        JsonUtils.putJsonValue("duration", duration, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the end date for an event, where the date format is in specified as
     * RFC
     * 3339, for example 2017-05-19T13:16:59-07:00
     * </p>
     *
     * @param date a date in string format
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setEndDate(@NonNull final String date) {
        // This shares the "end_date" key with the Date overload below.
        JsonUtils.putJsonValue("end_date", date, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the end date for an event.
     * </p>
     *
     * @param date a date as a java.util.Date object
     * @return the built event
     */
    @CheckResult
    @NonNull
    public final Event setEndDate(@NonNull final Date date) {
        JsonUtils.putJsonValue("end_date", date, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the event data for the event.  This data is included as part of a
     * nested
     * JSON object for the event.
     * </p>
     *
     * @param eventData a JSON Object serialized as a string containing the properties that are
     *                  nested inside the event_data
     * @return the built event
     */
    @CheckResult
    @NonNull
    public final Event setEventData(@NonNull final String eventData) {
        // The string is parsed first so that valid JSON nests as an object rather than as escaped
        // text.
        final JSONObject object = JsonUtils.toJsonObject(eventData);
        // This replaces the whole "event_data" entry in data. Values set earlier through setters
        // are dropped from the payload. After this call the eventData field is no longer the
        // object stored under "event_data", so later setters no longer change the output.
        if (object != null) {
            JsonUtils.putJsonValue("event_data", object, data, true);
        } else {
            // Text that does not parse as a JSON object is still sent, stored as a plain string
            // under "event_data".
            JsonUtils.putJsonValue("event_data", eventData, data, true);
        }
        return this;
    }
    
    /**
     * <p>
     * This is used to set the value of the google play receipt for in app purchase validation.
     * </p>
     *
     * @param purchaseData  the data that represents the purchase
     * @param signature     the signature that is tied to the purchase data
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setGooglePlayReceipt(@NonNull @Size(min = 1) final String purchaseData,
                                            @NonNull @Size(min = 1) final String signature) {
        // Null or whitespace-only input in either argument is rejected with a warning. No partial
        // receipt is written.
        if (purchaseData == null
                || signature == null
                || purchaseData.trim().isEmpty()
                || signature.trim().isEmpty()) {
            logger.warn("Event.setGooglePlayReceipt", "Invalid Input");
        } else {
            // Both parts are always written together in one object. This keeps purchaseData and
            // its signature paired.
            final JSONObject googleReceipt = new JSONObject();
            JsonUtils.putJsonValue("purchaseData", purchaseData, googleReceipt, true);
            JsonUtils.putJsonValue("dataSignature", signature, googleReceipt, true);
            
            // Unlike the other fields, the receipt goes at the top level of the payload, beside
            // "event_name", and not inside event_data. Setting it again replaces the previous
            // receipt.
            JsonUtils.putJsonValue("receipt", googleReceipt, data, true);
        }
        return this;
    }
    
    /**
     * <p>
     * This is used to set the location the item was added from.
     * </p>
     *
     * @param itemAddedFrom the location from which the item was added
     *                      (i.e. search, "holiday sale" link)
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setItemAddedFrom(@NonNull final String itemAddedFrom) {
        JsonUtils.putJsonValue("item_added_from", itemAddedFrom, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the name of the level the user just completed.
     * </p>
     *
     * @param level the name of the level completed
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setLevel(@NonNull final String level) {
        JsonUtils.putJsonValue("level", level, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the maximum rating achievable. This number should be the number upon
     * which
     * the rating_value number is based.
     * </p>
     *
     * @param maxRatingValue a number representing the highest possible rating
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setMaxRatingValue(final double maxRatingValue) {
        JsonUtils.putJsonValue("max_rating_value", maxRatingValue, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to indicate a name for the item, payment, level or event with respect to an
     * event.
     * </p>
     *
     * @param name an item name
     * @return the built event
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    @CheckResult
    @NonNull
    public final Event setName(@NonNull final String name) {
        // buildPurchase uses this same "name" key for the purchased item's name.
        JsonUtils.putJsonValue("name", name, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the order id.
     * </p>
     *
     * @param orderId unique order id associated with this purchase
     * @return the built event
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    @CheckResult
    @NonNull
    public final Event setOrderId(@NonNull final String orderId) {
        JsonUtils.putJsonValue("order_id", orderId, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the point of origin for an event.
     * </p>
     *
     * @param origin a string indicating the source or origin of the deep link, for example
     *               facebook, linkedin, rss, etc
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setOrigin(@NonNull final String origin) {
        JsonUtils.putJsonValue("origin", origin, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the user specific payload associated with the deep link.
     * </p>
     *
     * @param payload a Bundle with the payload, converted to a JSON Object.
     *                This can be anything you deem appropriate, for example, campaign id,
     *                creative id, etc.
     * @return the built event
     */
    @SuppressWarnings("unused")
    @CheckResult
    @NonNull
    public final Event setPayload(@NonNull final Bundle payload) {
        // The Bundle is converted to JSON before it is stored. This shares the "payload" key with
        // the JSONObject overload.
        JsonUtils.putJsonValue("payload", JsonUtils.toJsonObject(payload),
                eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the user specific payload associated with the deep link.
     * </p>
     *
     * @param payload a JSON Object with the payload.
     *                This can be anything you deem appropriate, for example, campaign id,
     *                creative id, etc.
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setPayload(@NonNull final JSONObject payload) {
        JsonUtils.putJsonValue("payload", payload, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the price of the item at the time of the event.
     * </p>
     *
     * @param price a number representing the price of the item
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setPrice(final double price) {
        // buildPurchase writes its price argument through this setter.
        JsonUtils.putJsonValue("price", price, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the purchased quantity of the product (if any).
     * </p>
     *
     * @param quantity a number representing the quantity of the product purchased
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setQuantity(final double quantity) {
        JsonUtils.putJsonValue("quantity", quantity, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the value of the rating that was just given.
     * </p>
     *
     * @param ratingValue a value for the rating, for example, 4.5 with respect to a max rating
     *                    value of 5
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setRatingValue(final double ratingValue) {
        JsonUtils.putJsonValue("rating_value", ratingValue, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the unique receipt id associated with this purchase.
     * </p>
     *
     * @param receiptId the unique receiptId associated with the purchase
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setReceiptId(@NonNull final String receiptId) {
        JsonUtils.putJsonValue("receipt_id", receiptId, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the referral info associated with the deep link.
     * </p>
     *
     * @param referralFrom the referrer associated with the deep link
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setReferralFrom(@NonNull final String referralFrom) {
        JsonUtils.putJsonValue("referral_from", referralFrom, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set registration method used for logging in or completing registration.
     * </p>
     *
     * @param registrationMethod used successfully to set  the registration or login
     * @return the builder
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setRegistrationMethod(@NonNull final String registrationMethod) {
        JsonUtils.putJsonValue("registration_method", registrationMethod, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the result of the search.
     * </p>
     *
     * @param results a string indicating the result of the search
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setResults(@NonNull final String results) {
        JsonUtils.putJsonValue("results", results, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the score the user achieved.
     * </p>
     *
     * @param score a string indicating the score that was achieved
     * @return the builder
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setScore(@NonNull final String score) {
        JsonUtils.putJsonValue("score", score, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the string that was searched.
     * </p>
     *
     * @param searchTerm a string indicating the search term that was used to perform the search
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setSearchTerm(@NonNull final String searchTerm) {
        JsonUtils.putJsonValue("search_term", searchTerm, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the x spatial dimension of an event.
     * </p>
     *
     * @param spatialX a number representing the x-spatial value of the event
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setSpatialX(final double spatialX) {
        JsonUtils.putJsonValue("spatial_x", spatialX, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the y spatial dimension of an event.
     * </p>
     *
     * @param spatialY a number representing the y-spatial value of the event
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setSpatialY(final double spatialY) {
        JsonUtils.putJsonValue("spatial_y", spatialY, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the z spatial dimension of an event.
     * </p>
     *
     * @param spatialZ a number representing the z-spatial value of the event
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setSpatialZ(final double spatialZ) {
        JsonUtils.putJsonValue("spatial_z", spatialZ, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the start date for an event, where the date format is in specified as
     * RFC
     * 3339, for example 2017-05-19T13:16:59-07:00
     * </p>
     *
     * @param date a date in string format
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setStartDate(@NonNull final String date) {
        // This shares the "start_date" key with the Date overload below, so the last call wins.
        JsonUtils.putJsonValue("start_date", date, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the start date for an event.
     * </p>
     *
     * @param date a date object
     * @return the built event
     */
    @CheckResult
    @NonNull
    public final Event setStartDate(@NonNull final Date date) {
        JsonUtils.putJsonValue("start_date", date,
                eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set whether the purchase or validation succeeded.
     * </p>
     *
     * @param success used to indicate whether the in-app purchase validation was a success
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setSuccess(@NonNull final String success) {
        // This takes a string, not a boolean, and the value is stored as given.
        JsonUtils.putJsonValue("success", success, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the uniform resource identifier associated with this deep link.
     * </p>
     *
     * @param uri the uri
     * @return the builder
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setUri(@NonNull final Uri uri) {
        // This shares the "uri" key with the String overload, and buildDeepLink sets it through
        // this method.
        JsonUtils.putJsonValue("uri", uri, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set the uniform resource identifier associated with this deep link.
     * </p>
     *
     * @param uri a string indicating the uri
     * @return the builder
     */
    @CheckResult
    @NonNull
    public final Event setUri(@NonNull final String uri) {
        JsonUtils.putJsonValue("uri", uri, eventData, true);
        return this;
    }
    
    
    /**
     * <p>
     * This will set an identifier for the person associated with an event.
     * </p>
     *
     * @param id unique ID of the authenticated user
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setUserId(@NonNull final String id) {
        JsonUtils.putJsonValue("user_id", id, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This will set a name for the person associated with an event.
     * </p>
     *
     * @param name a string indicating the authenticated name of the user, for example, gamer tag
     * @return the built event
     */
    @SuppressWarnings("WeakerAccess")
    @CheckResult
    @NonNull
    public final Event setUserName(@NonNull final String name) {
        JsonUtils.putJsonValue("user_name", name, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * This is used to set if the purchase validation was completed or performed at all.
     * </p>
     *
     * @param validated used to indicate whether an in-app purchase validation was performed
     * @return the built event
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    @CheckResult
    @NonNull
    public final Event setValidated(@NonNull final String validated) {
        // This takes a string, not a boolean, and the value is stored as given.
        JsonUtils.putJsonValue("validated", validated, eventData, true);
        return this;
    }
    
    /**
     * <p>
     * Returns the final payload of the event.
     * </p>
     *
     * @return String of the final payload.
     */
    @Override
    @NonNull
    public final String toString() {
        // This is the exact text EventsImpl passes to EventSender.send, so changing the output
        // here changes what is dispatched.
        return JsonUtils.objectToString(data);
    }
    
    
}
