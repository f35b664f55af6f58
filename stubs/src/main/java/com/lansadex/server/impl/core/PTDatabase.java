// Stand-in for the portal platform (absent): the stand-in's own access to the portal database,
// through the process's database service.
package com.lansadex.server.impl.core;

import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.openkernel.impl.db.OKDatabaseService;

import java.util.List;

public class PTDatabase
{
	/** Every row of the query (OKDBRow). */
	public static List Query(String sql, Object... params)
	{
		return OKDatabaseService.GetInstance().Query(sql, params);
	}

	/** The first row of the query, or null. */
	public static OKDBRow QueryRow(String sql, Object... params)
	{
		List rows = Query(sql, params);
		return rows.isEmpty() ? null : (OKDBRow) rows.get(0);
	}

	/** The rows of the query as a query result; a column labelled C<n> is column n. */
	public static PTQueryResult QueryResult(String sql, Object... params)
	{
		return new PTQueryResult(Query(sql, params));
	}

	public static int Update(String sql, Object... params)
	{
		return OKDatabaseService.GetInstance().Update(sql, params);
	}
}
