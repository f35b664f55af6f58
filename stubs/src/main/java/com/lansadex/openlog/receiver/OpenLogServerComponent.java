// Stand-in for the portal platform's openlog server component (the platform is absent): which
// levels of one log component are received. Info covers the levels above it.
package com.lansadex.openlog.receiver;

public class OpenLogServerComponent
{
	private volatile boolean m_Debug = false;
	private volatile boolean m_Info = false;

	public void EnableDebug(boolean enable)
	{
		m_Debug = enable;
	}

	public void EnableInfo(boolean enable)
	{
		m_Info = enable;
	}

	boolean IsEnabled(String level)
	{
		if (level.equals("Debug"))
			return m_Debug;
		return m_Info && !level.equals("Function") && !level.equals("Action") && !level.equals("Performance");
	}
}
