// Stand-in for the portal platform's session information (the platform is absent).
package com.lansadex.server.impl.core;

import com.lansadex.openkernel.impl.db.OKDBRow;

import java.util.List;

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

	/** The user's personal settings (PTPERSONALSETTINGS): {names, values}, at matching indexes. */
	public Object LookupPersonalSettings()
	{
		List rows = PTDatabase.Query("SELECT SETTINGNAME, SETTINGVALUE FROM PTPERSONALSETTINGS WHERE USERID = ? ORDER BY SETTINGNAME", m_Session.GetUserID());
		Object[] names = new Object[rows.size()];
		Object[] values = new Object[rows.size()];
		for (int i = 0; i < names.length; i++)
		{
			OKDBRow row = (OKDBRow) rows.get(i);
			names[i] = row.GetString("SETTINGNAME");
			values[i] = row.GetString("SETTINGVALUE");
		}
		return new Object[] {names, values};
	}
}
