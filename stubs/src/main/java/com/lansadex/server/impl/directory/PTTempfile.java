// Stand-in for the portal platform's temporary file (the platform is absent): a card's index file,
// the file named by the card's INDEXFILE column.
package com.lansadex.server.impl.directory;

import com.lansadex.server.IPTTempfile;

import java.io.File;

public class PTTempfile implements IPTTempfile
{
	private final PTCard m_Card;

	PTTempfile(PTCard card)
	{
		m_Card = card;
	}

	/** Deletes the file, if the card has one, and takes it from the card. */
	public void Delete(boolean unused)
	{
		String path = m_Card.IndexFilePath();
		if (path != null)
		{
			new File(path).delete();
			m_Card.Change("INDEXFILE", null);
		}
	}

	public int GetFileSize()
	{
		String path = m_Card.IndexFilePath();
		return path == null ? 0 : (int) new File(path).length();
	}

	public String GetFullPath()
	{
		String path = m_Card.IndexFilePath();
		return path == null ? "" : new File(path).getAbsolutePath();
	}
}
