// Stand-in for the portal platform's openkernel LOB update command (the platform is absent).
package com.lansadex.openkernel.db;

public interface IOKDBLOBUpdateCommand
{
	void Execute();
}
