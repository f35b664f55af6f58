// Stand-in for the portal platform's IPTDataSource (the platform is absent).
package com.lansadex.server;

public interface IPTDataSource
{
}
