// Stand-in for the portal platform's IPTCommunityTemplate (the platform is absent).
package com.lansadex.server;

public interface IPTCommunityTemplate
{
}
