// Stand-in for the portal platform's openkernel configuration component (the platform is absent).
package com.lansadex.openkernel.config;

public interface IOKComponent
{
	String getSettingValue(String key, String defaultValue);

	int getSettingValue(String key, int defaultValue);

	/** @throws com.lansadex.openkernel.exceptions.OKConfigItemNotFoundException if the key is absent */
	IOKSetting getSetting(String key);
}
