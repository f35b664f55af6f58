// Stand-in for the portal platform's page manager (the platform is absent): pages are rows of
// PTPAGES, their portlets rows of PTPAGEGADGETS.
package com.lansadex.server.impl.community;

import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTBaseObjectManager;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTPageManager extends PTBaseObjectManager
{
	public PTPageManager(InternalSession session)
	{
		super((PTSession) session.GetSession(), "PTPAGES");
	}

	protected PTServerObject OpenObject(int objectID)
	{
		return new PTPage(m_Session, objectID);
	}

	/** A new page in the folder, owned by the session's user and locked; Store saves what is set on it. */
	public Object Create(int folderID)
	{
		int id = PTDatabase.QueryRow("SELECT COALESCE(MAX(OBJECTID), 0) + 1 AS ID FROM PTPAGES").GetInt("ID");
		PTDatabase.Update("INSERT INTO PTPAGES (OBJECTID, NAME, OWNERID, FOLDERID) VALUES (?, '', ?, ?)", id, m_Session.GetUserID(), folderID);
		return Open(id, true);
	}

	/** Deletes the page and its portlets. */
	public void Delete(int pageID)
	{
		PTDatabase.Update("DELETE FROM PTPAGEGADGETS WHERE PAGEID = ?", pageID);
		super.Delete(pageID);
	}
}
