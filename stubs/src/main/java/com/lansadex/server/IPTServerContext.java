// Stand-in for the portal platform's server object interface (the platform is absent).
package com.lansadex.server;

public interface IPTServerContext
{
	int GetOwnerID();
}
