// Stand-in for the portal platform's XPAssert (the platform is absent).
package com.lansadex.openfoundation.util;

/** Argument checks that throw XPIllegalArgumentException when they fail. */
public class XPAssert
{
	/** Throws XPIllegalArgumentException with message when argument is null. */
	public static void AssertArgumentNotNull(String message, Object argument)
	{
		if (argument == null)
			throw new XPIllegalArgumentException(message);
	}
}
