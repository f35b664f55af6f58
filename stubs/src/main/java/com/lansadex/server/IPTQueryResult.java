// Stand-in for the portal platform's query result interface (the platform is absent).
package com.lansadex.server;

import com.lansadex.openfoundation.util.XPDateTime;

public interface IPTQueryResult
{
	int RowCount();

	int ItemAsInt(int row, int column);

	String ItemAsString(int row, int column);

	XPDateTime ItemAsXPDateTime(int row, int column);
}
