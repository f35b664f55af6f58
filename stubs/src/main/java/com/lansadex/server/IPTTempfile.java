// Stand-in for the portal platform's IPTTempfile (the platform is absent).
package com.lansadex.server;

public interface IPTTempfile
{
}
