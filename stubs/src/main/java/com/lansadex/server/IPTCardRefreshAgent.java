// Stand-in for the portal platform's IPTCardRefreshAgent (the platform is absent).
package com.lansadex.server;

public interface IPTCardRefreshAgent
{
}
