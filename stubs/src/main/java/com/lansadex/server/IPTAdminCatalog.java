// Stand-in for the portal platform's IPTAdminCatalog (the platform is absent).
package com.lansadex.server;

public interface IPTAdminCatalog
{
}
