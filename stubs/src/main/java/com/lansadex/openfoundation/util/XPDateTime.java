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

	public XPDateTime(Date date)
	{
		m_Millis = date.getTime();
	}

	public long GetTimeInMilliSeconds()
	{
		return m_Millis;
	}

	/** The same point in time as a java.util.Date. */
	public Object GetUnderlyingObject()
	{
		return new Date(m_Millis);
	}

	/** True when this is strictly later than other. */
	public boolean After(XPDateTime other)
	{
		return m_Millis > other.m_Millis;
	}

	/** True when this is strictly earlier than other. */
	public boolean Before(XPDateTime other)
	{
		return m_Millis < other.m_Millis;
	}

	/** Negative, zero or positive as this is earlier than, equal to or later than other. */
	public int CompareTo(XPDateTime other)
	{
		return Long.compare(m_Millis, other.m_Millis);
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
