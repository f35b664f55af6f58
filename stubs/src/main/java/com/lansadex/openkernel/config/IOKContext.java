// Stand-in for the portal platform's openkernel configuration context (the platform is absent).
package com.lansadex.openkernel.config;

public interface IOKContext
{
	IOKComponent getComponentByType(String type);
}
