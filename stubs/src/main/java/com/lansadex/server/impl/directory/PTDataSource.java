// Stand-in for the portal platform's data source (the platform is absent): a row of PTDATASOURCES
// (class 35) whose DSPROVIDERCLSID names its provider; the stand-in's only provider reads the
// files of the local file system.
package com.lansadex.server.impl.directory;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTDataSource;
import com.lansadex.server.IPTDataSourceProvider;
import com.lansadex.server.IPTDocumentType;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;
import com.lansadex.server.impl.directory.providers.PTFileDataSourceProvider;
import com.lansadex.server.marshalers.PTException;

public class PTDataSource extends PTServerObject implements IPTDataSource
{
	PTDataSource(PTSession session, int dataSourceID)
	{
		super(session, 35, "PTDATASOURCES", dataSourceID);
	}

	public IPTDataSourceProvider GetDataSourceProvider()
	{
		String clsid = Str("DSPROVIDERCLSID");
		if (!PTFileDataSourceProvider.CLSID.equals(clsid))
			throw new PTException("Data source " + GetObjectID() + " names the unknown provider " + clsid + ".", -2147221164);
		return new PTFileDataSourceProvider(this);
	}

	public void ImportDocumentEx(IXPPropertyBag document, IPTDocumentType documentType, IPTCard card, boolean unused, IPTDataSourceProvider provider)
	{
		throw new UnsupportedOperationException("Importing documents is not available yet (ImportDocumentEx)");
	}

	public void RefreshCardInMemory(IPTCard card, boolean justSummarize, boolean force, IPTDataSourceProvider provider)
	{
		throw new UnsupportedOperationException("Refreshing cards is not available yet (RefreshCardInMemory)");
	}

	public void AttachDataSourceProvider(IPTCard card, IPTDataSourceProvider provider)
	{
		throw new UnsupportedOperationException("Attaching a card to its document is not available yet (AttachDataSourceProvider)");
	}

	public void DownloadDocument(IPTDocumentType documentType, IPTCard card, IPTDataSourceProvider provider)
	{
		throw new UnsupportedOperationException("Downloading documents is not available yet (DownloadDocument)");
	}
}
