// Stand-in for the portal platform's IPTFolder (the platform is absent).
package com.lansadex.server;

public interface IPTFolder
{
}
