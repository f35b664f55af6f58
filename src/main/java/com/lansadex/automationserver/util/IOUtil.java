package com.lansadex.automationserver.util;

import java.io.File;

/**
 * File helpers.
 */
public class IOUtil
{
	/**
	 * Deletes a directory with everything in it; a path that does not exist is left alone.
	 * @return true if nothing is left at the path
	 */
	public static boolean deleteDir(String path)
	{
		return deleteDir(new File(path));
	}

	private static boolean deleteDir(File file)
	{
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			deleteDir(children[i]);
		return file.delete() || !file.exists();
	}
}
