// Stand-in for the portal platform's IPTTempfile (the platform is absent): a card's index file.
package com.lansadex.server;

public interface IPTTempfile
{
	void Delete(boolean unused);
}
