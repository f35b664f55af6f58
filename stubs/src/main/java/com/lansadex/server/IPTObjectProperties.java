// Stand-in for the portal platform's IPTObjectProperties (the platform is absent).
package com.lansadex.server;

public interface IPTObjectProperties
{
	/** Row 0 holds property ids (Integer), row 1 the values at the same positions. */
	void SetPropertyData(Object[][] data);
}
