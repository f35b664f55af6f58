// Stand-in for the portal platform's PTIndexer (the platform is absent): the changes an indexer
// queues are written to the search index, the table PTSEARCHINDEX, when they are committed. A
// document keeps its properties as "name=value" lines, its access lists as the groups that may see
// it and, for a card whose document path is given, the text of that file.
package com.lansadex.server.impl.search;

import com.lansadex.openfoundation.util.IXPEnumerator;
import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTIndexer;
import com.lansadex.server.PortalObjectsFactory;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.directory.PTAccessList;
import com.lansadex.server.impl.directory.PTMemoryAccessList;
import com.lansadex.server.impl.jobs.PTSearchMaintenance;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PTIndexer implements IPTIndexer
{
	/** The failure code of a document whose file cannot be read. */
	static final int FILE_NOT_READ = -2147024894;

	/** The queued changes: {class, id, column values (null: remove the document)}. */
	private final List m_Queue = new ArrayList();

	public PTIndexer(InternalSession is)
	{
	}

	private static int[] IDs(Object ids)
	{
		return ids instanceof Integer ? new int[] {((Integer) ids).intValue()} : (int[]) ids;
	}

	private void Remove(int classID, int[] objectIDs)
	{
		for (int i = 0; i < objectIDs.length; i++)
			m_Queue.add(new Object[] {Integer.valueOf(classID), Integer.valueOf(objectIDs[i]), null});
	}

	private void Index(int classID, int objectID, IXPPropertyBag properties, IPTAccessList acl, IPTAccessList browseACL, Object ancestors, String documentPath, String providerCLSID)
	{
		StringBuilder text = new StringBuilder();
		for (IXPEnumerator e = properties.GetEnumerator(); e.MoveNext();)
		{
			String name = (String) e.GetCurrent();
			text.append(name).append('=').append(properties.ReadAsString(name)).append('\n');
		}
		int[] ids = ancestors instanceof XPArrayList ? Global.ConvertToIntArray((XPArrayList) ancestors) : (int[]) ancestors;
		StringBuilder ancestorText = new StringBuilder();
		for (int i = 0; i < ids.length; i++)
			ancestorText.append(i == 0 ? "" : ",").append(ids[i]);
		m_Queue.add(new Object[] {Integer.valueOf(classID), Integer.valueOf(objectID), new String[] {text.toString(),
			new PTMemoryAccessList(acl).GetGroups(), browseACL == null ? null : new PTMemoryAccessList(browseACL).GetGroups(),
			ancestorText.toString(), documentPath, providerCLSID}});
	}

	public void UnindexCards(Object cardIDs)
	{
		Remove(18, IDs(cardIDs));
	}

	public void UnindexFolders(Object folderIDs)
	{
		Remove(17, IDs(folderIDs));
	}

	public void RemoveAdminObjects(int classID, int[] objectIDs)
	{
		Remove(classID, objectIDs);
	}

	/** Indexes the object's name and description, read from its row, with its access list. */
	public void IndexAdminObject(int classID, int objectID)
	{
		String table = "PTSEARCHSTATUS";
		for (int i = 0; i < PTSearchMaintenance.searchableClasses.length; i++)
		{
			if (PTSearchMaintenance.searchableClasses[i].nClassID == classID)
				table = PTSearchMaintenance.searchableClasses[i].strTableName;
		}
		OKDBRow row = PTDatabase.QueryRow("SELECT * FROM " + table + " WHERE OBJECTID = ?", objectID);
		IXPPropertyBag properties = PortalObjectsFactory.CreatePropertyBag();
		if (row != null && row.GetColumn("NAME") != null)
			properties.Write("NAME", row.GetString("NAME"));
		if (row != null && row.GetColumn("DESCRIPTION") != null)
			properties.Write("DESCRIPTION", row.GetString("DESCRIPTION"));
		Index(classID, objectID, properties, new PTAccessList(classID, objectID), null, new int[0], null, null);
	}

	public void IndexFolder(int folderID, IXPPropertyBag properties, IPTAccessList folderACL, Object ancestorFolderIDs)
	{
		Index(17, folderID, properties, folderACL, null, ancestorFolderIDs, null, null);
	}

	public void IndexCard(int cardID, IXPPropertyBag properties, IPTAccessList cardACL, IPTAccessList browseACL, int[] ancestorFolderIDs, String documentPath, String providerCLSID, boolean unused)
	{
		Index(18, cardID, properties, cardACL, browseACL, ancestorFolderIDs, documentPath == null ? "" : documentPath, providerCLSID);
	}

	/** Changes the card's properties, access lists and folders; a card not yet indexed is added. */
	public void UpdateCard(int cardID, IXPPropertyBag properties, IPTAccessList cardACL, IPTAccessList browseACL, int[] ancestorFolderIDs)
	{
		Index(18, cardID, properties, cardACL, browseACL, ancestorFolderIDs, null, null);
	}

	/** Applies the queued changes in their order and empties the queue. */
	public Object CommitAll()
	{
		Object[][] results = new Object[m_Queue.size()][];
		for (int i = 0; i < results.length; i++)
		{
			Object[] change = (Object[]) m_Queue.get(i);
			String[] values = (String[]) change[2];
			int failure = 0;
			if (values == null)
				PTDatabase.Update("DELETE FROM PTSEARCHINDEX WHERE CLASSID = ? AND OBJECTID = ?", change[0], change[1]);
			else if (values[4] == null)
				PTDatabase.Update("MERGE INTO PTSEARCHINDEX (CLASSID, OBJECTID, PROPERTIES, ACL, BROWSEACL, ANCESTORS, INDEXED) KEY (CLASSID, OBJECTID)"
					+ " VALUES (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", change[0], change[1], values[0], values[1], values[2], values[3]);
			else
			{
				String text = null;
				try
				{
					text = values[4].length() == 0 ? null : new String(Files.readAllBytes(Paths.get(values[4])), StandardCharsets.UTF_8);
				}
				catch (IOException e)
				{
					failure = FILE_NOT_READ;
				}
				if (failure == 0)
					PTDatabase.Update("MERGE INTO PTSEARCHINDEX (CLASSID, OBJECTID, PROPERTIES, ACL, BROWSEACL, ANCESTORS, DOCUMENTPATH, PROVIDERCLSID, DOCUMENTTEXT, INDEXED)"
						+ " KEY (CLASSID, OBJECTID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
						change[0], change[1], values[0], values[1], values[2], values[3], values[4], values[5], text);
			}
			results[i] = new Object[] {Integer.valueOf(failure), change[0], change[0] + "." + change[1]};
		}
		m_Queue.clear();
		return results;
	}
}
