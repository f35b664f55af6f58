// Stand-in for the portal platform's IPTProfileSource (the platform is absent).
package com.lansadex.server;

public interface IPTProfileSource
{
}
