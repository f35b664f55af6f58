// Stand-in for the portal platform's IPTIndexer (the platform is absent): queues changes to the
// search index; CommitAll applies them.
package com.lansadex.server;

import com.lansadex.openfoundation.util.IXPPropertyBag;

public interface IPTIndexer
{
	/** The ids: an int[], or one id as an Integer. */
	void UnindexCards(Object cardIDs);

	/** The ids: an int[], or one id as an Integer. */
	void UnindexFolders(Object folderIDs);

	void RemoveAdminObjects(int classID, int[] objectIDs);

	void IndexAdminObject(int classID, int objectID);

	/** The ancestor folders: an int[] or an XPArrayList of Integer. */
	void IndexFolder(int folderID, IXPPropertyBag properties, IPTAccessList folderACL, Object ancestorFolderIDs);

	void IndexCard(int cardID, IXPPropertyBag properties, IPTAccessList cardACL, IPTAccessList browseACL, int[] ancestorFolderIDs, String documentPath, String providerCLSID, boolean unused);

	void UpdateCard(int cardID, IXPPropertyBag properties, IPTAccessList cardACL, IPTAccessList browseACL, int[] ancestorFolderIDs);

	/** One row per queued change: [0] the failure code (0 none), [1] the class id, [2] "class.id". */
	Object CommitAll();
}
