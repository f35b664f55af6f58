// Stand-in for the portal platform's PTIndexer (the platform is absent): the changes an indexer
// queues are written to the search index, the table PTSEARCHINDEX, when they are committed.
package com.lansadex.server.impl.search;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTIndexer;
import com.lansadex.server.impl.core.InternalSession;

public class PTIndexer implements IPTIndexer
{
	private final InternalSession m_InternalSession;

	public PTIndexer(InternalSession is)
	{
		m_InternalSession = is;
	}

	public void UnindexCards(Object cardIDs)
	{
		throw new UnsupportedOperationException("The search index is not available yet (UnindexCards)");
	}

	public void UnindexFolders(Object folderIDs)
	{
		throw new UnsupportedOperationException("The search index is not available yet (UnindexFolders)");
	}

	public void RemoveAdminObjects(int classID, int[] objectIDs)
	{
		throw new UnsupportedOperationException("The search index is not available yet (RemoveAdminObjects)");
	}

	public void IndexAdminObject(int classID, int objectID)
	{
		throw new UnsupportedOperationException("The search index is not available yet (IndexAdminObject)");
	}

	public void IndexFolder(int folderID, IXPPropertyBag properties, IPTAccessList folderACL, Object ancestorFolderIDs)
	{
		throw new UnsupportedOperationException("The search index is not available yet (IndexFolder)");
	}

	public void IndexCard(int cardID, IXPPropertyBag properties, IPTAccessList cardACL, IPTAccessList browseACL, int[] ancestorFolderIDs, String documentPath, String providerCLSID, boolean unused)
	{
		throw new UnsupportedOperationException("The search index is not available yet (IndexCard)");
	}

	public void UpdateCard(int cardID, IXPPropertyBag properties, IPTAccessList cardACL, IPTAccessList browseACL, int[] ancestorFolderIDs)
	{
		throw new UnsupportedOperationException("The search index is not available yet (UpdateCard)");
	}

	public Object CommitAll()
	{
		throw new UnsupportedOperationException("The search index is not available yet (CommitAll)");
	}
}
