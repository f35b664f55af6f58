// Stand-in for the portal platform's XPCalendar (the platform is absent).
package com.lansadex.openfoundation.util;

import java.util.Calendar;

/** A calendar in the default time zone, set to the moment it was created. */
public class XPCalendar
{
	private final Calendar m_Calendar;

	private XPCalendar(Calendar calendar)
	{
		m_Calendar = calendar;
	}

	/** A calendar set to the current time. */
	public static XPCalendar GetInstance()
	{
		return new XPCalendar(Calendar.getInstance());
	}

	/** The calendar's time. */
	public XPDateTime GetTime()
	{
		return new XPDateTime(m_Calendar.getTimeInMillis());
	}
}
