// Stand-in for the portal platform's community template interface (the platform is absent).
package com.lansadex.server;

public interface IPTCommunityTemplate
{
	int GetObjectID();
}
