// Stand-in for the portal platform's IPTSAdmin (the platform is absent): what the search index
// holds.
package com.lansadex.server.search.admin;

public interface IPTSAdmin
{
	/** The ids of the class's objects in the index, from low to high (both included). */
	int[] getSearchableObjectIDsInRange(int classID, int low, boolean unused1, int high, boolean unused2, boolean onlyApplyGreaterThan);
}
