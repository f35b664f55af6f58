// Stand-in for the portal platform's IPTUserGroup (the platform is absent).
package com.lansadex.server;

public interface IPTUserGroup
{
}
