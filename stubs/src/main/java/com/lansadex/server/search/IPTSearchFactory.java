// Stand-in for the portal platform's IPTSearchFactory (the platform is absent).
package com.lansadex.server.search;

import com.lansadex.server.search.admin.IPTSAdmin;

public interface IPTSearchFactory
{
	IPTSAdmin createAdmin();
}
