// Stand-in for Google Play services' GooglePlayServicesRepairableException: declared by the
// SDK's signatures; the stand-ins never throw it, as there are no Play services to repair.
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception
{
	private static final long serialVersionUID = 1L;

	public GooglePlayServicesRepairableException(final String message)
	{
		super(message);
	}
}
