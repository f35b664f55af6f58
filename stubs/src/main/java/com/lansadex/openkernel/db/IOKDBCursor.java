// Stand-in for the portal platform's openkernel database cursor (the platform is absent).
// Parameters are numbered from 0.
package com.lansadex.openkernel.db;

import com.lansadex.openfoundation.util.XPDateTime;

public interface IOKDBCursor
{
	void SetInt(int index, int value);

	void SetString(int index, String value);

	void SetDate(int index, XPDateTime value);

	/** Runs the query and keeps up to maxRows rows; -1 keeps them all. */
	IOKDBResultSet Open(int maxRows);

	IOKDBResultSet Open(IOKDBTransaction transaction, int maxRows);

	/** Runs the query in the transaction and reads its rows one at a time. */
	IOKDBForwardOnlyResultSet OpenReader(IOKDBTransaction transaction);
}
