// Stand-in for the portal platform's gadget state (the platform is absent): the named values a
// gadget's content is rendered with.
package com.lansadex.server.impl.portlet;

import com.lansadex.server.IPTState;

import java.util.LinkedHashMap;
import java.util.Map;

public class PTState implements IPTState
{
	private final Map m_Values = new LinkedHashMap();

	public void Add(String name, String value, int type, boolean overwrite)
	{
		if (overwrite || !m_Values.containsKey(name))
			m_Values.put(name, value);
	}

	/** The names and values added, in order. */
	Map GetValues()
	{
		return m_Values;
	}
}
