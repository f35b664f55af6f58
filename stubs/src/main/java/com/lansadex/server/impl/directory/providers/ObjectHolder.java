// Stand-in for the portal platform's ObjectHolder (the platform is absent): an out parameter.
package com.lansadex.server.impl.directory.providers;

public class ObjectHolder
{
	public Object value;
}
