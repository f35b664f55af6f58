// Stand-in for the portal platform's openkernel assertions (the platform is absent): a failed
// assertion throws.
package com.lansadex.openkernel.util;

import com.lansadex.openfoundation.util.XPException;

public class OpenCode
{
	public static void Assert(boolean condition)
	{
		Assert(condition, "Assertion failed.");
	}

	public static void Assert(boolean condition, String message)
	{
		if (!condition)
			throw new XPException(message);
	}
}
