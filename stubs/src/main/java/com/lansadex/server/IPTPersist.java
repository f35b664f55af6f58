// Stand-in for the portal platform's IPTPersist (the platform is absent).
package com.lansadex.server;

public interface IPTPersist
{
	boolean GetDirty();

	void SetDirty(boolean dirty);
}
