// Stand-in for the portal platform's IProfileProvider (the platform is absent).
package com.lansadex.server.impl.users.providers;

public interface IProfileProvider
{
}
