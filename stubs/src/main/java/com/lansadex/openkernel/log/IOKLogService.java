// Stand-in for the portal platform's openkernel log service (the platform is absent).
package com.lansadex.openkernel.log;

public interface IOKLogService
{
	IOKLogComponent GetComponent(String name);

	IOKLogger GetLogger(IOKLogComponent component, Class cls);

	String GetName();
}
