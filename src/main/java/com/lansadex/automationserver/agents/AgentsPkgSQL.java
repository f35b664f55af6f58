/*
 * Holds the SQL texts that the automation agents run against the portal database, each filed under
 * a string ID, and hands them out through two static GetQuery methods. The single instance is
 * created when the class loads. The first GetQuery call builds an OpenQueryHelper from the
 * database service and the dbQueries table, and later calls reuse it. The one-argument form
 * returns the stored text as it is. The two-argument form also splices caller values into the
 * numbered {n} tokens. Any ? markers are left for the caller to bind.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.openkernel.util.IPkgSQL;
import com.lansadex.openkernel.util.OpenQueryHelper;
import com.lansadex.server.impl.core.Global;

public class AgentsPkgSQL implements IPkgSQL
{
      /**
       * Each ID string is spelled exactly like its constant and like the third column of its
       * dbQueries row, which is the key handed to the helper, so keep the two in step when
       * renaming or adding a query.
       */
      public static final String QUERY_ALL_CRAWLERS = "QUERY_ALL_CRAWLERS";
      /**
       * Despite their names, the rows for these two IDs only SELECT CardID values whose
       * ExpirationDate is earlier than the bound value and delete nothing. The crawled variant
       * binds the crawler ID first and the cutoff second.
       */
      public static final String DELETE_EXPIRED_NONCRAWLER_CARDS = "DELETE_EXPIRED_NONCRAWLER_CARDS";
      public static final String DELETE_EXPIRED_CRAWLED_CARDS = "DELETE_EXPIRED_CRAWLED_CARDS";
      /**
       * Both fix rows set the date column to null wherever it is at or before the bound value, so
       * those cards no longer match the RefreshDate < ? filters below.
       */
      public static final String FIX_REFRESH_DATE = "FIX_REFRESH_DATE";
      public static final String FIX_EXPIRATION_DATE = "FIX_EXPIRATION_DATE";
      /**
       * The ? order is LastRefreshed, RefreshDate, CardID. The NEVER_REFRESH variant binds only
       * LastRefreshed and CardID and leaves RefreshDate untouched.
       */
      public static final String SUCCESSFULLY_REFRESHED = "SUCCESSFULLY_REFRESHED";
      public static final String SUCCESSFULLY_REFRESHED_NEVER_REFRESH = "SUCCESSFULLY_REFRESHED_NEVER_REFRESH";
      public static final String QUERY_CRAWLER = "QUERY_CRAWLER";
      /**
       * The plain and ALL variants differ only in the extra RefreshDate < ? filter. The
       * NOT_CRAWLED variants take no crawler ID because they match CrawlerID IS null. Every
       * variant except the first two also returns DataSourceID as the second column and sorts by
       * it, which shifts later column positions by one.
       */
      public static final String QUERY_CARDS_TO_BE_REFRESHED = "QUERY_CARDS_TO_BE_REFRESHED";
      public static final String QUERY_ALL_CARDS_TO_BE_REFRESHED = "QUERY_ALL_CARDS_TO_BE_REFRESHED";
      public static final String QUERY_NOT_CRAWLED_CARDS_TO_BE_REFRESHED = "QUERY_NOT_CRAWLED_CARDS_TO_BE_REFRESHED";
      public static final String QUERY_ALL_NOT_CRAWLED_CARDS_TO_BE_REFRESHED = "QUERY_ALL_NOT_CRAWLED_CARDS_TO_BE_REFRESHED";
      public static final String QUERY_DELETED_CRAWLER_CARDS_TO_BE_REFRESHED = "QUERY_DELETED_CRAWLER_CARDS_TO_BE_REFRESHED";
      public static final String QUERY_ALL_DELETED_CRAWLER_CARDS_TO_BE_REFRESHED = "QUERY_ALL_DELETED_CRAWLER_CARDS_TO_BE_REFRESHED";
      /**
       * {0} is spliced into IN({0}) as comma-separated text, for example "12,15,20", so the row
       * count depends on how many IDs are listed.
       */
      public static final String SELECT_CARDS_TO_BE_REFRESHED = "SELECT_CARDS_TO_BE_REFRESHED";
      public static final String SELECT_FOLDER_STATUS = "SELECT_FOLDER_STATUS";
      /**
       * Both temporary tables are emptied by auth source. INSERT_USER_LINK fills PTSyncMembers
       * with one row per user and group. COPY_TEMP_GROUP_MEMBERSHIPS then moves that auth source's
       * rows into PTUserLinks with ISDYNAMIC 0 and ISSTATIC 1.
       */
      public static final String CLEAN_TEMP_GROUP_LINKS = "CLEAN_TEMP_GROUP_LINKS";
      public static final String CLEAN_TEMP_GROUP_MEMBERSHIPS = "CLEAN_TEMP_GROUP_MEMBERSHIPS";
      /**
       * Group signatures hold one row per GROUPID in PTUSERGROUPSIGNATURES. CLEAR deletes it,
       * INSERT binds group then signature, and UPDATE binds signature then group.
       */
      public static final String CLEAR_GROUP_SIGNATURE = "CLEAR_GROUP_SIGNATURE";
      public static final String COPY_TEMP_GROUP_MEMBERSHIPS = "COPY_TEMP_GROUP_MEMBERSHIPS";
      /**
       * This row and UPDATE_SEARCH_STATUS_INCOMPLETE_USERS find their targets through a subquery
       * on PTUsers by AuthSourceID. They have to run before DELETE_INCOMPLETE_USERS, because once
       * those users are gone the subquery matches nothing.
       */
      public static final String DELETE_ADMINFOLDER_OBJECTS_INCOMPLETE_USERS = "DELETE_ADMINFOLDER_OBJECTS_INCOMPLETE_USERS";
      public static final String DELETE_INCOMPLETE_USERS = "DELETE_INCOMPLETE_USERS";
      public static final String INSERT_GROUP_LINK = "INSERT_GROUP_LINK";
      public static final String INSERT_GROUP_SIGNATURE = "INSERT_GROUP_SIGNATURE";
      public static final String INSERT_USER_LINK = "INSERT_USER_LINK";
      /**
       * NEGATIVE flips the sign of ObjectID for users within an inclusive ID range, an auth source
       * and a group, binding min, max, auth source and group in that order. POSITIVE flips back
       * every ID below the bound. For example, with range 100 to 900 user 500 becomes -500, and
       * POSITIVE with bound 0 turns it back into 500.
       */
      public static final String MAKE_USER_IDS_NEGATIVE = "MAKE_USER_IDS_NEGATIVE";
      public static final String MAKE_USER_IDS_POSITIVE = "MAKE_USER_IDS_POSITIVE";
      /**
       * A user counts as a direct member when its PTUserLinks row has ISSTATIC or ISDYNAMIC equal
       * to 1. The range variant binds min and max ObjectID, both inclusive, before the group ID.
       */
      public static final String QUERY_DIRECT_USERS_IN_GROUP = "QUERY_DIRECT_USERS_IN_GROUP";
      public static final String QUERY_DIRECT_USERS_IN_GROUP_WITH_RANGE = "QUERY_DIRECT_USERS_IN_GROUP_WITH_RANGE";
      /**
       * Both by-name lookups compare UPPER(AUTHUNIQUENAME) with the bound value as given, so the
       * caller has to pass it in upper case or nothing matches.
       */
      public static final String QUERY_GROUP_BY_UNIQUENAME = "QUERY_GROUP_BY_UNIQUENAME";
      public static final String QUERY_GROUP_SIGNATURE = "QUERY_GROUP_SIGNATURE";
      /**
       * {0} is spliced in as the aggregate function name, for example "MAX", which gives SELECT
       * MAX(ObjectID) AS LIMOBJID. The QUERY_MINMAX_USERID_IN_SIGNATURE row below works the same
       * way, but its result column is agglim.
       */
      public static final String QUERY_MINMAX_DIRECT_USERID_IN_GROUP = "QUERY_MINMAX_DIRECT_USERID_IN_GROUP";
      public static final String QUERY_MINMAX_USERID_IN_AUTHSOURCE = "QUERY_MINMAX_USERID_IN_AUTHSOURCE";
      public static final String QUERY_NUM_DIRECT_USERS_IN_GROUP = "QUERY_NUM_DIRECT_USERS_IN_GROUP";
      public static final String QUERY_NUM_USERS_IN_AUTHSOURCE = "QUERY_NUM_USERS_IN_AUTHSOURCE";
      /**
       * Binds min, max, auth source and group in the same order as MAKE_USER_IDS_NEGATIVE and
       * counts the same set of users through PTVGroupMembership.
       */
      public static final String QUERY_NUM_USERS_IN_RANGE = "QUERY_NUM_USERS_IN_RANGE";
      public static final String QUERY_USER_BY_UNIQUENAME = "QUERY_USER_BY_UNIQUENAME";
      public static final String QUERY_USERS_IN_AUTHSOURCE = "QUERY_USERS_IN_AUTHSOURCE";
      public static final String QUERY_USERS_IN_AUTHSOURCE_WITH_RANGE = "QUERY_USERS_IN_AUTHSOURCE_WITH_RANGE";
      /**
       * The ? markers fill STATUS, then AUTHSOURCEID, then the parent group whose PTGROUPLINKS
       * children are copied into PTSYNCLINKS.
       */
      public static final String RECOVER_GROUP_LINKS = "RECOVER_GROUP_LINKS";
      /**
       * The stored text is only the procedure name with three ? markers, not a full statement.
       */
      public static final String RUN_GIG_REBUILD_PROC = "RUN_GIG_REBUILD_PROC";
      /**
       * The group ID is bound twice, as the first and third ?, with the auth source second. The
       * NOT IN subquery skips users already linked to that group, so running it again adds only
       * users not yet linked.
       */
      public static final String UPDATE_AUTHSOURCE_EVERYONE_MEMBERSHIP = "UPDATE_AUTHSOURCE_EVERYONE_MEMBERSHIP";
      public static final String UPDATE_GROUP_SIGNATURE = "UPDATE_GROUP_SIGNATURE";
      public static final String UPDATE_SEARCH_STATUS_INCOMPLETE_USERS = "UPDATE_SEARCH_STATUS_INCOMPLETE_USERS";
      /**
       * Signature rows are keyed by profilesourceid plus userid. DELETE_SIGNATURES_IN_RANGE binds
       * the profile source and then an inclusive userid range.
       */
      public static final String DELETE_ALL_SIGNATURES = "DELETE_ALL_SIGNATURES";
      public static final String DELETE_SIGNATURE = "DELETE_SIGNATURE";
      public static final String DELETE_SIGNATURES_IN_RANGE = "DELETE_SIGNATURES_IN_RANGE";
      public static final String INSERT_SIGNATURE = "INSERT_SIGNATURE";
      public static final String QUERY_MINMAX_USERID_IN_SIGNATURE = "QUERY_MINMAX_USERID_IN_SIGNATURE";
      public static final String QUERY_SIGNATURE = "QUERY_SIGNATURE";
      /**
       * The profile-source test sits inside the outer-join condition rather than the WHERE clause,
       * so members without a signature still appear, with a null signature. The ? order is profile
       * source, then group, and the PROPERTY_VALUE variant puts the property ID between them. The
       * {oj ...} blocks are JDBC outer-join escapes, not numbered tokens.
       */
      public static final String SELECT_GROUP_MEMBERS = "SELECT_GROUP_MEMBERS";
      public static final String SELECT_GROUP_MEMBERS_AUTHNAME = "SELECT_GROUP_MEMBERS_AUTHNAME";
      public static final String SELECT_GROUP_MEMBERS_PROPERTY_VALUE = "SELECT_GROUP_MEMBERS_PROPERTY_VALUE";
      public static final String UPDATE_SIGNATURE = "UPDATE_SIGNATURE";
      /**
       * Table and column names arrive as tokens, {0} to {8} here and {0} to {6} in the NO_CLASSID
       * form. The last token is appended after the closing parenthesis, so it takes whatever
       * trailing clause the caller passes. The MARK_DELETED rows likewise end with a token inside
       * the subquery parentheses.
       */
      public static final String ADD_MISSING_OBJECTS_TO_STATUS = "ADD_MISSING_OBJECTS_TO_STATUS";
      public static final String ADD_MISSING_OBJECTS_TO_STATUS_NO_CLASSID = "ADD_MISSING_OBJECTS_TO_STATUS_NO_CLASSID";
      public static final String MARK_DELETED_OBJECTS_IN_STATUS = "MARK_DELETED_OBJECTS_IN_STATUS";
      public static final String MARK_DELETED_OBJECTS_IN_STATUS_NO_CLASSID = "MARK_DELETED_OBJECTS_IN_STATUS_NO_CLASSID";
      public static final String SELECT_CLASS_DESCRIPTIONS = "SELECT_CLASS_DESCRIPTIONS";
      /**
       * The subquery texts start with "(" and refer to the alias pts, so they only work once
       * spliced into the {1} and {2} slots of a main query that defines that alias. In the
       * end-bound query the ? markers bind in text order: lower ObjectID, exclusive upper
       * ObjectID, the first subquery's CLASSID, then the second subquery's CLASSID and STARTID.
       */
      public static final String SELECT_END_BOUND_SUBQUERY_OBJECTID_NOT_IN_RANGE = "SELECT_END_BOUND_SUBQUERY_OBJECTID_NOT_IN_RANGE";
      public static final String SELECT_END_BOUND_SUBQUERY_NO_RANGE_IN_BETWEEN = "SELECT_END_BOUND_SUBQUERY_NO_RANGE_IN_BETWEEN";
      public static final String SELECT_END_BOUND_MAIN_QUERY = "SELECT_END_BOUND_MAIN_QUERY";
      /**
       * Renews only the lock row whose ObjectID is 0 for the bound ClassID, binding the new
       * ExpiresAt first.
       */
      public static final String RENEW_LOCK = "RENEW_LOCK";
      /**
       * Range locks are keyed by CLASSID, STARTID and ENDID. INSERT_RANGE_LOCK also stores
       * EXPIRESAT, REMOVE_RANGE_LOCK needs the exact triple, and this row removes every lock that
       * expired before the bound time.
       */
      public static final String REMOVE_EXPIRED_RANGE_LOCKS = "REMOVE_EXPIRED_RANGE_LOCKS";
      public static final String SELECT_START_BOUND_SUBQUERY_OBJECTID_NOT_IN_RANGE = "SELECT_START_BOUND_SUBQUERY_OBJECTID_NOT_IN_RANGE";
      /**
       * {0} is the status table and {1} the start-bound subquery. The ? markers bind the lower
       * ObjectID and then the subquery's CLASSID, giving the smallest ObjectID with nonzero STATUS
       * that no lock range covers.
       */
      public static final String SELECT_START_BOUND_MAIN_QUERY = "SELECT_START_BOUND_MAIN_QUERY";
      /**
       * This ID has two rows, ORCL with SYSDATE FROM DUAL and MSSQL with GETDATE(). Picking
       * between them is left to the helper, which receives the whole table.
       */
      public static final String GET_CURRENT_TIMESTAMP = "GET_CURRENT_TIMESTAMP";
      public static final String INSERT_RANGE_LOCK = "INSERT_RANGE_LOCK";
      public static final String REMOVE_RANGE_LOCK = "REMOVE_RANGE_LOCK";
      /**
       * {0} is the status table, and the ? markers bind an inclusive ObjectID range and one Status
       * value.
       */
      public static final String SELECT_SUA_STATUS = "SELECT_SUA_STATUS";
      /**
       * Takes no parameters. It recomputes existrr as 1 or 0 from PTPROPERTYDATA_REF rows with
       * CLASSID 17 and the listed property IDs, but only for folders whose ptfolderstatus status
       * is 1.
       */
      public static final String UPDATE_FOLDER_EXISTRR = "UPDATE_FOLDER_EXISTRR";
      /**
       * Despite its name, this row is an UPDATE. {1} is the ID list and {2} is extra text placed
       * before "AND Status in (1,4)". Matching rows get Status 0 and the bound IndexLastUpdated.
       */
      public static final String SELECT_SUA_UPDATE_STATUS = "SELECT_SUA_UPDATE_STATUS";
      /**
       * Returns only the CardIDs from the spliced {0} list that have a PTFolderCards row with
       * CardState 2. IDs missing from the result have no such row.
       */
      public static final String CHECK_IF_APPROVED_IN_AT_LEAST_ONE_FOLDER = "CHECK_IF_APPROVED_IN_AT_LEAST_ONE_FOLDER";
      /**
       * The COUNT and SELECT forms take {0} as the target column returned, {1} as the target
       * table, {2} as the reference table, and {3}/{4} as the joined target/reference columns.
       * DELETE_ORPHANED_ROWS leaves its {2} column unqualified. The BATCH form splices table,
       * column and an ID list such as "101,102".
       */
      public static final String COUNT_ORPHANED_ROWS = "COUNT_ORPHANED_ROWS";
      public static final String DELETE_ORPHANED_ROWS = "DELETE_ORPHANED_ROWS";
      public static final String SELECT_ORPHANED_ROWS = "SELECT_ORPHANED_ROWS";
      public static final String DELETE_ORPHANED_ROWS_BATCH = "DELETE_ORPHANED_ROWS_BATCH";
      /**
       * {0} is spliced in as the IDATLEVEL1 value that selects the folder tree. The FOLDERS
       * variant instead takes the class ID as {0} and that level value as {1}.
       */
      public static final String DELETE_UNCLASSIFIED_OBJECTS_FROM_PTSEARCHSTATUS = "DELETE_UNCLASSIFIED_OBJECTS_FROM_PTSEARCHSTATUS";
      public static final String DELETE_UNCLASSIFIED_FOLDERS_FROM_PTSEARCHSTATUS = "DELETE_UNCLASSIFIED_FOLDERS_FROM_PTSEARCHSTATUS";
      public static final String GET_RECENTLY_UPDATED_PAGE_TEMPLATES_COUNT = "GET_RECENTLY_UPDATED_PAGE_TEMPLATES_COUNT";
      public static final String GET_RECENTLY_UPDATED_COMM_TEMPLATES_COUNT = "GET_RECENTLY_UPDATED_COMM_TEMPLATES_COUNT";
      public static final String GET_RECENTLY_UPDATED_COMMUNITIES_COUNT = "GET_RECENTLY_UPDATED_COMMUNITIES_COUNT";
      /**
       * Marks every PTSEARCHSTATUS row of the bound class with STATUS 1.
       */
      public static final String DIRTY_ALL_OBJECTS_BY_CLASS = "DIRTY_ALL_OBJECTS_BY_CLASS";
      /**
       * {0} names the status table. SELECT_NEXT_BATCH_IDS binds an inclusive ObjectID range and
       * two Status values, splices {1} before ORDER BY, and returns IDs in ascending order.
       */
      public static final String SELECT_MIN_MAX_OBJECTIDS = "SELECT_MIN_MAX_OBJECTIDS";
      public static final String SELECT_NEXT_MIN_OBJECTID = "SELECT_NEXT_MIN_OBJECTID";
      public static final String SELECT_NEXT_BATCH_IDS = "SELECT_NEXT_BATCH_IDS";
      public static final String GET_CLSID = "GET_CLSID";
      /**
       * Returns IDs in the inclusive range whose Status is outside 0, 1, 3 and 4.
       */
      public static final String SELECT_SEARCHREPAIR_INVALID_STATUSES = "SELECT_SEARCHREPAIR_INVALID_STATUSES";
      /**
       * {0} names the PTInternalCardInfo column compared with the first ?, followed by the two
       * location CRCs. The user ID is bound twice, once for folder security through gm1 and once
       * for card security through gm2. CardID DESC puts the highest CardID first.
       */
      public static final String IS_DOCUMENT_ALREADY_IMPORTED = "IS_DOCUMENT_ALREADY_IMPORTED";
      /**
       * Matches the same column and CRCs with no security joins, keeping only cards whose
       * RefreshRateNum is -1.
       */
      public static final String IS_DOCUMENT_ALREADY_IMPORTED_AND_DELETED = "IS_DOCUMENT_ALREADY_IMPORTED_AND_DELETED";
      /**
       * A row touched by UPDATE_TOUCH_CARD with value v is left out when QUERY_UNTOUCHED_CARDS is
       * given the same v. Because NOT RANK=? is unknown for a null RANK, rows with null RANK are
       * left out as well.
       */
      public static final String QUERY_UNTOUCHED_CARDS = "QUERY_UNTOUCHED_CARDS";
      public static final String UPDATE_TOUCH_CARD = "UPDATE_TOUCH_CARD";
      /**
       * The COUNT column has no alias, so the result is read by position.
       */
      public static final String SELECT_COUNT_CRAWLED_CARDS = "SELECT_COUNT_CRAWLED_CARDS";
      /**
       * In SELECT_UNTOUCHED_FOLDERS and SELECT_RECURSIVE_FOLDER_COUNT, {0} completes a column name,
       * so 3 gives IDATLEVEL3. It has to be spliced into the text because a bound ? cannot name a
       * column.
       */
      public static final String SELECT_UNTOUCHED_FOLDERS = "SELECT_UNTOUCHED_FOLDERS";
      public static final String SELECT_RECURSIVE_FOLDER_COUNT = "SELECT_RECURSIVE_FOLDER_COUNT";
      /**
       * Works with SELECT_UNTOUCHED_FOLDERS the same way the card pair works with RANK, using
       * LASTMODIFIED as the marker, so null LASTMODIFIED rows are also never returned.
       */
      public static final String UPDATE_TOUCH_FOLDER = "UPDATE_TOUCH_FOLDER";
      public static final String IS_DOCUMENT_PREVIOUSLY_REJECTED = "IS_DOCUMENT_PREVIOUSLY_REJECTED";
      /**
       * Returns DATANOTE and DATABLOB for one object, binding CLASSID and then OBJECTID.
       */
      public static final String GET_BLOB = "GET_BLOB";
      /**
       * Selects groups that are flagged dirty or whose LASTMODIFIED is below the bound value minus
       * 7. DISTINCT keeps one row per group when several map rows match.
       */
      public static final String QUERY_GROUPS_TO_UPDATE = "QUERY_GROUPS_TO_UPDATE";
      /**
       * Each row holds four strings: a flag, a dialect tag, the query ID and the SQL text. Across
       * all rows here, "T" marks SELECT texts and "F" marks INSERT, UPDATE, DELETE or the
       * procedure call. Every dialect tag is ANSI except the two GET_CURRENT_TIMESTAMP rows. The ?
       * markers are bound by the caller, while {n} tokens must be filled by the two-argument
       * GetQuery first.
       */
      private static final String[][] dbQueries = {
        {"T", "ANSI", "QUERY_ALL_CRAWLERS","SELECT DISTINCT(CrawlerID) FROM PTInternalCardInfo"},
        {"T", "ANSI", "DELETE_EXPIRED_NONCRAWLER_CARDS","SELECT CardID FROM PTInternalCardInfo WHERE CrawlerID IS null AND ExpirationDate < ?"},
        {"T", "ANSI", "DELETE_EXPIRED_CRAWLED_CARDS","SELECT CardID FROM PTInternalCardInfo WHERE CrawlerID = ? AND ExpirationDate < ?"},
        {"F", "ANSI", "FIX_REFRESH_DATE","UPDATE PTInternalCardInfo SET RefreshDate = null WHERE RefreshDate<=?"},
        {"F", "ANSI", "FIX_EXPIRATION_DATE","UPDATE PTInternalCardInfo SET ExpirationDate = null WHERE ExpirationDate<=?"},
        {"F", "ANSI", "SUCCESSFULLY_REFRESHED","UPDATE PTInternalCardInfo SET LastRefreshed = ?, RefreshDate = ? WHERE CardID = ?"},
        {"F", "ANSI", "SUCCESSFULLY_REFRESHED_NEVER_REFRESH","UPDATE PTInternalCardInfo SET LastRefreshed = ? WHERE CardID = ?"},
        {"T", "ANSI", "QUERY_CRAWLER","SELECT Name, DataSourceID FROM PTCrawlers WHERE ObjectID = ?"},
        {"T", "ANSI", "QUERY_CARDS_TO_BE_REFRESHED","SELECT CardID, RefreshDate, RefreshRateUnits, RefreshRateNum, LastRefreshed, MissingDeleteUnits, MissingDeleteNum, CheckLinkOnly FROM PTInternalCardInfo WHERE CrawlerID = ? AND RefreshDate < ?"},
        {"T", "ANSI", "QUERY_ALL_CARDS_TO_BE_REFRESHED","SELECT CardID, RefreshDate, RefreshRateUnits, RefreshRateNum, LastRefreshed, MissingDeleteUnits, MissingDeleteNum, CheckLinkOnly FROM PTInternalCardInfo WHERE CrawlerID = ?"},
        {"T", "ANSI", "QUERY_NOT_CRAWLED_CARDS_TO_BE_REFRESHED","SELECT CardID, DataSourceID, RefreshDate, RefreshRateUnits, RefreshRateNum, LastRefreshed, MissingDeleteUnits, MissingDeleteNum, CheckLinkOnly FROM PTInternalCardInfo WHERE CrawlerID IS null AND RefreshDate < ? ORDER BY DataSourceID"},
        {"T", "ANSI", "QUERY_ALL_NOT_CRAWLED_CARDS_TO_BE_REFRESHED","SELECT CardID, DataSourceID, RefreshDate, RefreshRateUnits, RefreshRateNum, LastRefreshed, MissingDeleteUnits, MissingDeleteNum, CheckLinkOnly FROM PTInternalCardInfo WHERE CrawlerID IS null ORDER BY DataSourceID"},
        {"T", "ANSI", "QUERY_DELETED_CRAWLER_CARDS_TO_BE_REFRESHED","SELECT CardID, DataSourceID, RefreshDate, RefreshRateUnits, RefreshRateNum, LastRefreshed, MissingDeleteUnits, MissingDeleteNum, CheckLinkOnly FROM PTInternalCardInfo WHERE CrawlerID = ? AND RefreshDate < ? ORDER BY DataSourceID"},
        {"T", "ANSI", "QUERY_ALL_DELETED_CRAWLER_CARDS_TO_BE_REFRESHED","SELECT CardID, DataSourceID, RefreshDate, RefreshRateUnits, RefreshRateNum, LastRefreshed, MissingDeleteUnits, MissingDeleteNum, CheckLinkOnly FROM PTInternalCardInfo WHERE CrawlerID = ? ORDER BY DataSourceID"},
        {"T", "ANSI", "SELECT_CARDS_TO_BE_REFRESHED","SELECT CardID, DataSourceID, RefreshDate, RefreshRateUnits, RefreshRateNum, LastRefreshed, MissingDeleteUnits, MissingDeleteNum, CheckLinkOnly FROM PTInternalCardInfo WHERE CardID IN({0})"},
        {"T", "ANSI", "SELECT_FOLDER_STATUS","SELECT STATUS FROM PTFOLDERSTATUS WHERE OBJECTID = ?"},
        {"F", "ANSI", "CLEAN_TEMP_GROUP_LINKS","DELETE FROM PTSyncLinks WHERE AuthSourceID = ?"},
        {"F", "ANSI", "CLEAN_TEMP_GROUP_MEMBERSHIPS","DELETE FROM PTSyncMembers WHERE AuthSourceID = ?"},
        {"F", "ANSI", "CLEAR_GROUP_SIGNATURE","DELETE FROM PTUSERGROUPSIGNATURES WHERE GROUPID = ?"},
        {"F", "ANSI", "COPY_TEMP_GROUP_MEMBERSHIPS","INSERT INTO PTUserLinks(UserID, GroupID, ISDYNAMIC, ISSTATIC) \tSELECT UserID, GroupID, 0, 1 \tFROM PTSyncMembers \tWHERE AuthSourceID = ?"},
        {"F", "ANSI", "DELETE_ADMINFOLDER_OBJECTS_INCOMPLETE_USERS","DELETE FROM PTAdminFolderObjects WHERE ClassID = 1 AND ObjectID IN( \tSELECT OBJECTID FROM PTUsers WHERE AuthSourceID = ? ) "},
        {"F", "ANSI", "DELETE_INCOMPLETE_USERS","DELETE FROM PTUsers WHERE AuthSourceID = ?"},
        {"F", "ANSI", "INSERT_GROUP_LINK","INSERT INTO PTSyncLinks (childid, parentid, status, authsourceid) values (?, ?, ?, ?)"},
        {"F", "ANSI", "INSERT_GROUP_SIGNATURE","INSERT INTO PTUSERGROUPSIGNATURES (GROUPID, SIGNATURE) VALUES (?, ?)"},
        {"F", "ANSI", "INSERT_USER_LINK","INSERT INTO PTSyncMembers (userid, groupid, authsourceid) values (?, ?, ?)"},
        {"F", "ANSI", "MAKE_USER_IDS_NEGATIVE","UPDATE PTUsers SET ObjectID=-ObjectID WHERE ObjectID >= ? AND ObjectID <= ? AND AuthSourceID = ? AND ObjectID IN (SELECT UserID from PTVGroupMembership WHERE GroupID = ?)"},
        {"F", "ANSI", "MAKE_USER_IDS_POSITIVE","UPDATE PTUsers SET ObjectID=-ObjectID WHERE ObjectID < ? AND AuthSourceID = ? "},
        {"T", "ANSI", "QUERY_DIRECT_USERS_IN_GROUP","SELECT u.ObjectID, u.AuthUniqueName FROM PTUsers u, PTUserLinks ul WHERE u.ObjectID = ul.UserID \tAND ul.GroupID = ? \tAND (ul.ISSTATIC = 1 OR ul.ISDYNAMIC = 1)"},
        {"T", "ANSI", "QUERY_DIRECT_USERS_IN_GROUP_WITH_RANGE","SELECT u.ObjectID, u.AuthUniqueName FROM PTUsers u, PTUserLinks ul WHERE u.ObjectID >= ? \tAND u.ObjectID <= ? \tAND u.ObjectID = ul.UserID \tAND ul.GroupID = ? \tAND (ul.ISSTATIC = 1 OR ul.ISDYNAMIC = 1)"},
        {"T", "ANSI", "QUERY_GROUP_BY_UNIQUENAME","SELECT OBJECTID FROM PTUserGroups WHERE UPPER(AUTHUNIQUENAME) = ? "},
        {"T", "ANSI", "QUERY_GROUP_SIGNATURE","SELECT SIGNATURE FROM PTUSERGROUPSIGNATURES WHERE GROUPID = ?"},
        {"T", "ANSI", "QUERY_MINMAX_DIRECT_USERID_IN_GROUP","SELECT {0}(u.ObjectID) AS LIMOBJID FROM PTUsers u, PTUserLinks ul WHERE u.ObjectID = ul.UserID \tAND ul.GroupID = ? \tAND (ul.ISSTATIC=1 OR ul.ISDYNAMIC = 1)"},
        {"T", "ANSI", "QUERY_MINMAX_USERID_IN_AUTHSOURCE","SELECT {0}(ObjectID) AS LIMOBJID FROM PTUsers WHERE AuthSourceID = ? "},
        {"T", "ANSI", "QUERY_NUM_DIRECT_USERS_IN_GROUP","SELECT COUNT(u.ObjectID) AS TALLY FROM PTUsers u, PTUserLinks ul WHERE u.ObjectID = ul.UserID \tAND ul.GroupID = ? \tAND (ul.ISSTATIC = 1 OR ul.ISDYNAMIC = 1)"},
        {"T", "ANSI", "QUERY_NUM_USERS_IN_AUTHSOURCE","SELECT COUNT(ObjectID) AS TALLY FROM PTUsers WHERE AuthSourceID = ? "},
        {"T", "ANSI", "QUERY_NUM_USERS_IN_RANGE","SELECT COUNT(*) AS TALLY FROM PTUsers u, PTVGroupMembership gm WHERE u.ObjectID >= ? \tAND u.ObjectID <= ? \tAND u.ObjectID = gm.UserID \tAND u.AuthSourceID = ? \tAND gm.GroupID = ?"},
        {"T", "ANSI", "QUERY_USER_BY_UNIQUENAME","SELECT OBJECTID, AUTHUNIQUENAME, LOGINNAME FROM PTUsers WHERE UPPER(AUTHUNIQUENAME) = ? "},
        {"T", "ANSI", "QUERY_USERS_IN_AUTHSOURCE","SELECT ObjectID, NAME, AUTHUSERNAME, AUTHUNIQUENAME, LOGINNAME FROM PTUsers WHERE AuthSourceID = ? "},
        {"T", "ANSI", "QUERY_USERS_IN_AUTHSOURCE_WITH_RANGE","SELECT ObjectID, NAME, AUTHUSERNAME, AUTHUNIQUENAME, LOGINNAME FROM PTUsers WHERE AuthSourceID = ? \tAND OBJECTID >= ? \tAND OBJECTID <= ? "},
        {"F", "ANSI", "RECOVER_GROUP_LINKS","INSERT /* +APPEND */ INTO PTSYNCLINKS (CHILDID, PARENTID, STATUS, AUTHSOURCEID)\tSELECT GL.CHILDID, GL.PARENTID, ?, ?\t\tFROM PTGROUPLINKS GL\t\tWHERE GL.PARENTID = ?"},
        {"F", "ANSI", "RUN_GIG_REBUILD_PROC","PTPSYNC(?,?,?)"},
        {"F", "ANSI", "UPDATE_AUTHSOURCE_EVERYONE_MEMBERSHIP","INSERT INTO PTUSERLINKS (USERID, GROUPID, ISSTATIC, ISDYNAMIC) (   SELECT OBJECTID, ?, 1, 0   FROM PTUSERS   WHERE AUTHSOURCEID = ?     AND OBJECTID NOT IN (       SELECT USERID FROM PTUSERLINKS WHERE GROUPID = ?     ) ) "},
        {"F", "ANSI", "UPDATE_GROUP_SIGNATURE","UPDATE PTUSERGROUPSIGNATURES SET SIGNATURE = ? WHERE GROUPID = ?"},
        {"F", "ANSI", "UPDATE_SEARCH_STATUS_INCOMPLETE_USERS","UPDATE PTSearchStatus SET Status = 3   WHERE ClassID = 1 \tAND OBJECTID IN( \t\tSELECT OBJECTID FROM PTUsers WHERE AuthSourceID = ? \t) "},
        {"F", "ANSI", "DELETE_SIGNATURE","delete from ptusersignatures where profilesourceid = ? and userid = ?"},
        {"F", "ANSI", "DELETE_ALL_SIGNATURES","delete from ptusersignatures where profilesourceid = ?"},
        {"F", "ANSI", "DELETE_SIGNATURES_IN_RANGE","delete from ptusersignatures  where profilesourceid = ? \tand userid >= ? \tand userid <= ? "},
        {"F", "ANSI", "INSERT_SIGNATURE","insert into ptusersignatures (profilesourceid, userid, signature) values (?, ?, ?)"},
        {"T", "ANSI", "QUERY_SIGNATURE","select signature from ptusersignatures  where profilesourceid = ? and userid = ?"},
        {"T", "ANSI", "QUERY_MINMAX_USERID_IN_SIGNATURE","select {0}(userid) as agglim  from ptusersignatures  where profilesourceid = ?"},
        {"T", "ANSI", "SELECT_GROUP_MEMBERS","select distinct u.objectid, u.loginname, u.authuniquename, us.signature from ptvgroupmembership gm, {oj ptusers u left outer join ptusersignatures us on u.objectid = us.userid and us.profilesourceid = ? } where u.objectid = gm.userid and gm.groupid = ?"},
        {"T", "ANSI", "SELECT_GROUP_MEMBERS_AUTHNAME","select distinct u.objectid, u.loginname, u.authusername, us.signature from ptvgroupmembership gm, {oj ptusers u left outer join ptusersignatures us on u.objectid = us.userid and us.profilesourceid = ? } where u.objectid = gm.userid and gm.groupid = ?"},
        {"T", "ANSI", "SELECT_GROUP_MEMBERS_PROPERTY_VALUE","SELECT DISTINCT u.objectid, u.loginname, pd.value, us.signature FROM ptvgroupmembership gm, \t{OJ ptusers u LEFT OUTER JOIN ptusersignatures us \t\tON u.objectid = us.userid AND us.profilesourceid = ? }, \t{OJ ptusers u2 LEFT OUTER JOIN ptpropertydata pd \t\tON u2.objectid = pd.objectid AND pd.classid = 1 AND pd.propertyid = ? }  WHERE u.objectid = gm.userid AND u2.objectid = gm.userid AND gm.groupid = ?"},
        {"F", "ANSI", "UPDATE_SIGNATURE","update ptusersignatures set signature = ? where profilesourceid = ? and userid = ?"},
        {"F", "ANSI", "ADD_MISSING_OBJECTS_TO_STATUS","INSERT INTO {0} (CLASSID, OBJECTID, STATUS) SELECT {1}, {2}, {3} FROM {4} WHERE {5} NOT IN (SELECT OBJECTID FROM {6} WHERE CLASSID = {7}){8}"},
        {"F", "ANSI", "ADD_MISSING_OBJECTS_TO_STATUS_NO_CLASSID","INSERT INTO {0} (OBJECTID, STATUS) SELECT {1}, {2} FROM {3} WHERE {4} NOT IN (SELECT OBJECTID FROM {5}){6}"},
        {"F", "ANSI", "MARK_DELETED_OBJECTS_IN_STATUS","UPDATE {0} SET STATUS = {1} WHERE CLASSID = {2} AND OBJECTID NOT IN (SELECT {3} FROM {4}{5})"},
        {"F", "ANSI", "MARK_DELETED_OBJECTS_IN_STATUS_NO_CLASSID","UPDATE {0} SET STATUS = {1} WHERE OBJECTID NOT IN (SELECT {2} FROM {3}{4})"},
        {"T", "ANSI", "SELECT_CLASS_DESCRIPTIONS","SELECT CLASSID, DESCRIPTION FROM PTCLASSDESCRIPTION"},
        {"T", "ANSI", "SELECT_END_BOUND_SUBQUERY_OBJECTID_NOT_IN_RANGE","(SELECT CLASSID, STARTID, ENDID, EXPIRESAT FROM PTSUARANGELOCKS ptsus WHERE ptsus.CLASSID = ? AND pts.OBJECTID >= ptsus.STARTID AND pts.OBJECTID <= ptsus.ENDID)"},
        {"T", "ANSI", "SELECT_END_BOUND_SUBQUERY_NO_RANGE_IN_BETWEEN","(SELECT CLASSID, STARTID, ENDID, EXPIRESAT FROM PTSUARANGELOCKS ptsus WHERE ptsus.CLASSID = ? AND ptsus.STARTID >= ? AND ptsus.STARTID <= pts.OBJECTID)"},
        {"T", "ANSI", "SELECT_END_BOUND_MAIN_QUERY","SELECT MAX(pts.OBJECTID) MaxID FROM {0} pts WHERE PTS.STATUS <> 0 AND pts.OBJECTID >= ? AND pts.OBJECTID < ? AND NOT EXISTS {1} AND NOT EXISTS {2}"},
        {"F", "ANSI", "RENEW_LOCK","UPDATE PTObjectLocks Set ExpiresAt=? WHERE ObjectID=0 AND ClassID=?"},
        {"F", "ANSI", "REMOVE_EXPIRED_RANGE_LOCKS","DELETE FROM PTSUARANGELOCKS WHERE EXPIRESAT < ?"},
        {"T", "ANSI", "SELECT_START_BOUND_SUBQUERY_OBJECTID_NOT_IN_RANGE","(SELECT CLASSID, STARTID, ENDID, EXPIRESAT FROM PTSUARANGELOCKS PTSUS WHERE PTSUS.CLASSID = ? AND PTS.OBJECTID >= PTSUS.STARTID AND PTS.OBJECTID <= PTSUS.ENDID)"},
        {"T", "ANSI", "SELECT_START_BOUND_MAIN_QUERY","SELECT MIN(PTS.OBJECTID) MINID FROM {0} PTS WHERE PTS.STATUS <> 0 AND PTS.OBJECTID >= ? AND NOT EXISTS {1}"},
        {"T", "ORCL", "GET_CURRENT_TIMESTAMP","SELECT SYSDATE FROM DUAL"},
        {"T", "MSSQL", "GET_CURRENT_TIMESTAMP","SELECT GETDATE()"},
        {"F", "ANSI", "INSERT_RANGE_LOCK","INSERT INTO PTSUARANGELOCKS(CLASSID, STARTID, ENDID, EXPIRESAT) VALUES(?,?,?,?)"},
        {"F", "ANSI", "REMOVE_RANGE_LOCK","DELETE FROM PTSUARANGELOCKS WHERE CLASSID = ? AND STARTID = ? AND ENDID = ?"},
        {"T", "ANSI", "SELECT_SUA_STATUS","SELECT ObjectID from {0} WHERE ObjectID >= ? AND ObjectID <= ? AND Status = ?"},
        {"F", "ANSI", "UPDATE_FOLDER_EXISTRR","UPDATE ptfolders SET existrr = CASE WHEN EXISTS ( SELECT * FROM PTPROPERTYDATA_REF pd WHERE ptfolders.objectid = pd.objectid AND pd.CLASSID=17 AND pd.PROPERTYID IN (71, 72, 73, 74, 75) ) THEN 1 ELSE 0 END WHERE objectid = (SELECT fs.objectid FROM ptfolderstatus fs WHERE fs.objectid = ptfolders.objectid AND fs.status=1)"},
        {"F", "ANSI", "SELECT_SUA_UPDATE_STATUS","UPDATE {0} SET Status = 0, IndexLastUpdated = ? WHERE ObjectID in ({1}) {2} AND Status in (1,4)"},
        {"T", "ANSI", "CHECK_IF_APPROVED_IN_AT_LEAST_ONE_FOLDER","SELECT CardID FROM PTFolderCards WHERE CardID IN ({0}) AND CardState = 2"},
        {"T", "ANSI", "COUNT_ORPHANED_ROWS","SELECT COUNT(DISTINCT TARGET.{0}) N FROM {1} TARGET WHERE NOT EXISTS (SELECT * FROM {2} REF WHERE TARGET.{3} = REF.{4})"},
        {"F", "ANSI", "DELETE_ORPHANED_ROWS","DELETE FROM {0} WHERE NOT EXISTS(SELECT * FROM {1} REF WHERE {2} = REF.{3})"},
        {"T", "ANSI", "SELECT_ORPHANED_ROWS","SELECT DISTINCT TARGET.{0} ID FROM {1} TARGET WHERE NOT EXISTS (SELECT * FROM {2} REF WHERE TARGET.{3} = REF.{4})"},
        {"F", "ANSI", "DELETE_ORPHANED_ROWS_BATCH","DELETE FROM {0} WHERE {1} IN ({2})"},
        {"F", "ANSI", "DELETE_UNCLASSIFIED_OBJECTS_FROM_PTSEARCHSTATUS","DELETE FROM ptsearchstatus WHERE EXISTS ( SELECT * FROM ptadminfolderobjects pt2 WHERE ((pt2.folderid IN (SELECT folderid FROM ptadminfolderidpaths WHERE idatlevel1={0})) AND ptsearchstatus.classid=pt2.classid AND ptsearchstatus.objectid=pt2.objectid))"},
        {"F", "ANSI", "DELETE_UNCLASSIFIED_FOLDERS_FROM_PTSEARCHSTATUS","DELETE FROM ptsearchstatus WHERE classid={0} AND EXISTS ( SELECT * FROM ptadminfolders pt1 WHERE folderid IN (select folderid from ptadminfolderidpaths where idatlevel1={1}) and ptsearchstatus.objectid=pt1.folderid)"},
        {"T", "ANSI", "GET_RECENTLY_UPDATED_PAGE_TEMPLATES_COUNT","SELECT COUNT(*) N FROM PTPAGETEMPLATES WHERE LASTMODIFIED>?"},
        {"T", "ANSI", "GET_RECENTLY_UPDATED_COMM_TEMPLATES_COUNT","SELECT COUNT(*) N FROM PTCOMMTEMPLATES WHERE LASTMODIFIED>?"},
        {"T", "ANSI", "GET_RECENTLY_UPDATED_COMMUNITIES_COUNT","SELECT COUNT(*) N FROM PTCOMMUNITIES WHERE LASTMODIFIED>?"},
        {"F", "ANSI", "DIRTY_ALL_OBJECTS_BY_CLASS","UPDATE PTSEARCHSTATUS SET STATUS = 1 WHERE CLASSID=?"},
        {"T", "ANSI", "SELECT_MIN_MAX_OBJECTIDS","SELECT MIN(ObjectID) MinID, MAX(ObjectID) MaxID FROM {0}"},
        {"T", "ANSI", "SELECT_NEXT_MIN_OBJECTID","SELECT MIN(ObjectID) MinID FROM {0} WHERE ObjectID >= ? AND Status in (?, ?)"},
        {"T", "ANSI", "SELECT_NEXT_BATCH_IDS","SELECT ObjectID FROM {0} WHERE ObjectID >= ? AND ObjectID <= ? AND Status in (?, ?) {1} ORDER BY ObjectID"},
        {"T", "ANSI", "GET_CLSID","SELECT B.DSPROVIDERCLSID FROM PTCARDS A, PTDATASOURCES B WHERE A.OBJECTID = ? AND A.DATASOURCEID = B.OBJECTID"},
        {"T", "ANSI", "SELECT_SEARCHREPAIR_INVALID_STATUSES","SELECT ObjectID from {0} WHERE ObjectID >= ? AND ObjectID <= ? AND Status NOT IN (0,1,3,4)"},
        {"T", "ANSI", "IS_DOCUMENT_ALREADY_IMPORTED","SELECT DISTINCT ici.CardID FROM PTInternalCardInfo ici, PTFolderCards fc, PTFolderSecurity fs, PTVGroupMembership gm1, PTCardSecurity cs, PTVGroupMembership gm2 WHERE ici.{0} = ? AND ici.LocationCRC_A = ? AND ici.LocationCRC_B = ? AND ici.CardID = fc.CardID AND fc.FolderID = fs.ObjectID AND fs.GroupID = gm1.GroupID AND gm1.UserID = ? AND ici.CardID = cs.ObjectID AND cs.GroupID = gm2.GroupID AND gm2.UserID = ? ORDER BY ici.CardID DESC"},
        {"T", "ANSI", "IS_DOCUMENT_ALREADY_IMPORTED_AND_DELETED","SELECT ici.CardID FROM PTInternalCardInfo ici WHERE ici.{0} = ? AND ici.LocationCRC_A = ? AND ici.LocationCRC_B = ? AND ici.RefreshRateNum = -1 ORDER BY ici.CardID DESC"},
        {"T", "ANSI", "QUERY_UNTOUCHED_CARDS","SELECT fc.CARDID,fc.FOLDERID FROM PTFOLDERCARDS fc, PTINTERNALCARDINFO ici WHERE ici.CARDID=fc.CARDID AND ici.CRAWLERID=? AND NOT fc.RANK=?"},
        {"F", "ANSI", "UPDATE_TOUCH_CARD","UPDATE PTFOLDERCARDS SET RANK=? WHERE FOLDERID=? AND CARDID=?"},
        {"T", "ANSI", "SELECT_COUNT_CRAWLED_CARDS","SELECT COUNT(OBJECTID) FROM PTCARDS WHERE CRAWLERID = ?"},
        {"T", "ANSI", "SELECT_UNTOUCHED_FOLDERS","SELECT fs.OBJECTID FROM PTFOLDERSTATUS fs, PTFOLDERIDPATHS fp WHERE fs.OBJECTID=fp.OBJECTID AND fp.IDATLEVEL{0}=? AND NOT fs.LASTMODIFIED=?"},
        {"T", "ANSI", "SELECT_RECURSIVE_FOLDER_COUNT","SELECT COUNT(*) AS TALLY FROM PTFOLDERIDPATHS WHERE OBJECTID <> ? AND IDATLEVEL{0} = ?"},
        {"F", "ANSI", "UPDATE_TOUCH_FOLDER","UPDATE PTFOLDERSTATUS SET LASTMODIFIED=? WHERE OBJECTID=?"},
        {"T", "ANSI", "IS_DOCUMENT_PREVIOUSLY_REJECTED","SELECT CrawlerID FROM PTCrawlerRejects WHERE CrawlerID = ? AND LocationCRC_A = ? AND LocationCRC_B = ?"},
        {"T", "ANSI", "GET_BLOB","SELECT DATANOTE,DATABLOB FROM PTOBJECTBLOBS WHERE CLASSID=? AND OBJECTID=?"},
        {"T", "ANSI", "QUERY_GROUPS_TO_UPDATE","SELECT DISTINCT GROUPID \tFROM PTUSERGROUPPROPMAP \tWHERE ISDIRTY = 1 \t\tOR LASTMODIFIED < (? - 7)"}
      };
      /**
       * Created by the static initializer, so it already exists when either GetQuery runs and only
       * its helper needs lazy setup.
       */
      private static AgentsPkgSQL instance;
      /**
       * Stays null until the first GetQuery call and is then reused for the life of the class.
       */
      private OpenQueryHelper helper;
      
      static 
      {
        instance = new AgentsPkgSQL();
      }
      
      /**
       * Both overloads are static synchronized, so the null check and helper creation happen under
       * one class lock and concurrent first calls build the helper only once. The returned text
       * still holds its {n} tokens and ? markers.
       */
      public static synchronized String GetQuery(String sIDVal)
      {
        if (instance.helper == null)
        {
          // The database service is fetched on first use, so it has to be available by the first
          // query lookup. The helper receives the whole table, including both
          // GET_CURRENT_TIMESTAMP dialect rows.
          instance.helper = new OpenQueryHelper(PTAutomationServer.getDatabaseService(),instance.RegisterQueries(), "com.lansadex.automationserver.agents");
          // Init runs inside the same lock before any lookup, so no caller sees a helper that is
          // created but not initialised.
          instance.helper.Init();
        }
        return instance.helper.GetQuery(sIDVal);
      }
    
      /**
       * params[i] replaces token {i}, as with SELECT_MIN_MAX_OBJECTIDS and params
       * {"PTSEARCHSTATUS"}, which yields SELECT MIN(ObjectID) MinID, MAX(ObjectID) MaxID FROM
       * PTSEARCHSTATUS. Tokens can carry table, column and function names or ID lists, which a
       * bound ? cannot.
       */
      public static synchronized String GetQuery(String sIDVal, Object[] params)
      {
        if (instance.helper == null)
        {
          instance.helper = new OpenQueryHelper(PTAutomationServer.getDatabaseService(),instance.RegisterQueries(), "com.lansadex.automationserver.agents");
          instance.helper.Init();
        }
        String cmdText = instance.helper.GetQuery(sIDVal);
        // Replacement happens on the fetched text, so each call can give a different statement
        // string while the stored row stays unchanged.
        return Global.ReplaceTokens(cmdText, params);
      }
      
      /**
       * Returns the static table array itself, the same object the helper gets during the first
       * GetQuery call.
       */
      public String[][] RegisterQueries()
      {
        return dbQueries;
      }
}
