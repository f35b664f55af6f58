// Stand-in for the portal platform's XPDirectory (the platform is absent).
package com.lansadex.openfoundation.io;

import java.io.File;

import com.lansadex.openfoundation.util.XPException;

/** A directory named by a path. */
public class XPDirectory extends XPFileSystemObject
{
	private final File m_Directory;

	public XPDirectory(String path)
	{
		m_Directory = new File(path);
	}

	/** True when the path names an existing directory. */
	public boolean Exists()
	{
		return m_Directory.isDirectory();
	}

	/** Creates the directory and any missing parents; throws XPException when it cannot. */
	public void Create()
	{
		if (!m_Directory.mkdirs() && !m_Directory.isDirectory())
			throw new XPException("Could not create the directory '" + m_Directory.getPath() + "'");
	}
}
