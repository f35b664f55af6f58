// Stand-in for the portal platform's gadget interface (the platform is absent).
package com.lansadex.server;

public interface IPTGadget
{
	Object GetInterfaces(String name);
}
