// Stand-in for the portal platform's IPTTempfile (the platform is absent): a card's index file.
package com.lansadex.server;

public interface IPTTempfile
{
	void Delete(boolean unused);

	/** The file's length in bytes; 0 when there is no file. */
	int GetFileSize();

	/** The file's path; "" when there is none. */
	String GetFullPath();
}
