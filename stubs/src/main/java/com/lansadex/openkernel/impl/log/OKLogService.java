// Stand-in for the portal platform's openkernel log service (the platform is absent).
package com.lansadex.openkernel.impl.log;

import com.lansadex.openkernel.log.IOKLogComponent;
import com.lansadex.openkernel.log.IOKLogService;
import com.lansadex.openkernel.log.IOKLogger;

public class OKLogService implements IOKLogService
{
	private final String m_Name;

	public OKLogService(String name)
	{
		m_Name = name;
	}

	public IOKLogComponent GetComponent(String name)
	{
		return new OKLogComponent(name);
	}

	public IOKLogger GetLogger(IOKLogComponent component, Class cls)
	{
		return new OKLogger(this, (OKLogComponent) component);
	}

	public String GetName()
	{
		return m_Name;
	}

	static class OKLogComponent implements IOKLogComponent
	{
		final String m_Name;

		OKLogComponent(String name)
		{
			m_Name = name;
		}
	}
}
