// Stand-in for the portal platform's IAuthProvider (the platform is absent).
package com.lansadex.server.impl.users.providers;

public interface IAuthProvider
{
}
