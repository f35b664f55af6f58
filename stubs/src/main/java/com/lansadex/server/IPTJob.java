// Stand-in for the portal platform's job interface (the platform is absent).
package com.lansadex.server;

public interface IPTJob
{
	int GetSettingsAsInt(int setting);

	IPTQueryResult QueryJobList();

	String GetName();
}
