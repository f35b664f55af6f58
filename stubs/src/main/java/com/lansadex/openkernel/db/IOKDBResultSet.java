// Stand-in for the portal platform's openkernel database result set (the platform is absent).
package com.lansadex.openkernel.db;

public interface IOKDBResultSet
{
	boolean IsEmpty();

	int GetNumRows();

	IOKDBRow GetRow(int index);
}
