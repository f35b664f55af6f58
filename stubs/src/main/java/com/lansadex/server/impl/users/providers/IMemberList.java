// Stand-in for the portal platform's IMemberList (the platform is absent).
package com.lansadex.server.impl.users.providers;

public interface IMemberList
{
}
