// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: thrown by the
// stand-ins when asked for something only Play services could give.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception
{
	private static final long serialVersionUID = 1L;

	public final int errorCode;

	public GooglePlayServicesNotAvailableException(final int errorCode)
	{
		super("Google Play services not available (code " + errorCode + ")");
		this.errorCode = errorCode;
	}
}
