// Stand-in for the portal platform's openkernel configuration (the platform is absent): one
// settings file per context, <config dir>/<context name>.conf, of "key = value" lines; '#' starts
// a comment. Every component type reads the same settings.
package com.lansadex.openkernel.impl.config;

import com.lansadex.openkernel.config.IOKComponent;
import com.lansadex.openkernel.config.IOKContext;
import com.lansadex.openkernel.config.IOKSetting;
import com.lansadex.openkernel.exceptions.OKConfigItemNotFoundException;
import com.lansadex.openkernel.exceptions.OKException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class OKContext implements IOKContext, IOKComponent
{
	private final Map m_Settings = new HashMap();

	public OKContext(String configPath, String contextName)
	{
		File file = new File(configPath, contextName + ".conf");
		if (!file.isFile())
			throw new OKException("No configuration file " + file.getAbsolutePath());
		try
		{
			for (String line : Files.readAllLines(file.toPath()))
			{
				int p = line.indexOf('=');
				if (line.trim().startsWith("#") || p < 0)
					continue;
				m_Settings.put(line.substring(0, p).trim(), line.substring(p + 1).trim());
			}
		}
		catch (IOException e)
		{
			throw new OKException("Cannot read configuration file " + file.getAbsolutePath(), e);
		}
	}

	public IOKComponent getComponentByType(String type)
	{
		return this;
	}

	public String getSettingValue(String key, String defaultValue)
	{
		String value = (String) m_Settings.get(key);
		return value == null ? defaultValue : value;
	}

	public int getSettingValue(String key, int defaultValue)
	{
		String value = (String) m_Settings.get(key);
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	public IOKSetting getSetting(String key)
	{
		final String value = (String) m_Settings.get(key);
		if (value == null)
			throw new OKConfigItemNotFoundException();
		return new IOKSetting()
		{
			public String getStringValue()
			{
				return value;
			}

			public int getIntValue()
			{
				return Integer.parseInt(value);
			}
		};
	}
}
