// Stand-in for the portal platform's XPUUID (the platform is absent).
package com.lansadex.openfoundation.util;

import java.util.UUID;

/** Universally unique identifiers. */
public class XPUUID
{
	/** A new random (version 4) UUID in its 36-character text form. */
	public static String GenerateUUID()
	{
		return UUID.randomUUID().toString();
	}
}
