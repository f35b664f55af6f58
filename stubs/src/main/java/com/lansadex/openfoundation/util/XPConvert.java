// Stand-in for the portal platform's openfoundation conversions (the platform is absent).
package com.lansadex.openfoundation.util;

/** Conversions between numbers and text; numbers are written as plain digits. */
public class XPConvert
{
	public static String ToString(long value)
	{
		return Long.toString(value);
	}

	public static String ToString(int value)
	{
		return Integer.toString(value);
	}

	public static long ToLong(String value)
	{
		return Long.parseLong(value.trim());
	}

	public static int ToInteger(String value)
	{
		return Integer.parseInt(value.trim());
	}
}
