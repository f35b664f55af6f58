// Stand-in for the portal platform's openlog service (the platform is absent): loggers of the
// portal's own log service.
package com.lansadex.openlog;

import com.lansadex.openkernel.factory.OKLogFactory;
import com.lansadex.openkernel.log.IOKLogComponent;
import com.lansadex.openkernel.log.IOKLogger;

public class OpenLogService
{
	public static IOKLogger GetLogger(IOKLogComponent component, Class cls)
	{
		return OKLogFactory.getInstance("Portal", true).GetLogger(component, cls);
	}
}
