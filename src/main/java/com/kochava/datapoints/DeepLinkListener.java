/*
 * Receives one deep link: a URI, null for referrer-derived links, and its parsed parameters.
 */
package com.kochava.datapoints;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

@Keep
public interface DeepLinkListener
{
	void onDeepLink(@Nullable Uri uri, @NonNull Map<String, String> parameters);
}
