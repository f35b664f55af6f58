// Stand-in for the portal platform's XPFile (the platform is absent).
package com.lansadex.openfoundation.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import com.lansadex.openfoundation.util.XPException;

/** A file named by a path. */
public class XPFile extends XPFileSystemObject
{
	private final File m_File;

	public XPFile(String path)
	{
		m_File = new File(path);
	}

	/** True when the path names an existing file. */
	public boolean Exists()
	{
		return m_File.isFile();
	}

	/** Creates the file, or empties it when it exists, and returns a UTF-8 text writer on it; throws XPException when it cannot. */
	public XPFileWriter CreateText()
	{
		try
		{
			return new XPFileWriter(new OutputStreamWriter(new FileOutputStream(m_File, false), StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new XPException("Could not create the file '" + m_File.getPath() + "'", e);
		}
	}
}
