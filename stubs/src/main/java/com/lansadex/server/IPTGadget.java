// Stand-in for the portal platform's IPTGadget (the platform is absent).
package com.lansadex.server;

public interface IPTGadget
{
}
