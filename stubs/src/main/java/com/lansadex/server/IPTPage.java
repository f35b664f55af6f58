// Stand-in for the portal platform's IPTPage (the platform is absent).
package com.lansadex.server;

public interface IPTPage
{
}
