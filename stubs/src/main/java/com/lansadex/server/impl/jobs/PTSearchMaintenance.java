// Stand-in for the portal platform's search maintenance object, global object 11 (the platform is absent).
package com.lansadex.server.impl.jobs;

import com.lansadex.server.IPTSearchMaintenance;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTSearchMaintenance extends PTServerObject implements IPTSearchMaintenance
{
	public PTSearchMaintenance(PTSession session)
	{
		super(session, 0, "PTGLOBALOBJECTS", 11);
	}
}
