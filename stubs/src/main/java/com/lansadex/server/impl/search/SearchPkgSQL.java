// Stand-in for the portal platform's SQL texts of search (the platform is absent): best bets are
// rows of PTBESTBETS, their targets rows of PTBESTBETTARGETS in the order of RANK.
package com.lansadex.server.impl.search;

public class SearchPkgSQL
{
	/** Bind: the trigger. Column 0: the number of best bets with that trigger. */
	private static final String QUERY_SEARCH_BEST_BET_LIST_COUNT =
		"SELECT COUNT(*) AS N FROM PTBESTBETS WHERE SEARCHSTRING = ?";

	/** Every best bet target, ordered by trigger, then by rank. */
	private static final String QUERY_ALL_BEST_BET_TARGETS =
		"SELECT B.SEARCHSTRING AS searchstring, B.LOCALELANG AS localelang, T.TARGETID AS id, T.TARGETTYPE AS type"
		+ " FROM PTBESTBETS B JOIN PTBESTBETTARGETS T ON T.BESTBETID = B.OBJECTID ORDER BY B.SEARCHSTRING, T.RANK, T.TARGETID";

	public static String GetQuery(String key)
	{
		if ("QUERY_SEARCH_BEST_BET_LIST_COUNT".equals(key))
			return QUERY_SEARCH_BEST_BET_LIST_COUNT;
		if ("QUERY_ALL_BEST_BET_TARGETS".equals(key))
			return QUERY_ALL_BEST_BET_TARGETS;
		throw new IllegalArgumentException("No search query " + key + ".");
	}
}
