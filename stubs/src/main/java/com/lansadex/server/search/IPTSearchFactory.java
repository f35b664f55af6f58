// Stand-in for the portal platform's IPTSearchFactory (the platform is absent).
package com.lansadex.server.search;

public interface IPTSearchFactory
{
}
