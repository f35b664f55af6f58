// Stand-in for the portal platform's IPTAdminFolder (the platform is absent).
package com.lansadex.server;

public interface IPTAdminFolder
{
}
