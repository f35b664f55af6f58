// Stand-in for the portal platform's openfoundation string helpers (the platform is absent).
package com.lansadex.openfoundation.util;

public class XPStringUtility
{
	public static int CompareIgnoreCase(String a, String b)
	{
		return a.compareToIgnoreCase(b);
	}
}
