// Stand-in for the portal platform's IPTProviderPool (the platform is absent).
package com.lansadex.server.impl.directory.utils;

public interface IPTProviderPool
{
}
