// Stand-in for the portal platform's IPTAuthSource (the platform is absent).
package com.lansadex.server;

public interface IPTAuthSource
{
}
