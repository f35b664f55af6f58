// Stand-in for the portal platform's openfoundation file system object (the platform is absent).
package com.lansadex.openfoundation.io;

import java.io.File;

public class XPFileSystemObject
{
	public static String GetPathSeparator()
	{
		return File.separator;
	}
}
