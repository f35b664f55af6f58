// Stand-in for the portal platform's PTProviderPool (the platform is absent).
package com.lansadex.server.impl.directory.utils;

public class PTProviderPool
{
}
