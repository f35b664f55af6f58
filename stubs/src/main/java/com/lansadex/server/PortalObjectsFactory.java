// Stand-in for the portal platform's object factory (the platform is absent).
package com.lansadex.server;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPPropertyBag;
import com.lansadex.openkernel.config.IOKContext;
import com.lansadex.openkernel.factory.OKDBFactory;
import com.lansadex.server.impl.core.PTSession;
import com.lansadex.server.impl.portlet.PTState;

public class PortalObjectsFactory
{
	private static IOKContext s_Context;

	public static synchronized void Init(IOKContext context)
	{
		s_Context = context;
		OKDBFactory.getInstance(context);
	}

	/** The configuration the factory was initialized with. */
	public static IOKContext GetContext()
	{
		return s_Context;
	}

	public static IPTSession CreateSession()
	{
		return new PTSession();
	}

	public static IXPPropertyBag CreatePropertyBag()
	{
		return new XPPropertyBag();
	}

	public static IPTState CreateState()
	{
		return new PTState();
	}
}
