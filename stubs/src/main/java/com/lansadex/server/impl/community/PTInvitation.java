// Stand-in for the portal platform's community invitation (the platform is absent): invitations
// are rows of PTINVITATIONS that expire at EXPIRES.
package com.lansadex.server.impl.community;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTDatabase;

public class PTInvitation
{
	/** Deletes the invitations that have expired. */
	public static void Clean(InternalSession session)
	{
		PTDatabase.Update("DELETE FROM PTINVITATIONS WHERE EXPIRES < ?", new XPDateTime());
	}
}
