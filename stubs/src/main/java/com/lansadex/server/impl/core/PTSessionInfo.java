// Stand-in for the portal platform's session information (the platform is absent).
package com.lansadex.server.impl.core;

public class PTSessionInfo
{
	private final PTSession m_Session;

	PTSessionInfo(PTSession session)
	{
		m_Session = session;
	}

	public int GetCurrentUserID()
	{
		return m_Session.GetUserID();
	}

	public String GetCurrentUserName()
	{
		return PTDatabase.QueryRow("SELECT NAME FROM PTUSERS WHERE OBJECTID = ?", m_Session.GetUserID()).GetString("NAME");
	}
}
