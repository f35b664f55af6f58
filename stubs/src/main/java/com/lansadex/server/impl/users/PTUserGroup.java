// Stand-in for the portal platform's PTUserGroup (the platform is absent): a row of PTUSERGROUPS.
// Its users are rows of PTUSERLINKS (static or by the group's rule); PTUSERGROUPPROPMAP names the
// properties the group's rule reads and marks the groups to evaluate again.
package com.lansadex.server.impl.users;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.db.IOKDBTransaction;
import com.lansadex.server.IPTObject;
import com.lansadex.server.IPTUserGroup;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTUserGroup extends PTServerObject implements IPTUserGroup, IPTObject
{
	public static final int CLASS_ID = 2;

	public PTUserGroup(PTSession session, int objectID)
	{
		super(session, CLASS_ID, "PTUSERGROUPS", objectID);
	}

	public void SetMappingAuthName(String mappingAuthName)
	{
		Set("MAPPINGAUTHNAME", mappingAuthName);
	}

	public int GetAuthenticationSourceID()
	{
		return Int("AUTHSOURCEID");
	}

	public void SetAuthenticationSourceID(int authSourceID)
	{
		Set("AUTHSOURCEID", Integer.valueOf(authSourceID));
	}

	public String GetAuthenticationGroup()
	{
		return Str("AUTHGROUP");
	}

	public void SetAuthenticationGroup(String authGroup)
	{
		Set("AUTHGROUP", authGroup);
	}

	public void SetUniqueAuthName(String uniqueAuthName)
	{
		Set("AUTHUNIQUENAME", uniqueAuthName);
	}

	public void RemoveUsers(int[] userIDs)
	{
		for (int i = 0; i < userIDs.length; i++)
		{
			PTDatabase.Update("UPDATE PTUSERLINKS SET ISSTATIC = 0 WHERE GROUPID = ? AND USERID = ?", GetObjectID(), userIDs[i]);
			PTDatabase.Update("DELETE FROM PTUSERLINKS WHERE GROUPID = ? AND USERID = ? AND ISSTATIC = 0 AND ISDYNAMIC = 0", GetObjectID(), userIDs[i]);
		}
	}

	public int QueryUsersCount(boolean dynamicMembers, boolean staticMembers)
	{
		int dynamicFlag = dynamicMembers ? 1 : -1;
		int staticFlag = staticMembers ? 1 : -1;
		return PTDatabase.QueryRow("SELECT COUNT(*) AS N FROM PTUSERLINKS WHERE GROUPID = ? AND (ISDYNAMIC = ? OR ISSTATIC = ?)",
			GetObjectID(), dynamicFlag, staticFlag).GetInt("N");
	}

	public void UpdateDynamicMembers()
	{
		throw new UnsupportedOperationException("Dynamic group rules are not available yet (UpdateDynamicMembers)");
	}

	/** Records that the group's membership changed now. */
	public static void UpdateLastModified(int groupID, InternalSession session, IOKDBTransaction transaction)
	{
		PTDatabase.Update("UPDATE PTUSERGROUPS SET LASTMODIFIED = ? WHERE OBJECTID = ?", new XPDateTime(), groupID);
	}

	/**
	 * Marks the groups whose rule reads the property (a negative id: membership in that group) to
	 * be evaluated again.
	 */
	public static void SetPropertyIsDirty(InternalSession session, IOKDBTransaction transaction, int propertyID)
	{
		PTDatabase.Update("UPDATE PTUSERGROUPPROPMAP SET ISDIRTY = 1 WHERE PROPERTYID = ?", propertyID);
	}

	private PTUserGroup(PTSession session)
	{
		super(session, CLASS_ID, "PTUSERGROUPS");
	}

	/** A new group in the admin folder; Store gives it its id. */
	static PTUserGroup Create(PTSession session, int adminFolderID)
	{
		PTUserGroup group = new PTUserGroup(session);
		group.Set("ADMINFOLDERID", Integer.valueOf(adminFolderID));
		return group;
	}

	/** Ids below 100 are reserved (51 to 99 for the portal's own groups). */
	protected int NextObjectID()
	{
		return Math.max(super.NextObjectID(), 100);
	}

	/** A new group gets its row in its admin folder and is to be indexed. */
	public void Store()
	{
		boolean isNew = GetObjectID() == -1;
		super.Store();
		if (isNew)
		{
			PTDatabase.Update("MERGE INTO PTADMINFOLDEROBJECTS (FOLDERID, CLASSID, OBJECTID) KEY (FOLDERID, CLASSID, OBJECTID) VALUES (?, ?, ?)", GetAdminFolderID(), CLASS_ID, GetObjectID());
			PTDatabase.Update("MERGE INTO PTSEARCHSTATUS (CLASSID, OBJECTID, STATUS) KEY (CLASSID, OBJECTID) VALUES (?, ?, 1)", CLASS_ID, GetObjectID());
		}
	}
}
