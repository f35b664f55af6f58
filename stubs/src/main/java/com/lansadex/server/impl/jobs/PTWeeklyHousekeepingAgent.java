// Stand-in for the portal platform's weekly housekeeping agent, global object 22 (the platform is absent).
package com.lansadex.server.impl.jobs;

import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTWeeklyHousekeepingAgent extends PTServerObject
{
	public PTWeeklyHousekeepingAgent(PTSession session)
	{
		super(session, 0, "PTGLOBALOBJECTS", 22);
	}
}
