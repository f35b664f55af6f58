// Stand-in for the portal platform's openkernel database row (the platform is absent). Columns are
// found by name, in any case, or by position from 0.
package com.lansadex.openkernel.db;

import com.lansadex.openfoundation.util.XPDateTime;

public interface IOKDBRow
{
	String GetString(String column);

	String GetString(int column);

	int GetInt(String column);

	int GetInt(int column);

	XPDateTime GetDate(String column);

	XPDateTime GetDate(int column);

	byte[] GetBlob(String column);

	/** The value as read; dates as XPDateTime, null for SQL NULL. */
	Object GetColumn(String column);
}
