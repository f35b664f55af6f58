// Stand-in for the portal platform's PTMyPages (the platform is absent): the profiles (pages and
// memberships) new users copy from a profile user. The stand-in records the profile user a user
// got in PTUSERS.PROFILEUSERID; a user an auth source imports has the source's id negated until its
// profile is copied.
package com.lansadex.server.impl.community;

import com.lansadex.openkernel.db.IOKDBCommand;
import com.lansadex.openkernel.db.IOKDBTransaction;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTDatabase;

public class PTMyPages
{
	/** Gives the users an auth source has just imported the profile of the profile user. */
	public static void BulkCopyUserProfile(InternalSession session, int profileUserID, int authSourceID, IOKDBTransaction transaction, boolean unused)
	{
		IOKDBCommand command = session.CreateCommand("UPDATE PTUSERS SET PROFILEUSERID = ?, AUTHSOURCEID = ? WHERE AUTHSOURCEID = ?");
		command.SetInt(0, profileUserID);
		command.SetInt(1, authSourceID);
		command.SetInt(2, -authSourceID);
		command.Execute(transaction);
	}

	/**
	 * Gives the users an auth source has just imported the default group memberships; their
	 * profiles are copied by group afterwards (BulkCopyUserProfilesForGroup).
	 */
	public static void BulkCopyDefaultGroupMemberships(InternalSession session, int authSourceID, IOKDBTransaction transaction)
	{
		IOKDBCommand command = session.CreateCommand("UPDATE PTUSERS SET AUTHSOURCEID = ? WHERE AUTHSOURCEID = ?");
		command.SetInt(0, authSourceID);
		command.SetInt(1, -authSourceID);
		command.Execute(transaction);
	}

	/**
	 * Gives the users of the auth source with ids in the range who are in the group the profile of
	 * the profile user, in the admin folder (0: where they are).
	 */
	public static void BulkCopyUserProfilesForGroup(InternalSession session, int startID, int endID, int authSourceID, int groupID, int profileUserID, int adminFolderID)
	{
		String users = "SELECT OBJECTID FROM PTUSERS WHERE OBJECTID >= ? AND OBJECTID <= ? AND AUTHSOURCEID = ?"
			+ " AND OBJECTID IN (SELECT USERID FROM PTVGROUPMEMBERSHIP WHERE GROUPID = ?)";
		if (adminFolderID != 0)
		{
			PTDatabase.Update("UPDATE PTADMINFOLDEROBJECTS SET FOLDERID = ? WHERE CLASSID = 1 AND OBJECTID IN (" + users + ")",
				adminFolderID, startID, endID, authSourceID, groupID);
			PTDatabase.Update("UPDATE PTUSERS SET ADMINFOLDERID = ? WHERE OBJECTID IN (" + users + ")", adminFolderID, startID, endID, authSourceID, groupID);
		}
		PTDatabase.Update("UPDATE PTUSERS SET PROFILEUSERID = ? WHERE OBJECTID IN (" + users + ")", profileUserID, startID, endID, authSourceID, groupID);
	}
}
