package com.lansadex.automationserver.server;

import com.lansadex.openkernel.util.IPkgSQL;
import com.lansadex.openkernel.util.OpenQueryHelper;
import com.lansadex.server.impl.core.Global;

/**
 * Provide SQL solutions that account for database syntax.
 */
public class AutomationServerPkgSQL implements IPkgSQL {
	public static final String QUERY_ADMIN_LOGIN = "QUERY_ADMIN_LOGIN";
	
	// SQL queries are keyed by the type of connection being used, the type of database API used to
	// access the database, the key describing the query, and the query itself.  The query itself
	// is standard SQL, with curly braces, {}, identifying arguments to provide dynamically.  The
	// order in which arguments are specified MUST correspond with the order the arguments are
	// in the parameter list. For updates, inserts, and deletes, use placeholders for parameters
	// instead of providing values.

	private static final String[][] dbQueries = {
		{"T", "ANSI", QUERY_ADMIN_LOGIN, "SELECT LOGINNAME, PASSWORD FROM PTUSERS WHERE OBJECTID = 1"}
	};
	
	// =================== The following code is used to retrieve SQL queries ===================
	private static AutomationServerPkgSQL instance = new AutomationServerPkgSQL();
	/**
	 * Created lazily on the first query, so the database service from PTAutomationServer only has
	 * to exist by then.
	 */
	private OpenQueryHelper helper;

	/**
	 * Synchronized so the lazy helper setup runs once even with concurrent callers; both overloads
	 * share the same check.
	 */
	public static synchronized String GetQuery(String id)
	{
		if (instance.helper == null)
		{
			instance.helper = new OpenQueryHelper(PTAutomationServer.getDatabaseService(), dbQueries, "com.lansadex.automationserver.server");
			instance.helper.Init();
		}
		return instance.helper.GetQuery(id);
	}

	public static synchronized String GetQuery(String id, Object[] formattingArgs)
	{
		if (instance.helper == null)
		{
			instance.helper = new OpenQueryHelper(PTAutomationServer.getDatabaseService(), dbQueries, "com.lansadex.automationserver.server");
			instance.helper.Init();
		}
		String sql = instance.helper.GetQuery(id);
		// Tokens are replaced in array order, so formattingArgs must follow the order the query
		// expects.
		return Global.ReplaceTokens(sql, formattingArgs);
	}

	/**
	 * Returns the shared static array itself.
	 */
	public String[][] RegisterQueries() { return dbQueries; }
}
