// Stand-in for the portal platform's openkernel configuration factory (the platform is absent).
package com.lansadex.openkernel.factory;

import com.lansadex.openkernel.config.IOKContext;
import com.lansadex.openkernel.impl.config.OKContext;

public class OKConfigFactory
{
	public static IOKContext createInstance(String configPath, String contextName)
	{
		return new OKContext(configPath, contextName);
	}
}
