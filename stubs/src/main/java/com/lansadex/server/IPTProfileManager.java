// Stand-in for the portal platform's IPTProfileManager (the platform is absent).
package com.lansadex.server;

public interface IPTProfileManager
{
	IPTObjectProperties GetUserProperties(int userID, boolean forEdit);
}
