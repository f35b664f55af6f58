// Stand-in for the portal platform's community (the platform is absent): communities are rows of
// PTCOMMUNITIES, their members rows of PTCOMMUNITYMEMBERS; the groups that may use a community are
// its access list in PTOBJECTSECURITY under class 512.
package com.lansadex.server.impl.community;

import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTDatabase;

public class PTCommunity
{
	/** Deletes the communities left in the unclassified folder, with their pages and access lists. */
	public static void WeeklyHousekeepingCleanUnclassifiedFolderCommunities(InternalSession session)
	{
		String folders = "SELECT FOLDERID FROM PTCOMMUNITIES WHERE UNCLASSIFIED = 1";
		PTDatabase.Update("DELETE FROM PTPAGEGADGETS WHERE PAGEID IN (SELECT OBJECTID FROM PTPAGES WHERE FOLDERID IN (" + folders + "))");
		PTDatabase.Update("DELETE FROM PTPAGES WHERE FOLDERID IN (" + folders + ")");
		PTDatabase.Update("DELETE FROM PTOBJECTSECURITY WHERE CLASSID = 512 AND OBJECTID IN (SELECT OBJECTID FROM PTCOMMUNITIES WHERE UNCLASSIFIED = 1)");
		PTDatabase.Update("DELETE FROM PTCOMMUNITIES WHERE UNCLASSIFIED = 1");
	}

	/** Removes the members who are in none of the groups of their community's access list. */
	public static void WeeklyHousekeepingCleanCommunityMemberships(InternalSession session)
	{
		PTDatabase.Update("DELETE FROM PTCOMMUNITYMEMBERS M WHERE NOT EXISTS (SELECT 1 FROM PTOBJECTSECURITY S"
			+ " JOIN PTVGROUPMEMBERSHIP G ON G.GROUPID = S.GROUPID WHERE S.CLASSID = 512 AND S.OBJECTID = M.COMMUNITYID AND G.USERID = M.USERID)");
	}
}
