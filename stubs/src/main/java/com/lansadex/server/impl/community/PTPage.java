// Stand-in for the portal platform's community page (the platform is absent): a row of PTPAGES in
// a community's folder.
package com.lansadex.server.impl.community;

import com.lansadex.server.IPTPage;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTPage extends PTServerObject implements IPTPage
{
	/** The class id under which the stand-in locks pages. */
	public static final int CLASS_ID = 57;

	public PTPage(PTSession session, int objectID)
	{
		super(session, CLASS_ID, "PTPAGES", objectID);
	}

	public void SetPageType(int pageType)
	{
		Set("PAGETYPE", Integer.valueOf(pageType));
	}

	public void SetPageTemplateID(int pageTemplateID)
	{
		Set("PAGETEMPLATEID", Integer.valueOf(pageTemplateID));
	}

	public void SetNotDeletable(boolean notDeletable)
	{
		Set("NOTDELETABLE", Integer.valueOf(notDeletable ? 1 : 0));
	}
}
