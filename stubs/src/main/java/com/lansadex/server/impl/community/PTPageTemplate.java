// Stand-in for the portal platform's page template (the platform is absent): a row of
// PTPAGETEMPLATES with its page type and the job pending on it.
package com.lansadex.server.impl.community;

import com.lansadex.server.IPTPageTemplate;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTPageTemplate extends PTServerObject implements IPTPageTemplate
{
	public static final int CLASS_ID = 56;

	public PTPageTemplate(PTSession session, int objectID)
	{
		super(session, CLASS_ID, "PTPAGETEMPLATES", objectID);
	}

	public int GetJobType()
	{
		return Int("JOBTYPE");
	}

	public int GetPageType()
	{
		return Int("PAGETYPE");
	}
}
