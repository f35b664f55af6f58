// Stand-in for the portal platform's openkernel forward-only result set (the platform is absent).
package com.lansadex.openkernel.db;

public interface IOKDBForwardOnlyResultSet
{
	/** The next row, or null after the last. */
	IOKDBRow GetNextRow();

	void Close();
}
