// Stand-in for the portal platform's gadget state interface (the platform is absent): named values
// a gadget's content is rendered with.
package com.lansadex.server;

public interface IPTState
{
	void Add(String name, String value, int type, boolean overwrite);
}
