// Stand-in for the portal platform's ObjectHolder (the platform is absent).
package com.lansadex.server.impl.directory.providers;

public class ObjectHolder
{
}
