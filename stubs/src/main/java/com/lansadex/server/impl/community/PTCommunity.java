// Stand-in for the portal platform's community (the platform is absent): communities are rows of
// PTCOMMUNITIES.
package com.lansadex.server.impl.community;

import com.lansadex.server.impl.core.InternalSession;

public class PTCommunity
{
	public static void WeeklyHousekeepingCleanUnclassifiedFolderCommunities(InternalSession session)
	{
		throw new UnsupportedOperationException("Community folder clean-up is not available yet (WeeklyHousekeepingCleanUnclassifiedFolderCommunities)");
	}

	public static void WeeklyHousekeepingCleanCommunityMemberships(InternalSession session)
	{
		throw new UnsupportedOperationException("Community membership clean-up is not available yet (WeeklyHousekeepingCleanCommunityMemberships)");
	}
}
