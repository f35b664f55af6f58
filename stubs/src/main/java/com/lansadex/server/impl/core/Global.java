// Stand-in for the portal platform's global helpers (the platform is absent).
package com.lansadex.server.impl.core;

import com.lansadex.openfoundation.util.XPDateTime;

public class Global
{
	/** The date that means "none": 1 January 1900. */
	public static final XPDateTime INVALID_DATE = new XPDateTime(-2208988800000L);

	/** Replaces {0}, {1}... with the arguments, plainly. */
	public static String ReplaceTokens(String text, Object[] args)
	{
		for (int i = 0; args != null && i < args.length; i++)
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		return text;
	}
}
