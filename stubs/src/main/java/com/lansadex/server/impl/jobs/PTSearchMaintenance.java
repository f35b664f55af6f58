// Stand-in for the portal platform's search maintenance object, global object 11 (the platform is
// absent). Its settings are rows of PTSEARCHMAINTSETTINGS (a number or a date each), written at
// once: 0 the class and 1 the object the update pass goes on from, 2 when the update pass last
// went through every class, 3 the next repair, 4 the last repair, 5 the days between repairs.
// The searchable classes name each class's status table and object table.
package com.lansadex.server.impl.jobs;

import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTSearchMaintenance;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTSearchMaintenance extends PTServerObject implements IPTSearchMaintenance
{
	/** A class whose objects are indexed: its status table and the table and column of its objects. */
	public static class SearchableClass
	{
		public final int nClassID;
		public final String strStatusTable;
		public final String strTableName;
		public final String strObjectIDColName;
		public final boolean bStatusTableHasClassIDCol;

		SearchableClass(int classID, String statusTable, String tableName, String objectIDColName, boolean statusTableHasClassIDCol)
		{
			nClassID = classID;
			strStatusTable = statusTable;
			strTableName = tableName;
			strObjectIDColName = objectIDColName;
			bStatusTableHasClassIDCol = statusTableHasClassIDCol;
		}
	}

	/** Folders and cards have status tables of their own; gadgets (43) share PTSEARCHSTATUS by class. */
	public static final SearchableClass[] searchableClasses = new SearchableClass[]
	{
		new SearchableClass(17, "PTFOLDERSTATUS", "PTFOLDERS", "OBJECTID", false),
		new SearchableClass(18, "PTCARDSTATUS", "PTCARDS", "OBJECTID", false),
		new SearchableClass(43, "PTSEARCHSTATUS", "PTGADGETS", "OBJECTID", true),
	};

	public PTSearchMaintenance(PTSession session)
	{
		super(session, 0, "PTGLOBALOBJECTS", 11);
	}

	public int GetSettingAsInt(int setting)
	{
		OKDBRow row = PTDatabase.QueryRow("SELECT INTVALUE FROM PTSEARCHMAINTSETTINGS WHERE SETTINGID = ?", setting);
		return row == null || row.Get("INTVALUE") == null ? 0 : row.GetInt("INTVALUE");
	}

	public XPDateTime GetSettingAsXPDateTime(int setting)
	{
		OKDBRow row = PTDatabase.QueryRow("SELECT DATEVALUE FROM PTSEARCHMAINTSETTINGS WHERE SETTINGID = ?", setting);
		return row == null ? null : row.GetDate("DATEVALUE");
	}

	public void SetSetting(int setting, int value)
	{
		PTDatabase.Update("MERGE INTO PTSEARCHMAINTSETTINGS (SETTINGID, INTVALUE, DATEVALUE) KEY (SETTINGID) VALUES (?, ?, NULL)", setting, value);
	}

	public void SetSetting(int setting, XPDateTime value)
	{
		PTDatabase.Update("MERGE INTO PTSEARCHMAINTSETTINGS (SETTINGID, INTVALUE, DATEVALUE) KEY (SETTINGID) VALUES (?, NULL, ?)", setting, value);
	}

	/** The ids of user objects (100 and up), as Integer. */
	public static XPArrayList GetNonSystemObjectIDs(int[] objectIDs)
	{
		XPArrayList ids = new XPArrayList();
		for (int i = 0; i < objectIDs.length; i++)
		{
			if (objectIDs[i] >= 100)
				ids.Add(Integer.valueOf(objectIDs[i]));
		}
		return ids;
	}

	/** The ids from start on, at most count of them (fewer where the list ends). */
	public static XPArrayList GetObjectIDsBatch(XPArrayList objectIDs, int start, int count)
	{
		XPArrayList batch = new XPArrayList();
		for (int i = start; i < start + count && i < objectIDs.GetSize(); i++)
			batch.Add(objectIDs.GetElement(i));
		return batch;
	}
}
