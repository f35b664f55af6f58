// Stand-in for the portal platform's search factory (the platform is absent): its admin reads the
// search index, the table PTSEARCHINDEX, and returns at most 10000 ids a call.
package com.lansadex.server.impl.search;

import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.search.IPTSearchFactory;
import com.lansadex.server.search.admin.IPTSAdmin;

import java.util.List;

public class PTSearchFactory implements IPTSearchFactory
{
	public IPTSAdmin createAdmin()
	{
		return new IPTSAdmin()
		{
			public int[] getSearchableObjectIDsInRange(int classID, int low, boolean unused1, int high, boolean unused2, boolean onlyApplyGreaterThan)
			{
				List rows = PTDatabase.Query("SELECT OBJECTID FROM PTSEARCHINDEX WHERE CLASSID = ? AND OBJECTID >= ? AND OBJECTID <= ? ORDER BY OBJECTID FETCH FIRST 10000 ROWS ONLY", classID, low, high);
				int[] ids = new int[rows.size()];
				for (int i = 0; i < ids.length; i++)
					ids[i] = ((OKDBRow) rows.get(i)).GetInt(0);
				return ids;
			}
		};
	}
}
