// Stand-in for the portal platform's external operation (the platform is absent): a row of
// PTEXTERNALOPERATIONS with its command line and its timeout in milliseconds.
package com.lansadex.server.impl.jobs;

import com.lansadex.server.IPTExternalOperation;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTExternalOperation extends PTServerObject implements IPTExternalOperation
{
	public static final int CLASS_ID = 58;

	public PTExternalOperation(PTSession session, int objectID)
	{
		super(session, CLASS_ID, "PTEXTERNALOPERATIONS", objectID);
	}

	public String GetCommandLine()
	{
		return Str("COMMANDLINE");
	}

	public int GetTimeout()
	{
		return Int("TIMEOUT");
	}
}
