// Stand-in for the portal platform's taxonomist manager (the platform is absent): the
// taxonomists are rows of PTTAXONOMISTS, their folders rows of PTTAXONOMISTFOLDERS.
package com.lansadex.server.impl.directory;

import com.lansadex.server.impl.core.PTBaseObjectManager;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTTaxonomistManager extends PTBaseObjectManager
{
	public PTTaxonomistManager(PTSession session)
	{
		super(session, "PTTAXONOMISTS");
	}

	protected PTServerObject OpenObject(int objectID)
	{
		return new PTTaxonomist(m_Session, objectID);
	}

	/** The taxonomist's folders go with it. */
	public void Delete(int objectID)
	{
		super.Delete(objectID);
		PTDatabase.Update("DELETE FROM PTTAXONOMISTFOLDERS WHERE TAXONOMISTID = ?", objectID);
	}
}
