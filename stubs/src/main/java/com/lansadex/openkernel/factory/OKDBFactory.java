// Stand-in for the portal platform's openkernel database factory (the platform is absent): one
// database service per process, over the JDBC URL, user and password of the settings
// database:url, database:user, database:password; database:type names the SQL dialect whose
// registered texts are preferred (ANSI texts are the fallback).
package com.lansadex.openkernel.factory;

import com.lansadex.openkernel.config.IOKComponent;
import com.lansadex.openkernel.config.IOKContext;
import com.lansadex.openkernel.db.IOKDatabaseService;
import com.lansadex.openkernel.impl.db.OKDatabaseService;

public class OKDBFactory
{
	private static OKDatabaseService s_Service;

	public static synchronized IOKDatabaseService getInstance(IOKContext context)
	{
		IOKComponent settings = context.getComponentByType("database");
		String url = settings.getSettingValue("database:url", "");
		if (s_Service == null || !s_Service.GetURL().equals(url))
			s_Service = new OKDatabaseService(url, settings.getSettingValue("database:user", ""),
				settings.getSettingValue("database:password", ""), settings.getSettingValue("database:type", "ANSI"));
		return s_Service;
	}
}
