// Stand-in for the portal platform's openlog server (the platform is absent): the log service of
// this process with a given name, and its components.
package com.lansadex.openlog.receiver;

import java.util.HashMap;
import java.util.Map;

public class OpenLogServer
{
	private final Map m_Components = new HashMap();

	public synchronized OpenLogServerComponent GetServerComponent(String name)
	{
		OpenLogServerComponent c = (OpenLogServerComponent) m_Components.get(name);
		if (c == null)
		{
			c = new OpenLogServerComponent();
			m_Components.put(name, c);
		}
		return c;
	}

	synchronized OpenLogServerComponent FindComponent(String name)
	{
		return (OpenLogServerComponent) m_Components.get(name);
	}
}
