// Stand-in for Google Play services' Result: the outcome of a call, carrying its Status.
package com.google.android.gms.common.api;

import android.support.annotation.NonNull;

public interface Result
{
	@NonNull
	Status getStatus();
}
