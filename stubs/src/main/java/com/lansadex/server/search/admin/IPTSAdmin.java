// Stand-in for the portal platform's IPTSAdmin (the platform is absent).
package com.lansadex.server.search.admin;

public interface IPTSAdmin
{
}
