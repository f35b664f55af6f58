// Stand-in for the portal platform's openfoundation date format (the platform is absent).
package com.lansadex.openfoundation.util;

import java.text.DateFormat;
import java.util.Date;

/** Formats XPDateTime values in the styles of java.text.DateFormat (0 full .. 3 short). */
public class XPDateFormat
{
	private final DateFormat m_Format;

	private XPDateFormat(DateFormat format)
	{
		m_Format = format;
	}

	public static XPDateFormat GetDateTimeInstance(int dateStyle, int timeStyle)
	{
		return new XPDateFormat(DateFormat.getDateTimeInstance(dateStyle, timeStyle));
	}

	/** A format that writes the date only, in the given style. */
	public static XPDateFormat GetDateInstance(int dateStyle)
	{
		return new XPDateFormat(DateFormat.getDateInstance(dateStyle));
	}

	public String Format(XPDateTime dt)
	{
		synchronized (m_Format)
		{
			return m_Format.format(new Date(dt.GetTimeInMilliSeconds()));
		}
	}
}
