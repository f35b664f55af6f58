// Stand-in for the portal platform's openkernel log factory (the platform is absent): one log
// service per name in this process.
package com.lansadex.openkernel.factory;

import com.lansadex.openkernel.config.IOKContext;
import com.lansadex.openkernel.impl.log.OKLogService;
import com.lansadex.openkernel.log.IOKLogService;

import java.util.HashMap;
import java.util.Map;

public class OKLogFactory
{
	private static final Map s_Services = new HashMap();

	public static synchronized IOKLogService getInstance(String name, boolean unused)
	{
		OKLogService service = (OKLogService) s_Services.get(name);
		if (service == null)
		{
			service = new OKLogService(name);
			s_Services.put(name, service);
		}
		return service;
	}

	public static IOKLogService getInstance(IOKContext context)
	{
		return getInstance(context.getComponentByType("log").getSettingValue("log:service-name", "AutomationServer"), true);
	}
}
