// Stand-in for the portal platform's PTMyPages (the platform is absent): the profiles (pages and
// memberships) new users copy from a profile user.
package com.lansadex.server.impl.community;

import com.lansadex.openkernel.db.IOKDBTransaction;
import com.lansadex.server.impl.core.InternalSession;

public class PTMyPages
{
	/** Gives the users an auth source has just imported the profile of the profile user. */
	public static void BulkCopyUserProfile(InternalSession session, int profileUserID, int authSourceID, IOKDBTransaction transaction, boolean unused)
	{
		throw new UnsupportedOperationException("Profile copies are not available yet (BulkCopyUserProfile)");
	}

	/** Gives the users an auth source has just imported the default group memberships. */
	public static void BulkCopyDefaultGroupMemberships(InternalSession session, int authSourceID, IOKDBTransaction transaction)
	{
		throw new UnsupportedOperationException("Profile copies are not available yet (BulkCopyDefaultGroupMemberships)");
	}

	/**
	 * Gives the users of the auth source with ids in the range who are in the group the profile of
	 * the profile user, in the admin folder (0: where they are).
	 */
	public static void BulkCopyUserProfilesForGroup(InternalSession session, int startID, int endID, int authSourceID, int groupID, int profileUserID, int adminFolderID)
	{
		throw new UnsupportedOperationException("Profile copies are not available yet (BulkCopyUserProfilesForGroup)");
	}
}
