// Stand-in for the portal platform's IPTJobKilled (the platform is absent).
package com.lansadex.server.impl.directory;

public interface IPTJobKilled
{
}
