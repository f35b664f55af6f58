// Stand-in for the portal platform's IPTAccessList (the platform is absent).
package com.lansadex.server;

public interface IPTAccessList
{
}
