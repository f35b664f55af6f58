// Stand-in for the portal platform's IPTDataSource (the platform is absent): a content source
// whose documents become cards.
package com.lansadex.server;

import com.lansadex.openfoundation.util.IXPPropertyBag;

public interface IPTDataSource
{
	String GetName();

	IPTDataSourceProvider GetDataSourceProvider();

	void ImportDocumentEx(IXPPropertyBag document, IPTDocumentType documentType, IPTCard card, boolean unused, IPTDataSourceProvider provider);

	void RefreshCardInMemory(IPTCard card, boolean justSummarize, boolean force, IPTDataSourceProvider provider);

	/** Throws PTException -2147203840 when the card's document is gone. */
	void AttachDataSourceProvider(IPTCard card, IPTDataSourceProvider provider);

	/** Fetches the card's document into the card's index file. */
	void DownloadDocument(IPTDocumentType documentType, IPTCard card, IPTDataSourceProvider provider);
}
