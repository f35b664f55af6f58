// Stand-in for the portal platform's IPTJobKilled (the platform is absent): tells a long task
// that its job is to stop.
package com.lansadex.server.impl.directory;

public interface IPTJobKilled
{
	boolean IsShutdownRequested();
}
