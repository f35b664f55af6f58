// Stand-in for the portal platform's openkernel configuration setting (the platform is absent).
package com.lansadex.openkernel.config;

public interface IOKSetting
{
	String getStringValue();

	int getIntValue();
}
