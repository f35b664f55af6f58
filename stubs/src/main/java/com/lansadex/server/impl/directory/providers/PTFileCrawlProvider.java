// Stand-in for a portal crawl provider (the platform is absent): lists the files and
// sub-directories of a local directory, in name order, a few at a time. A document's bag holds
// its path (PTC_UNIQUE), its extension (PTC_DOC_ID) and section 0 (PTC_DTM_SECT); a
// sub-directory's bag its path.
package com.lansadex.server.impl.directory.providers;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPPropertyBag;
import com.lansadex.server.IPTDataSourceCrawlProvider;
import com.lansadex.server.marshalers.PTException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PTFileCrawlProvider implements IPTDataSourceCrawlProvider
{
	/** The crawl provider of a data source of local files. */
	public static final String CLSID = "LocalFilesCrawl";

	/** The number of entries each GetChildNodes hands out. */
	private static final int PAGE_SIZE = 2;

	private String m_Path = null;
	private File[] m_Entries = new File[0];
	private int m_Next = 0;
	private boolean m_DocumentsOnly = false;

	public void AttachToContainerNode(IXPPropertyBag container, int flags)
	{
		String path = container.ReadAsString("PTC_UNIQUE");
		File directory = new File(path == null ? "" : path);
		File[] entries = directory.listFiles();
		if (!directory.isDirectory() || entries == null)
			throw new PTException("The folder " + path + " does not exist or cannot be read.", -2147024893);
		Arrays.sort(entries);
		m_Entries = flags == 2 ? new File[0] : entries;
		m_DocumentsOnly = flags == 1;
		m_Next = 0;
		m_Path = path;
	}

	/** The directory last attached to. */
	public String AttachedPath()
	{
		return m_Path;
	}

	public boolean GetChildNodes(ObjectHolder documents, ObjectHolder containers)
	{
		List docs = new ArrayList();
		List dirs = new ArrayList();
		int end = Math.min(m_Next + PAGE_SIZE, m_Entries.length);
		for (; m_Next < end; m_Next++)
		{
			File entry = m_Entries[m_Next];
			if (entry.isDirectory())
			{
				if (!m_DocumentsOnly)
					dirs.add(entry);
			}
			else
				docs.add(entry);
		}
		documents.value = Children(docs, true);
		containers.value = Children(dirs, false);
		return m_Next >= m_Entries.length;
	}

	/** {bags[], names[]}. */
	private static Object[][] Children(List files, boolean documents)
	{
		Object[][] children = new Object[2][files.size()];
		for (int i = 0; i < files.size(); i++)
		{
			File file = (File) files.get(i);
			IXPPropertyBag bag = new XPPropertyBag();
			bag.Write("PTC_UNIQUE", file.getAbsolutePath());
			if (documents)
			{
				String name = file.getName();
				bag.Write("PTC_DOC_ID", name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1));
				bag.Write("PTC_DTM_SECT", 0);
			}
			children[0][i] = bag;
			children[1][i] = file.getName();
		}
		return children;
	}

	/** A file is in one directory only, so no capability (5: documents in several folders) is offered. */
	public int QueryCapability(int capability)
	{
		return 0;
	}
}
