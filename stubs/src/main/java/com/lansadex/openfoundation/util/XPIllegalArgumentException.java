// Stand-in for the portal platform's XPIllegalArgumentException (the platform is absent).
package com.lansadex.openfoundation.util;

/** Thrown when a method is given an argument it cannot accept. */
public class XPIllegalArgumentException extends XPException
{
	public XPIllegalArgumentException(String message)
	{
		super(message);
	}
}
