// Stand-in for the portal platform's openlog message (the platform is absent).
package com.lansadex.openlog.receiver;

import java.util.Date;

public class OpenLogMessage
{
	private final Date m_Time = new Date();
	private final String m_ThreadName = Thread.currentThread().getName();
	private final String m_Message;

	OpenLogMessage(String message)
	{
		m_Message = message;
	}

	public Date GetTime()
	{
		return m_Time;
	}

	public String GetThreadName()
	{
		return m_ThreadName;
	}

	public String GetMessage()
	{
		return m_Message;
	}
}
