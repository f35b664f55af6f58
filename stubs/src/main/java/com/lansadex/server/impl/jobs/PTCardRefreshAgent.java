// Stand-in for the portal platform's card refresh agent, global object 10 (the platform is absent).
package com.lansadex.server.impl.jobs;

import com.lansadex.server.IPTCardRefreshAgent;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTCardRefreshAgent extends PTServerObject implements IPTCardRefreshAgent
{
	public PTCardRefreshAgent(PTSession session)
	{
		super(session, 0, "PTGLOBALOBJECTS", 10);
	}

	public PTCardRefreshAgent(InternalSession is)
	{
		this((PTSession) is.GetSession());
	}
}
