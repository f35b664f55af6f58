// Stand-in for the portal platform's openkernel database cursor (the platform is absent).
package com.lansadex.openkernel.db;

public interface IOKDBCursor
{
	/** Runs the query and keeps up to maxRows rows; -1 keeps them all. */
	IOKDBResultSet Open(int maxRows);
}
