// Stand-in for the portal platform's openfoundation string helpers (the platform is absent).
package com.lansadex.openfoundation.util;

/** String helpers; indexes are 0-based and Substring takes (begin, end-exclusive) as java.lang.String does. */
public class XPStringUtility
{
	public static int CompareIgnoreCase(String a, String b)
	{
		return a.compareToIgnoreCase(b);
	}

	/** True when both are null or both have the same text ignoring case. */
	public static boolean EqualsIgnoreCase(String a, String b)
	{
		return (a == null) ? (b == null) : a.equalsIgnoreCase(b);
	}

	public static boolean StartsWith(String s, String prefix)
	{
		return s.startsWith(prefix);
	}

	/** The index of the first c at or after fromIndex, or -1. */
	public static int IndexOf(String s, char c, int fromIndex)
	{
		return s.indexOf(c, fromIndex);
	}

	public static String Substring(String s, int beginIndex)
	{
		return s.substring(beginIndex);
	}

	public static String Substring(String s, int beginIndex, int endIndex)
	{
		return s.substring(beginIndex, endIndex);
	}
}
