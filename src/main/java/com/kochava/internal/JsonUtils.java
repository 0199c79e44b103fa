/*
 * Static helpers for building, comparing, converting and merging org.json values, plus a few
 * Android checks for permissions and network state. The comparison methods call each other
 * recursively: jsonObjectsEqual and arraysEqualUnordered compare elements through valuesEqual,
 * which calls back into them for nested objects and arrays. putJsonValue is the central conversion
 * path: it turns dates, bundles, maps, collections and arrays into JSON-ready values through
 * toJsonObject, toJsonArray and formatUtcTimestamp. The class holds no state, and most methods
 * swallow exceptions and return null, a fallback or an unchanged target instead of throwing.
 */
package com.kochava.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.AnyThread;
import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.kochava.internal.logging.Logger2;
import com.kochava.logger.LogLevel;
import com.kochava.logger.Logger;
import com.kochava.logger.Module;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtils
{
    /**
     * Elements are turned into text with asString, so only String, JSONObject and JSONArray
     * elements can match. Numbers, booleans and nulls never match, so a number 5 in the array does
     * not match "5".
     */
    @SuppressWarnings("SameParameterValue")
    @AnyThread
    @CheckResult
    @org.jetbrains.annotations.Contract(pure = true, value = "null, _ -> false; _ , null -> false")
    public static boolean containsIgnoreCase(@Nullable final JSONArray array, @Nullable final String match)
    {
        // A null array or a null search string never matches anything.
        if (array == null || match == null) {
            return false;
        }

        for (int i = 0; i < array.length(); i++) {
            if (match.equalsIgnoreCase(asString(array.opt(i)))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Used to determine whether the device or location meet the criteria for
     * inclusion in the data.
     * @param coords   The coordinate data object to check
     * @param accuracy The criteria of accuracy
     * @param age      The maximum age of acceptable locations
     * @return True or False whether or not the object meets our criteria
     * for an acceptable location.
     */
    @AnyThread
    @org.jetbrains.annotations.Contract("null, _, _ -> false")
    public static boolean withinCriteria(@Nullable final JSONObject coords, @IntRange(from = 10, to = 10000) final int accuracy, @IntRange(from = 15, to = 604800) final int age)
    {
        boolean isWithin = false;

        if (coords != null) {
            // Current time in whole epoch seconds, so the location's "time" field is treated as
            // epoch seconds too.
            final int timeNow = (int) (JsonUtils.nowMillis() / 1000L);
            // A missing "time" reads as 0, which makes the age huge and fails any allowed age. A
            // missing "accuracy" reads as 0 and always passes the accuracy check.
            final int timeLocation = (int) coords.optLong("time", 0);
            final int accuracyLocation = coords.optInt("accuracy");

            // Both limits are inclusive. For example, with timeNow 1000, time 950, age 60,
            // accuracyLocation 30 and accuracy 50, the age is 50 <= 60 and 30 <= 50, so the
            // location is accepted.
            if (((timeNow - timeLocation) <= age) && (accuracyLocation <= accuracy)) {
                isWithin = true;
            }

            Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.LocationHelper.withinCriteria",
                                      "Within: ", isWithin,
                                      "timeNow: " + timeNow,
                                      "timeLocation: " + timeLocation,
                                      "accuracy: " + accuracy,
                                      "accuracyLocation: " + accuracyLocation);
        }

        return isWithin;
    }

    @AnyThread
    @NonNull
    public static String arrayToString(@NonNull final JSONArray array)
    {
        String ret = null;

        try {
            ret = array.toString();
        } catch (Throwable ignored) {}

        // Falls back to the text of an empty array if toString throws or returns null, so callers
        // always get a string.
        return (ret == null ? "[]" : ret);
    }

    @AnyThread
    @NonNull
    public static String objectToString(@NonNull final JSONObject object)
    {
        String ret = null;

        try {
            ret = object.toString();
        } catch (Throwable ignored) {}

        // Falls back to the text of an empty object if toString throws or returns null.
        return (ret == null ? "{}" : ret);
    }

    /**
     * Returns an insertion-ordered map, an empty map for null or empty input, or null if any URL
     * decoding throws.
     */
    public static Map<String, String> parseQueryString(@Nullable String query)
    {
        Map<String, String> params = new LinkedHashMap<String, String>();
        try {
            if (query != null && !query.isEmpty()) {
                // For example, "a=1&a=2&b&c=" gives {a:"1", b:null, c:null}. The first value of a
                // repeated key wins, and a pair with no value maps to null.
                for (final String pair : query.split("&")) {
                    final int index = pair.indexOf("=");
                    // A pair with no '=' is used undecoded as the key. A pair starting with '='
                    // (index 0) also keeps the whole pair, '=' included, as an undecoded key.
                    final String key = (index > 0) ? java.net.URLDecoder.decode(pair.substring(0, index), "UTF-8") : pair;

                    // Later duplicates are ignored, so the first occurrence of a key is kept.
                    if (!params.containsKey(key)) {
                        final String value = (index > 0 && pair.length() > index + 1) ? java.net.URLDecoder.decode(pair.substring(index + 1), "UTF-8") : null;
                        params.put(key, value);
                    }
                }
            }
        } catch (Throwable t) {
            params = null;
        }

        return params;
    }

    /**
     * Null elements are never added. Any exception from the duplicate scan or the put is
     * swallowed, leaving the array as it was.
     */
    @AnyThread
    public static void addToArray(@Nullable final Object element, @NonNull final JSONArray array, final boolean allowDuplicates)
    {
        try {
            if (element != null) {
                // The duplicate check uses equals rather than valuesEqual, and it scans the whole
                // array, so each call costs O(n).
                if (!allowDuplicates) {
                    for (int i = 0; i < array.length(); i++) {
                        if (element.equals(array.opt(i))) {
                            return;
                        }
                    }
                }

                array.put(element);
            }
        } catch (Throwable ignored) {}
    }

    @AnyThread
    public static void appendAll(@NonNull final JSONArray arrayDest, @NonNull final JSONArray arraySrc)
    {
        // Copies every source element in order, with no duplicate check. A failed put skips only
        // that element and the loop goes on.
        for (int i = 0; i < arraySrc.length(); i++) {
            try {
                arrayDest.put(arraySrc.opt(i));
            } catch (Throwable ignored) {}
        }
    }

    @AnyThread
    public static boolean isNetworkConnected(@NonNull final Context context)
    {
        // Assumes a connection when the network state cannot be checked.
        boolean isConnected = true;

        // Without ACCESS_NETWORK_STATE, or if a call below throws, the result stays true.
        if (checkPackagePermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            try {
                final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connectivityManager == null) {
                    isConnected = false;
                } else {
                    final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    // Counts a network that is still connecting as connected.
                    isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
                }
            } catch (Throwable ignored) {}
        }

        return isConnected;
    }

    @SuppressWarnings("WeakerAccess")
    @AnyThread
    @org.jetbrains.annotations.Contract(pure = true)
    public static boolean hasPermission(@NonNull final Context context, @NonNull final String permission)
    {
        // First checks that the permission is granted to the package at all, then on API 23 and up
        // also checks the runtime grant. Both must pass.
        boolean hasPermission = checkPackagePermission(context, permission);

        if (hasPermission &&
               (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)) {
            hasPermission = (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }

        return hasPermission;
    }

    /**
     * Compares the arrays as multisets: equal length and a one-to-one pairing of equal elements in
     * any order. Nested arrays are also compared without regard to order, through valuesEqual.
     */
    @AnyThread
    @CheckResult
    @org.jetbrains.annotations.Contract(pure = true, value = "null, _ -> false; _ , null -> false")
    public static boolean arraysEqualUnordered(@Nullable final JSONArray array1, @Nullable final JSONArray array2)
    {
        boolean isEqual = false;
        if (array1 != null && array2 != null && array1.length() == array2.length()) {
            // Two empty arrays are equal. A null array is never equal to anything, not even
            // another null.
            if (array1.length() == 0) {
                isEqual = true;
            } else {
                // Marks which elements of array2 have already been paired, so each one matches at
                // most one element of array1. Without this, [1,1,2] would wrongly equal [1,2,2].
                final boolean[] matchIndices = new boolean[array1.length()];

                itemLooper:
                for (int i = 0; i < array1.length(); i++) {
                    final Object item1 = array1.opt(i);

                    for (int j = 0; j < array2.length(); j++) {
                        // Greedy first-fit pairing. For [1,1,2] against [1,2,2], the first 1 takes
                        // index 0, the second 1 finds no unused 1 and the method returns false.
                        if (!matchIndices[j] && valuesEqual(item1, array2.opt(j))) {
                            matchIndices[j] = true;
                            continue itemLooper;
                        }
                    }

                    // An element of array1 with no unused partner ends the comparison at once.
                    return false;
                }

                isEqual = true;
            }
        }

        return isEqual;
    }

    @SuppressWarnings("WeakerAccess")
    @AnyThread
    @CheckResult
    @org.jetbrains.annotations.Contract(pure = true, value = "null, _ -> false; _ , null -> false")
    public static boolean valuesEqual(@Nullable final Object value1, @Nullable final Object value2)
    {
        // Both values must have the same boxed type. Integer 1 and Long 1 are unequal, and nulls,
        // JSONObject.NULL and any other type always compare unequal, even to themselves.
        boolean isEqual = false;

        if (((value1 instanceof Boolean) && (value2 instanceof Boolean))) {
            isEqual = value1.equals(value2);
        } else if (value1 instanceof Integer && value2 instanceof Integer) {
            isEqual = value1.equals(value2);
        } else if (value1 instanceof Long && value2 instanceof Long) {
            isEqual = value1.equals(value2);
        } else if (value1 instanceof Float && value2 instanceof Float) {
            isEqual = value1.equals(value2);
        } else if (value1 instanceof Double && value2 instanceof Double) {
            // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, unlike ==.
            isEqual = Double.compare((Double)value1, (Double)value2) == 0;
        } else if (value1 instanceof String && value2 instanceof String) {
            isEqual = value1.equals(value2);
        } else if (value1 instanceof JSONObject && value2 instanceof JSONObject) {
            isEqual = jsonObjectsEqual((JSONObject)value1, (JSONObject)value2);
        } else if (value1 instanceof JSONArray && value2 instanceof JSONArray) {
            isEqual = arraysEqualUnordered((JSONArray)value1, (JSONArray)value2);
        }

        return isEqual;
    }

    /**
     * This method takes 2 JSONObjects and "diffs" them.
     *
     * @param objectBase base object to compare
     * @param objectNew  new object to compare
     *
     * @return the key, value pairs that are different in actual from base
     */
    @AnyThread
    @NonNull
    public static JSONObject diffJson(@NonNull final JSONObject objectBase, @NonNull final JSONObject objectNew)
    {
        final JSONObject objectReturn = new JSONObject();
        final Iterator<String> keys = objectNew.keys();

        // Only keys present in objectNew are looked at, so keys that exist only in objectBase
        // never show up in the result.
        while (keys.hasNext()) {
            final String key = keys.next();
            final Object valueActual = objectBase.opt(key);
            final Object valueNew = objectNew.opt(key);

            // A new value is reported when it is missing from base or differs by valuesEqual.
            // Since valuesEqual never matches JSONObject.NULL, a NULL in objectNew is always
            // reported.
            if (valueNew != null && !valuesEqual(valueNew, valueActual)) {
                // Goes through putJsonValue without logging, so values that cannot be stored are
                // dropped silently.
                putJsonValue(key, valueNew, objectReturn, false);
            }
        }

        return objectReturn;
    }

    @SuppressWarnings("SameParameterValue")
    @AnyThread
    public static void putJsonValue(@Nullable final String key, @Nullable final Object value, @NonNull final JSONObject objectDest, final boolean logErrors)
    {
        // A null value or a blank key is skipped. logErrors only decides whether skips and
        // put failures are logged.
        if (key != null && value != null && !key.trim().isEmpty()) {
            try {
                if (value instanceof Boolean || value instanceof Number || value instanceof JSONObject || value instanceof JSONArray || value instanceof String) {
                    objectDest.put(key, value);
                } else if (value instanceof Date) {
                    // Dates are stored as UTC ISO 8601 strings, not as epoch numbers.
                    objectDest.put(key, formatUtcTimestamp((Date)value));
                } else if (value instanceof Bundle || value instanceof Map) {
                    // Bundles and maps become nested JSONObjects through toJsonObject.
                    objectDest.put(key, toJsonObject(value));
                } else if (value instanceof Collection || value.getClass().isArray()) {
                    // Collections and Java arrays, primitive arrays included, become JSONArrays
                    // through toJsonArray.
                    objectDest.put(key, toJsonArray(value));
                } else {
                    // All primitive types would have passed the check for JSONObject value so
                    // we can fall back on this as a means to preserve whatever misc object you sent us.
                    if (value.equals(JSONObject.NULL)) {
                        // JSONObject.NULL is stored as is, so it stays a JSON null instead of
                        // becoming its string form.
                        objectDest.put(key, value);
                    } else {
                        objectDest.put(key, value.toString());
                    }
                }
            } catch (Throwable t) {
                if (logErrors) {
                    Logger.getInstance(Module.KOCHAVA_SDK).warn("Util.putJsonObject", key + " " + value, t);
                }
            }
        } else {
            if (logErrors) {
                Logger.getInstance(Module.KOCHAVA_SDK).warn("Util.putJsonObject", "Invalid: " + key + " " + value);
            }
        }
    }

    @AnyThread
    public static void mergeJson(@NonNull final JSONObject objectBase, @NonNull final JSONObject objectDelta)
    {
        // Shallow merge: each delta value replaces the base value whole, so nested objects are
        // overwritten, not merged.
        final Iterator<String> keys = objectDelta.keys();

        while (keys.hasNext()) {
            final String key = keys.next();
            final Object value = objectDelta.opt(key);

            // A JSONObject.NULL in the delta deletes that key from the base instead of storing a
            // null.
            if (JSONObject.NULL.equals(value)) {
                objectBase.remove(key);
            } else if (value != null) {
                try {
                    objectBase.put(key, value);
                } catch (Throwable ignored) {}
            }
        }
    }

    @AnyThread
    @org.jetbrains.annotations.Contract(pure = true)
    public static boolean checkPackagePermission(@NonNull final Context context, @NonNull final String permission)
    {
        // Checks only whether the package is granted the permission through the PackageManager. It
        // does not make the separate runtime check that hasPermission adds.
        return context.getPackageManager()
                      .checkPermission(permission,
                                       context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    @AnyThread
    @CheckResult
    @org.jetbrains.annotations.Contract(pure = true, value = "null, _ -> false; _ , null -> false")
    public static boolean jsonObjectsEqual(@Nullable final JSONObject object1, @Nullable final JSONObject object2)
    {
        boolean isEqual = false;

        // Null inputs or different key counts are unequal right away.
        if (object1 == null || object2 == null || object1.length() != object2.length()) {
            return false;
        } else if (object1.length() == 0) {
            isEqual = true;
        } else {
            final Iterator<String> keys = object1.keys();

            // Since the key counts match, checking every key of object1 is enough. A key missing
            // from object2 reads as null there, and valuesEqual then returns false.
            while (keys.hasNext()) {
                final String key1 = keys.next();
                final Object value1 = object1.opt(key1);
                final Object value2 = object2.opt(key1);

                if (!valuesEqual(value1, value2)) {
                    return false;
                }
            }

            isEqual = true;
        }

        return isEqual;
    }

    @AnyThread
    @CheckResult
    @NonNull
    @org.jetbrains.annotations.Contract(pure = true)
    public static JSONObject toJsonObjectOrEmpty(@Nullable final Object object)
    {
        // Never returns null. Any input toJsonObject cannot convert gives a new empty object.
        JSONObject jsonObject = toJsonObject(object);

        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }

    @AnyThread
    @CheckResult
    @Nullable
    @org.jetbrains.annotations.Contract(pure = true, value = "null -> null")
    public static JSONObject toJsonObject(@Nullable final Object object)
    {
        JSONObject jsonObject = null;

        // An existing JSONObject is returned as the same instance, so changes to the result also
        // change the argument.
        if (object instanceof JSONObject) {
            jsonObject = (JSONObject)object;
        } else if (object instanceof String) {
            // A string that does not parse as a JSON object gives null.
            try { jsonObject = new JSONObject((String)object); } catch (Throwable ignored) {}
        } else if (object instanceof Bundle) {
            jsonObject = new JSONObject();
            final Bundle bundle = (Bundle)object;
            for (final String key : bundle.keySet()) {
                // Each Bundle value goes through putJsonValue, so nested bundles, dates and arrays
                // are converted too, and null values or blank keys are dropped.
                putJsonValue(key, bundle.get(key), jsonObject, false);
            }
        } else if (object instanceof Map) {
            // If the Map constructor throws, the result is null.
            try { jsonObject = new JSONObject((Map)object); } catch (Throwable ignored) {}
        }

        return jsonObject;
    }

    /**
     * Convert a compatible object into a JSONArray.
     * <p>
     * Compatible types of objects:
     * <ul>
     * <li>JSONArray</li>
     * <li>Collection</li>
     * <li>String holding a JSON array</li>
     * <li>Array of any type, copied element by element</li>
     * </ul>
     *
     * @param object The object to be converted
     *
     * @return appropriate JSONArray, or null if the object is not compatible
     */
    @AnyThread
    @CheckResult
    @Nullable
    @org.jetbrains.annotations.Contract(pure = true, value = "null -> null")
    public static JSONArray toJsonArray(@Nullable final Object object)
    {
        JSONArray jsonArray = null;

        if (object == null) {
            // noop
        } else if (object instanceof JSONArray) {
            // An existing JSONArray is returned as the same instance, not a copy.
            jsonArray = (JSONArray)object;
        } else if (object instanceof String) {
            // A string that does not parse as a JSON array gives null.
            try { jsonArray = new JSONArray((String)object); } catch (Throwable ignored) {}
        } else if (object instanceof Collection) {
            jsonArray = new JSONArray((Collection)object);
        } else if (object.getClass().isArray()) {
            jsonArray = new JSONArray();
            for (int i = 0, length = Array.getLength(object); i < length; i++) {
                // Array.get boxes primitive elements, so an int[] {1,2} becomes [1,2].
                jsonArray.put(Array.get(object, i));
            }
        }

        return jsonArray;
    }

    @AnyThread
    @CheckResult
    @Nullable
    @org.jetbrains.annotations.Contract(pure = true, value = "null -> null")
    public static Long toLong(@Nullable final Object object)
    {
        Long value = null;

        if (object instanceof Number) {
            // Fractional numbers are cut off, so 3.9 becomes 3.
            value = ((Number)object).longValue();
        } else if (object instanceof String) {
            // Only integer text parses. "3.9" or "abc" give null, not a partial value.
            try { value = Long.parseLong((String)object); } catch (Throwable ignored) {}
        }

        return value;
    }

    @AnyThread
    @CheckResult
    @org.jetbrains.annotations.Contract(pure = true)
    public static long toLongOr(@Nullable final Object object, final long fallback)
    {
        final Long value = toLong(object);
        // The fallback is used only when toLong gives null.
        return value != null ? value : fallback;
    }

    @AnyThread
    @CheckResult
    @Nullable
    @org.jetbrains.annotations.Contract(pure = true, value = "null -> null")
    public static Integer toInteger(@Nullable final Object object)
    {
        Integer value = null;

        if (object instanceof Number) {
            // intValue cuts off fractions and wraps values outside the int range. For example,
            // Long 4294967297 becomes 1.
            value = ((Number)object).intValue();
        } else if (object instanceof String) {
            // Text outside the int range fails to parse and gives null, unlike the wrapping Number
            // path above.
            try { value = Integer.parseInt((String)object); } catch (Throwable ignored) {}
        }

        return value;
    }

    @AnyThread
    @CheckResult
    @org.jetbrains.annotations.Contract(pure = true)
    public static int toIntOr(@Nullable final Object object, final int fallback)
    {
        final Integer value = toInteger(object);
        return value != null ? value : fallback;
    }

    @AnyThread
    @CheckResult
    @Nullable
    @org.jetbrains.annotations.Contract(pure = true, value = "null -> null")
    public static Double toDouble(@Nullable final Object object)
    {
        Double value = null;

        if (object instanceof Number) {
            // Any Number is widened with doubleValue. Strings go through Double.parseDouble, which
            // also accepts forms such as "1e3".
            value = ((Number)object).doubleValue();
        } else if (object instanceof String) {
            try { value = Double.parseDouble((String)object); } catch (Throwable ignored) {}
        }

        return value;
    }

    @AnyThread
    @CheckResult
    @org.jetbrains.annotations.Contract(pure = true)
    public static double toDoubleOr(@Nullable final Object object, final double fallback)
    {
        final Double value = toDouble(object);
        return value != null ? value : fallback;
    }

    @AnyThread
    @CheckResult
    @Nullable
    @org.jetbrains.annotations.Contract(pure = true, value = "null -> null")
    public static Boolean toBoolean(@Nullable final Object object)
    {
        Boolean value = null;

        if (object instanceof Boolean) {
            value = (Boolean)object;
        } else if (object instanceof String) {
            // "true" or "1" in any case map to true, and "false" or "0" map to false. Any other
            // text gives null.
            if (Boolean.toString(true).equalsIgnoreCase((String)object) ||
                Integer.toString(1).equalsIgnoreCase((String)object)) {
                value = true;
            } else if (Boolean.toString(false).equalsIgnoreCase((String)object) ||
                       Integer.toString(0).equalsIgnoreCase((String)object)) {
                value = false;
            }
        } else if (object instanceof Integer) {
            // Only Integer 1 and 0 are converted. Long, Double and other integers such as 2 give
            // null.
            if (1 == (Integer)object) {
                value = true;
            } else if (0 == (Integer)object) {
                value = false;
            }
        }

        return value;
    }

    @AnyThread
    @CheckResult
    @org.jetbrains.annotations.Contract(pure = true)
    public static boolean toBooleanOr(@Nullable final Object object, final boolean fallback)
    {
        final Boolean value = toBoolean(object);
        return value != null ? value : fallback;
    }

    @SuppressWarnings("SameParameterValue")
    @AnyThread
    @CheckResult
    @Nullable
    @org.jetbrains.annotations.Contract(pure = true, value = "_,true -> !null; null,false -> null")
    public static JSONArray toJsonArrayOr(@Nullable final Object object, final boolean preferEmpty)
    {
        JSONArray value = toJsonArray(object);
        // With preferEmpty false, an input that cannot be converted still gives null.
        if (value == null && preferEmpty) {
            value = new JSONArray();
        }

        return value;
    }

    @AnyThread
    @CheckResult
    @Nullable
    @org.jetbrains.annotations.Contract(pure = true, value = "null -> null")
    public static String asString(@Nullable final Object object)
    {
        String value = null;

        // Only strings and JSON containers become text. Numbers and booleans give null, not their
        // string form.
        if (object instanceof String) {
            value = (String)object;
        } else if (object instanceof JSONObject || object instanceof JSONArray) {
            value = object.toString();
        }

        return value;
    }

    @AnyThread
    @CheckResult
    @NonNull
    @org.jetbrains.annotations.Contract(pure = true)
    public static String asStringOr(@Nullable final Object object, @NonNull final String fallback)
    {
        final String value = asString(object);
        // The fallback is also used for numbers and booleans, since asString does not convert
        // them.
        return value != null ? value : fallback;
    }

    /**
     * Get the current time in milliseconds UTC time.
     *
     * @return long
     */
    public static long nowMillis()
    {
        // Wall-clock time, so it moves if the device clock is changed.
        return System.currentTimeMillis();
    }

    @AnyThread
    @CheckResult
    @org.jetbrains.annotations.Contract(pure = true)
    public static long clamp(final long value, final long min, final long max)
    {
        long     result = value;
        // The lower bound is checked first, so when min > max, any value below min gives min.
        // Example: clamp(5, 0, 3) gives 3 and clamp(-1, 0, 3) gives 0.
        if (value < min) {
            result = min;
        } else if (value > max) {
            result = max;
        }

        return result;
    }

    @AnyThread
    @CheckResult
    @org.jetbrains.annotations.Contract(pure = true)
    public static int clamp(final int value, final int min, final int max)
    {
        int result = value;
        // Same bounds rule as the long version: for example, clamp(12, 1, 10) gives 10.
        if (value < min) {
            result = min;
        } else if (value > max) {
            result = max;
        }

        return result;
    }

    @AnyThread
    @CheckResult
    @org.jetbrains.annotations.Contract(pure = true)
    public static double clamp(final double value, final double min, final double max)
    {
        double result = value;
        // NaN fails both comparisons and is returned unchanged.
        if (value < min) {
            result = min;
        } else if (value > max) {
            result = max;
        }

        return result;
    }

    /**
     * Gets an ISO 8601 formatted date.
     * <p>
     * Example for June 23, 2018 @ 9:23:05.023 PM UTC: 2018-06-23T21:23:05.023Z
     *
     * @return ISO 8601 formatted date string
     */
    @AnyThread
    @NonNull
    public static String formatUtcTimestamp(@NonNull final Date date)
    {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads. Locale.US keeps the digits ASCII whatever the device locale.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The literal 'Z' in the pattern is only correct because the formatter's zone is set to
        // UTC here.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(date);
    }
}
