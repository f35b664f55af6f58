// Stand-in for the portal platform's gadget manager (the platform is absent): gadgets are rows of
// PTGADGETS.
package com.lansadex.server.impl.portlet;

import com.lansadex.server.impl.core.PTBaseObjectManager;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTGadgetManager extends PTBaseObjectManager
{
	public PTGadgetManager(PTSession session)
	{
		super(session, "PTGADGETS");
	}

	protected PTServerObject OpenObject(int objectID)
	{
		return new PTGadget(m_Session, objectID);
	}
}
