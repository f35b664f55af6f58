// Stand-in for the portal platform's IPTCatalog (the platform is absent).
package com.lansadex.server;

public interface IPTCatalog
{
}
