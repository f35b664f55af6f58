// Stand-in for the portal platform's IPTState (the platform is absent).
package com.lansadex.server;

public interface IPTState
{
}
