// Stand-in for the portal platform's taxonomist manager (the platform is absent): the
// taxonomists are rows of PTTAXONOMISTS.
package com.lansadex.server.impl.directory;

import com.lansadex.server.impl.core.PTBaseObjectManager;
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
}
