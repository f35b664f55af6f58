// Stand-in for the portal platform's data source manager (the platform is absent): the data
// sources are rows of PTDATASOURCES.
package com.lansadex.server.impl.directory;

import com.lansadex.server.impl.core.PTBaseObjectManager;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTDataSourceManager extends PTBaseObjectManager
{
	public PTDataSourceManager(PTSession session)
	{
		super(session, "PTDATASOURCES");
	}

	protected PTServerObject OpenObject(int objectID)
	{
		return new PTDataSource(m_Session, objectID);
	}
}
