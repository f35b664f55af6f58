// Stand-in for the portal platform's IPTIndexer (the platform is absent).
package com.lansadex.server;

public interface IPTIndexer
{
}
