package com.kochava.internal.collectors;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.kochava.datapoints.InstallReferrer;

/**
 * A callback to receive the install referrer result from the fetcher once retrieval has finished, whether it
 * succeeded or not. The validity and relevance of the returned referrer details should be checked by the callback.
 */
public interface InstallReferrerListener
{
	/**
	 * Indicates that the install referrer handling, whether successful or otherwise, has been completed.
	 *
	 * @param installReferrer The object containing details of the attempt with its status in regards to success
	 *                        of the attempt.
	 */
	@UiThread
	void onReferrerResult(@NonNull final InstallReferrer installReferrer);
}
