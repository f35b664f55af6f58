// Stand-in for the portal platform's IPTExternalOperation (the platform is absent).
package com.lansadex.server;

public interface IPTExternalOperation
{
}
