// Stand-in for Google Play services' wearable Node: a connected wearable device.
package com.google.android.gms.wearable;

public interface Node
{
	String getDisplayName();

	boolean isNearby();
}
