// Stand-in for the portal platform's catalog folder (the platform is absent): a row of PTFOLDERS
// (class 17) under its parent folder PARENTFOLDERID (0 for the root folder 1); its settings are
// kept as text in FOLDERSETTINGS. A new folder writes its row, its PTFOLDERSTATUS row and its
// PTFOLDERIDPATHS row (IDATLEVEL its level, IDATLEVEL<n> its ancestor at level n, itself
// included) when it is first stored.
package com.lansadex.server.impl.directory;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTCatalog;
import com.lansadex.server.IPTFolder;
import com.lansadex.server.IPTPersist;
import com.lansadex.server.IPTQueryResult;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;
import com.lansadex.server.marshalers.PTException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PTFolder extends PTServerObject implements IPTFolder, IPTPersist
{
	/** The deepest level a folder can have (columns IDATLEVEL1 to IDATLEVEL16 of PTFOLDERIDPATHS). */
	static final int MAX_LEVEL = 16;

	private boolean m_New = false;
	private boolean m_Dirty = false;

	PTFolder(PTSession session, int folderID)
	{
		super(session, 17, "PTFOLDERS", folderID);
	}

	/** A new folder under the parent; it has no row until it is stored. */
	PTFolder(PTSession session, int newID, int parentFolderID)
	{
		super(session, 17, "PTFOLDERS", newID, NewRow(session, newID, parentFolderID));
		m_New = true;
		m_Dirty = true;
	}

	private static Map NewRow(PTSession session, int newID, int parentFolderID)
	{
		Map row = new LinkedHashMap();
		row.put("OBJECTID", Integer.valueOf(newID));
		row.put("NAME", "");
		row.put("OWNERID", Integer.valueOf(session.GetUserID()));
		row.put("PARENTFOLDERID", Integer.valueOf(parentFolderID));
		return row;
	}

	public void SetName(String name)
	{
		super.SetName(name);
		m_Dirty = true;
	}

	public boolean GetDirty()
	{
		return m_Dirty;
	}

	public void SetDirty(boolean dirty)
	{
		m_Dirty = dirty;
	}

	public void SetSettings(int setting, Integer value)
	{
		Map settings = PTCatalog.ParseSettings(Str("FOLDERSETTINGS"));
		if (value == null)
			settings.remove(Integer.valueOf(setting));
		else
			settings.put(Integer.valueOf(setting), value.toString());
		Set("FOLDERSETTINGS", PTCatalog.FormatSettings(settings));
		m_Dirty = true;
	}

	/** The ids from the root folder down to this folder. */
	private List Ancestors()
	{
		List ids = new ArrayList();
		ids.add(0, Integer.valueOf(GetObjectID()));
		int parentID = Int("PARENTFOLDERID");
		while (parentID > 0)
		{
			if (ids.size() >= MAX_LEVEL)
				throw new PTException("Folder " + GetObjectID() + " is deeper than " + MAX_LEVEL + " levels.", -2147467259);
			ids.add(0, Integer.valueOf(parentID));
			OKDBRow parent = PTDatabase.QueryRow("SELECT PARENTFOLDERID FROM PTFOLDERS WHERE OBJECTID = ?", parentID);
			if (parent == null)
				throw new PTException("Folder " + parentID + " does not exist.", -2147204093);
			parentID = parent.GetInt("PARENTFOLDERID");
		}
		return ids;
	}

	/** The names from the root folder down, each after a "/". */
	public String GetPath()
	{
		StringBuilder path = new StringBuilder();
		int parentID = Int("PARENTFOLDERID");
		path.append('/').append(GetName());
		while (parentID > 0)
		{
			OKDBRow parent = PTDatabase.QueryRow("SELECT NAME, PARENTFOLDERID FROM PTFOLDERS WHERE OBJECTID = ?", parentID);
			if (parent == null)
				throw new PTException("Folder " + parentID + " does not exist.", -2147204093);
			path.insert(0, parent.GetString("NAME")).insert(0, '/');
			parentID = parent.GetInt("PARENTFOLDERID");
		}
		return path.toString();
	}

	/** The root folder is at level 1. */
	public int GetFolderLevel()
	{
		return Ancestors().size();
	}

	/** Column 1 is the sub-folder's id; the only filter is on the name (property 16, operator 1 equals). */
	public IPTQueryResult QuerySubfolders(int properties, int sortProperty, Object ascending, int startRow, int maxRows, Object[][] filter)
	{
		String sql = "SELECT OBJECTID AS C1 FROM PTFOLDERS WHERE PARENTFOLDERID = ?";
		List params = new ArrayList();
		params.add(Integer.valueOf(GetObjectID()));
		if (filter != null)
		{
			for (int i = 0; i < filter[0].length; i++)
			{
				if (((Integer) filter[0][i]).intValue() != 16 || ((Integer) filter[1][i]).intValue() != 1)
					throw new PTException("Unsupported sub-folder filter on property " + filter[0][i] + " with operator " + filter[1][i] + ".", -2147024809);
				sql += " AND NAME = ?";
				params.add(filter[2][i]);
			}
		}
		sql += " ORDER BY OBJECTID";
		if (maxRows >= 0)
			sql += " FETCH FIRST " + maxRows + " ROWS ONLY";
		return PTDatabase.QueryResult(sql, params.toArray());
	}

	public IPTCatalog GetCatalog()
	{
		return new PTCatalog(m_Session.GetInternalSession());
	}

	public void Store()
	{
		if (m_New)
		{
			List ancestors = Ancestors();
			PTCatalog.InsertRow("PTFOLDERS", m_Row);
			PTDatabase.Update("INSERT INTO PTFOLDERSTATUS (OBJECTID, STATUS, LASTMODIFIED) VALUES (?, 1, ?)", GetObjectID(), new XPDateTime());
			Map path = new LinkedHashMap();
			path.put("OBJECTID", Integer.valueOf(GetObjectID()));
			path.put("IDATLEVEL", Integer.valueOf(ancestors.size()));
			for (int i = 0; i < ancestors.size(); i++)
				path.put("IDATLEVEL" + (i + 1), ancestors.get(i));
			PTCatalog.InsertRow("PTFOLDERIDPATHS", path);
			m_New = false;
		}
		super.Store();
		m_Dirty = false;
	}

	/** Writes the folder's properties (its name and description) to the bag. */
	public void Save(IXPPropertyBag properties)
	{
		properties.Write("NAME", GetName());
		properties.Write("DESCRIPTION", GetDescription());
	}
}
