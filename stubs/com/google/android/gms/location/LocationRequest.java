// Stand-in for Google Play services' LocationRequest: only holds what the SDK sets, as this host
// has no fused location provider to send it to.
package com.google.android.gms.location;

import android.support.annotation.NonNull;

public final class LocationRequest
{
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	public static final int PRIORITY_LOW_POWER = 104;
	public static final int PRIORITY_NO_POWER = 105;

	private int numUpdates = Integer.MAX_VALUE;
	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

	@NonNull
	public LocationRequest setNumUpdates(final int numUpdates)
	{
		// Any count is stored here; Play services throws for counts below one.
		this.numUpdates = numUpdates;
		return this;
	}

	@NonNull
	public LocationRequest setPriority(final int priority)
	{
		this.priority = priority;
		return this;
	}
}
