// Stand-in for the portal platform's ISyncProvider (the platform is absent).
package com.lansadex.server.impl.users.providers;

public interface ISyncProvider
{
}
