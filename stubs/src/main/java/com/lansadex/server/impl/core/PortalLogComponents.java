// Stand-in for the portal platform's log components (the platform is absent).
package com.lansadex.server.impl.core;

import com.lansadex.openkernel.factory.OKLogFactory;
import com.lansadex.openkernel.log.IOKLogComponent;

public class PortalLogComponents
{
	public static final IOKLogComponent Directory = OKLogFactory.getInstance("Portal", true).GetComponent("Directory");
}
