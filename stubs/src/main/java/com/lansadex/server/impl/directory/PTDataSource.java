// Stand-in for the portal platform's data source (the platform is absent): a row of PTDATASOURCES
// (class 35) whose DSPROVIDERCLSID names its provider; the stand-in's only provider reads the
// files of the local file system. A card of a file keeps the file's path (DOCUMENTURL), size and
// time of last change (DOCUMENTSIZE, DOCUMENTMODIFIED); a refresh re-reads them.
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

import com.lansadex.xpshared.config.ConfigPathResolver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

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

	/** Fills the card from the file named by the document's PTC_UNIQUE. */
	public void ImportDocumentEx(IXPPropertyBag document, IPTDocumentType documentType, IPTCard card, boolean unused, IPTDataSourceProvider provider)
	{
		File file = Document(document.ReadAsString("PTC_UNIQUE"));
		PTCard c = (PTCard) card;
		c.Change("DOCUMENTURL", document.ReadAsString("PTC_UNIQUE"));
		c.Change("DATASOURCEID", Integer.valueOf(GetObjectID()));
		c.Change("DOCUMENTTYPEID", Integer.valueOf(((PTDocumentType) documentType).GetObjectID()));
		c.ReadDocument(file);
	}

	/** Reads the card's file again if it changed since (or if forced); the card is then dirty. */
	public void RefreshCardInMemory(IPTCard card, boolean justSummarize, boolean force, IPTDataSourceProvider provider)
	{
		File file = Document(card.GetDocumentURL());
		PTCard c = (PTCard) card;
		if (force || c.DocumentChanged(file))
			c.ReadDocument(file);
	}

	public void AttachDataSourceProvider(IPTCard card, IPTDataSourceProvider provider)
	{
		Document(card.GetDocumentURL());
	}

	/** The document's file; PTException -2147203840 when it is gone. */
	private static File Document(String path)
	{
		File file = new File(path == null ? "" : path);
		if (!file.isFile())
			throw new PTException("The document " + path + " was not found.", -2147203840);
		return file;
	}

	/** Copies the card's document to the card's index file (if it has none: indexfiles/card<id>.txt in the portal's folder). */
	public void DownloadDocument(IPTDocumentType documentType, IPTCard card, IPTDataSourceProvider provider)
	{
		PTCard c = (PTCard) card;
		File document = Document(card.GetDocumentURL());
		try
		{
			if (c.IndexFilePath() == null)
			{
				File folder = new File(ConfigPathResolver.GetProductPath("portal"), "indexfiles");
				folder.mkdirs();
				c.Change("INDEXFILE", new File(folder, "card" + c.GetObjectID() + ".txt").getPath());
				c.Store();
			}
			Files.copy(document.toPath(), Paths.get(c.IndexFilePath()), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new PTException(e, "The document " + document + " of card " + c.GetObjectID() + " could not be copied.", -2147203840);
		}
	}
}
