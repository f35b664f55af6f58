// Stand-in for the portal platform's community template (the platform is absent): a row of
// PTCOMMTEMPLATES; its page templates are rows of PTCOMMTEMPLATEPAGETEMPLATES.
package com.lansadex.server.impl.community;

import com.lansadex.server.IPTCommunityTemplate;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTCommunityTemplate extends PTServerObject implements IPTCommunityTemplate
{
	public static final int CLASS_ID = 54;

	public PTCommunityTemplate(PTSession session, int objectID)
	{
		super(session, CLASS_ID, "PTCOMMTEMPLATES", objectID);
	}
}
