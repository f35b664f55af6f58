// Stand-in for the portal platform's IPTPersist (the platform is absent).
package com.lansadex.server;

import com.lansadex.openfoundation.util.IXPPropertyBag;

public interface IPTPersist
{
	boolean GetDirty();

	void SetDirty(boolean dirty);

	/** Writes the object's properties to the bag. */
	void Save(IXPPropertyBag properties);
}
