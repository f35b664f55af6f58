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

	/** The text of value (plain digits for whole numbers); null stays null. */
	public static String ToString(Object value)
	{
		if (value == null)
			return null;
		if (value instanceof java.math.BigDecimal)
			return ((java.math.BigDecimal) value).toPlainString();
		return value.toString();
	}

	public static long ToLong(String value)
	{
		return Long.parseLong(value.trim());
	}

	public static int ToInteger(String value)
	{
		return Integer.parseInt(value.trim());
	}

	/**
	 * A number's int value, a string's parsed value, a boolean as 1 or 0; null gives 0.
	 * Other types throw XPException.
	 */
	public static int ToInteger(Object value)
	{
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof String)
			return ToInteger((String) value);
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? 1 : 0;
		throw new XPException("Cannot convert " + value.getClass().getName() + " value '" + value + "' to an integer.");
	}

	/** Non-zero is true. */
	public static boolean ToBoolean(int value)
	{
		return value != 0;
	}
}
