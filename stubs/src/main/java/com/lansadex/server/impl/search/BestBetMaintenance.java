// Stand-in for the portal platform's best bet maintenance (the platform is absent): best bets are
// mapping documents of the search server, in their own namespace; the search server is the
// search index of the portal database.
package com.lansadex.server.impl.search;

import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.openkernel.search.ISearchConnection;
import com.lansadex.openkernel.search.ISearchService;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.directory.PTCatalog;
import com.lansadex.server.marshalers.PTException;

public class BestBetMaintenance
{
	/** Connect to the index server (not to a query server). */
	public static final int USE_INDEX_SERVER = 1;

	/** The mapping type of best bets. */
	public static final String BEST_BET_MAPPING_TYPE = "bestbet";

	/** The namespace of best bet mapping documents. */
	public static final String BEST_BET_NAMESPACE = "bestbets";

	/** A connection to the search server; throws PTException when the server is switched off. */
	public static ISearchConnection _GetSearchServerConnection(InternalSession is, ISearchService service, int server)
	{
		if (!PTCatalog.VerifyIndexServerStatusAndLogErrors(is.GetSession()))
			throw new PTException("The search server is switched off.", -2147204351);
		return new ISearchConnection()
		{
		};
	}

	/** The session user's language: the language of the personal setting strLocale (e.g. "en" of "en_US"), else "en". */
	public static String _GetLanguage(InternalSession is)
	{
		OKDBRow row = PTDatabase.QueryRow("SELECT SETTINGVALUE FROM PTPERSONALSETTINGS WHERE USERID = ? AND SETTINGNAME = 'strLocale'", is.GetSessionInfo().GetCurrentUserID());
		String locale = row == null ? null : row.GetString("SETTINGVALUE");
		if (locale == null || locale.length() == 0)
			return "en";
		int p = locale.indexOf('_');
		return p < 0 ? locale : locale.substring(0, p);
	}
}
