// Stand-in for the portal platform's IPTSearchMaintenance (the platform is absent).
package com.lansadex.server;

public interface IPTSearchMaintenance
{
}
