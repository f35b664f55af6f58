// Stand-in for the portal platform's PTUserManager (the platform is absent): the users, rows of
// PTUSERS, with their memberships, signatures and properties.
package com.lansadex.server.impl.users;

import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTBaseObjectManager;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTUserManager extends PTBaseObjectManager
{
	public PTUserManager(InternalSession session)
	{
		super((PTSession) session.GetSession(), "PTUSERS");
	}

	protected PTServerObject OpenObject(int objectID)
	{
		return new PTUser(m_Session, objectID);
	}

	public Object Create(int adminFolderID)
	{
		return PTUser.Create(m_Session, adminFolderID);
	}

	public void Delete(int objectID)
	{
		super.Delete(objectID);
		PTDatabase.Update("DELETE FROM PTADMINFOLDEROBJECTS WHERE CLASSID = 1 AND OBJECTID = ?", objectID);
		PTDatabase.Update("UPDATE PTSEARCHSTATUS SET STATUS = 3 WHERE CLASSID = 1 AND OBJECTID = ?", objectID);
		PTDatabase.Update("DELETE FROM PTUSERLINKS WHERE USERID = ?", objectID);
		PTDatabase.Update("DELETE FROM PTUSERSIGNATURES WHERE USERID = ?", objectID);
		PTDatabase.Update("DELETE FROM PTPROPERTYDATA WHERE CLASSID = ? AND OBJECTID = ?", PTUser.CLASS_ID, objectID);
	}

	/** Ids are allocated one at a time when a user is stored, so there is nothing to reserve. */
	public void InitializeBulkAllocateIDs(int count)
	{
	}

	/** Created users are not locked by the stand-in, so there is nothing to switch. */
	public void DisableLocking()
	{
	}

	public void EnableLocking()
	{
	}

	/** The stand-in stores no access lists with users, so there is nothing to switch. */
	public void DisableStoreACL()
	{
	}

	public void EnableStoreACL()
	{
	}
}
