// Stand-in for the portal platform's IPTTaxonomist (the platform is absent).
package com.lansadex.server;

public interface IPTTaxonomist
{
	int GetSettings();

	/** The ids of the destination folders. */
	Object[] GetDestinationFolders();
}
