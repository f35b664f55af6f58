// Stand-in for the portal platform's internal session access (the platform is absent).
package com.lansadex.server.impl.core;

public interface IInternalPTSession
{
	InternalSession GetInternalSession();
}
