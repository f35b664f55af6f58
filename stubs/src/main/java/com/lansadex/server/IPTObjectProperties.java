// Stand-in for the portal platform's IPTObjectProperties (the platform is absent).
package com.lansadex.server;

public interface IPTObjectProperties
{
}
