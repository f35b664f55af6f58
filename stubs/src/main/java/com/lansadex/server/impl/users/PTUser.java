// Stand-in for the portal platform's user (the platform is absent): a row of PTUSERS. Stored
// passwords are the Base64 of the password's UTF-8 bytes each XORed with the login name's, in
// turn.
package com.lansadex.server.impl.users;

import com.lansadex.server.IPTObject;
import com.lansadex.server.IPTUser;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;
import com.lansadex.server.marshalers.PTException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PTUser extends PTServerObject implements IPTUser, IPTObject
{
	public static final int CLASS_ID = 1;

	public PTUser(PTSession session, int objectID)
	{
		super(session, CLASS_ID, "PTUSERS", objectID);
	}

	public static String DecryptPassword(String encrypted, String loginName)
	{
		if (encrypted == null)
			return "";
		byte[] b = Base64.getDecoder().decode(encrypted);
		byte[] key = loginName.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length && key.length > 0; i++)
			b[i] ^= key[i % key.length];
		return new String(b, StandardCharsets.UTF_8);
	}

	/** Whether the user belongs to the group, directly or through groups in it (PTVGROUPMEMBERSHIP). */
	public static boolean IsUserInGroupHierarchical(InternalSession session, int userID, int groupID)
	{
		return PTDatabase.QueryRow("SELECT USERID FROM PTVGROUPMEMBERSHIP WHERE USERID = ? AND GROUPID = ?", userID, groupID) != null;
	}

	public void SetLoginName(String loginName)
	{
		Set("LOGINNAME", loginName);
	}

	public void SetMappingAuthName(String mappingAuthName)
	{
		Set("MAPPINGAUTHNAME", mappingAuthName);
	}

	public void SetAuthenticationUser(String authUserName)
	{
		Set("AUTHUSERNAME", authUserName);
	}

	public void SetAuthenticationSourceID(int authSourceID)
	{
		Set("AUTHSOURCEID", Integer.valueOf(authSourceID));
	}

	public void SetUniqueAuthName(String uniqueAuthName)
	{
		Set("AUTHUNIQUENAME", uniqueAuthName);
	}

	/** Locks the user's account, with the reason shown to the user. */
	public static void LockUserAccount(int userID, String message, boolean unused, InternalSession session)
	{
		if (PTDatabase.Update("UPDATE PTUSERS SET ISLOCKED = 1, LOCKMESSAGE = ? WHERE OBJECTID = ?", message, userID) == 0)
			throw new PTException("User " + userID + " does not exist.", -2147204093);
	}

	private PTUser(PTSession session)
	{
		super(session, CLASS_ID, "PTUSERS");
	}

	/** A new user in the admin folder; Store gives it its id. */
	static PTUser Create(PTSession session, int adminFolderID)
	{
		PTUser user = new PTUser(session);
		user.Set("ADMINFOLDERID", Integer.valueOf(adminFolderID));
		return user;
	}

	/** Ids below 100 are reserved. */
	protected int NextObjectID()
	{
		return Math.max(super.NextObjectID(), 100);
	}

	/**
	 * A new user logs in with its name unless a login name was set; it gets its row in its admin
	 * folder and is to be indexed.
	 */
	public void Store()
	{
		boolean isNew = GetObjectID() == -1;
		if (isNew && Str("LOGINNAME") == null)
			SetLoginName(GetName());
		super.Store();
		if (isNew)
		{
			PTDatabase.Update("MERGE INTO PTADMINFOLDEROBJECTS (FOLDERID, CLASSID, OBJECTID) KEY (FOLDERID, CLASSID, OBJECTID) VALUES (?, ?, ?)", GetAdminFolderID(), CLASS_ID, GetObjectID());
			PTDatabase.Update("MERGE INTO PTSEARCHSTATUS (CLASSID, OBJECTID, STATUS) KEY (CLASSID, OBJECTID) VALUES (?, ?, 1)", CLASS_ID, GetObjectID());
		}
	}
}
