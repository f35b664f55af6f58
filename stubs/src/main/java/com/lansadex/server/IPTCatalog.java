// Stand-in for the portal platform's IPTCatalog (the platform is absent): the catalog of folders
// and cards.
package com.lansadex.server;

public interface IPTCatalog
{
	IPTFolder OpenFolder(int folderID, boolean lock);

	IPTCard OpenCard(int cardID, boolean lock);

	IPTFolder CreateFolder(int parentFolderID);

	IPTCard CreateCard();

	void RemoveCards(int folderID, int cardID);

	void DeleteCards(int[] cardIDs);

	void DeleteCards(int cardID);

	void DeleteFolder(int folderID, boolean recursive);

	void AddCardToMultipleFoldersWithRank(int cardID, int folderID, int rank, int approved, boolean unused);
}
