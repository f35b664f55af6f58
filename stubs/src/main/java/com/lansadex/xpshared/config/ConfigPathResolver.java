// Stand-in for the portal platform's product path resolver (the platform is absent): a product's
// folder is the setting product-path:<product>, by default the working directory.
package com.lansadex.xpshared.config;

import com.lansadex.server.PortalObjectsFactory;

public class ConfigPathResolver
{
	public static String GetProductPath(String product)
	{
		return PortalObjectsFactory.GetContext().getComponentByType("paths")
			.getSettingValue("product-path:" + product, System.getProperty("user.dir"));
	}
}
