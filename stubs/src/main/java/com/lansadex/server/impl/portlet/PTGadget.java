// Stand-in for the portal platform's gadget (the platform is absent): a row of PTGADGETS whose
// CONTENT is its HTML; {NAME} in it stands for the state value NAME. Staged content goes to
// <portal product path>/staging/<gadget id>.
package com.lansadex.server.impl.portlet;

import com.lansadex.openfoundation.io.XPDirectory;
import com.lansadex.openfoundation.io.XPFile;
import com.lansadex.server.IPTGadget;
import com.lansadex.server.IPTState;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;
import com.lansadex.xpshared.config.ConfigPathResolver;

import java.util.Iterator;
import java.util.Map;

public class PTGadget extends PTServerObject implements IPTGadget
{
	public static final int CLASS_ID = 43;

	public PTGadget(PTSession session, int objectID)
	{
		super(session, CLASS_ID, "PTGADGETS", objectID);
	}

	/**
	 * The gadget's markup for the state: row 0 the fragment types (1 HTML), row 1 the fragments;
	 * null when the gadget has no content.
	 */
	public Object[][] GetHTMLTextInternal(IPTState state, int mode)
	{
		String html = Str("CONTENT");
		if (html == null)
			return null;
		for (Iterator it = ((PTState) state).GetValues().entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			html = html.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
		}
		return new Object[][] {{Integer.valueOf(1)}, {html}};
	}

	/** The gadget's staging folder, created if missing. */
	public String GetStagingPath(int gadgetID)
	{
		String path = ConfigPathResolver.GetProductPath("portal") + XPFile.GetPathSeparator() + "staging" + XPFile.GetPathSeparator() + gadgetID;
		XPDirectory dir = new XPDirectory(path);
		if (!dir.Exists())
			dir.Create();
		return path;
	}
}
