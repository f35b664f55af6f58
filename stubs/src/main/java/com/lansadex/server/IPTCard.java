// Stand-in for the portal platform's IPTCard (the platform is absent).
package com.lansadex.server;

public interface IPTCard
{
}
