// Stand-in for the portal platform's external operation manager (the platform is absent):
// external operations are rows of PTEXTERNALOPERATIONS.
package com.lansadex.server.impl.jobs;

import com.lansadex.server.impl.core.PTBaseObjectManager;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTExternalOperationManager extends PTBaseObjectManager
{
	public PTExternalOperationManager(PTSession session)
	{
		super(session, "PTEXTERNALOPERATIONS");
	}

	protected PTServerObject OpenObject(int objectID)
	{
		return new PTExternalOperation(m_Session, objectID);
	}
}
