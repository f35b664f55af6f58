// Stand-in for the portal platform's audit manager, global object 103 (the platform is absent).
package com.lansadex.server.impl.admin;

import com.lansadex.server.IPTAuditManager;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTAuditManager extends PTServerObject implements IPTAuditManager
{
	public PTAuditManager(PTSession session)
	{
		super(session, 0, "PTGLOBALOBJECTS", 103);
	}

	/** The stand-in records no audit messages of a session's own actions, so there is nothing to stop. */
	public void TurnOffAuditing()
	{
	}
}
