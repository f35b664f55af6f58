// Stand-in for the portal platform's IPTAccessList (the platform is absent): an object's access
// control list.
package com.lansadex.server;

public interface IPTAccessList
{
	void Clear();

	void Merge(IPTAccessList other);

	/** The number of entries. */
	int GetCount();
}
