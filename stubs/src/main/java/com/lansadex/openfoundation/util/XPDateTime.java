// Stand-in for the portal platform's openfoundation date/time class (the platform is absent).
package com.lansadex.openfoundation.util;

import java.util.Date;

/** A point in time in milliseconds since the epoch; equal when the milliseconds are equal. */
public class XPDateTime
{
	private final long m_Millis;

	public XPDateTime()
	{
		m_Millis = System.currentTimeMillis();
	}

	public XPDateTime(long millis)
	{
		m_Millis = millis;
	}

	public long GetTimeInMilliSeconds()
	{
		return m_Millis;
	}

	public boolean equals(Object o)
	{
		return (o instanceof XPDateTime) && ((XPDateTime) o).m_Millis == m_Millis;
	}

	public int hashCode()
	{
		return Long.hashCode(m_Millis);
	}

	public String ToString()
	{
		return new Date(m_Millis).toString();
	}

	public String toString()
	{
		return ToString();
	}
}
