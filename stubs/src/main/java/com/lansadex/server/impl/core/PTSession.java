// Stand-in for the portal platform's session (the platform is absent): a user logged in against
// PTUSERS. Tokens are rows of PTSESSIONTOKENS, so a session can be handed to another process.
package com.lansadex.server.impl.core;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.server.IPTScheduler;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.jobs.PTScheduler;
import com.lansadex.server.impl.users.PTUser;
import com.lansadex.server.marshalers.PTException;

import java.util.Map;
import java.util.UUID;

public class PTSession implements IPTSession
{
	private int m_UserID = -1;
	private final InternalSession m_InternalSession = new InternalSession(this);

	public void Connect(String loginName, String password, Object unused)
	{
		Map user = PTDatabase.QueryRow("SELECT OBJECTID, PASSWORD FROM PTUSERS WHERE UPPER(LOGINNAME) = UPPER(?)", loginName);
		if (user == null || !password.equals(PTUser.DecryptPassword((String) user.get("PASSWORD"), loginName)))
			throw new PTException("Login failed for user " + loginName + ".", -2147204092);
		m_UserID = ((Number) user.get("OBJECTID")).intValue();
	}

	public void Reconnect(String token)
	{
		Map row = PTDatabase.QueryRow("SELECT USERID FROM PTSESSIONTOKENS WHERE TOKEN = ? AND EXPIRES > ?", token, new XPDateTime());
		if (row == null)
			throw new PTException("The login token is not valid.", -2147204092);
		m_UserID = ((Number) row.get("USERID")).intValue();
	}

	public String GetToken(int minutes)
	{
		String token = UUID.randomUUID().toString();
		PTDatabase.Update("INSERT INTO PTSESSIONTOKENS (TOKEN, USERID, EXPIRES) VALUES (?, ?, ?)", token, m_UserID,
			new XPDateTime(System.currentTimeMillis() + minutes * 60000L));
		return token;
	}

	public IPTScheduler GetScheduler()
	{
		return new PTScheduler(this);
	}

	public Object OpenGlobalObject(int objectID, boolean lock)
	{
		if (PTDatabase.QueryRow("SELECT OBJECTID FROM PTGLOBALOBJECTS WHERE OBJECTID = ?", objectID) == null)
			throw new PTException("Global object " + objectID + " does not exist.", -2147204093);
		switch (objectID)
		{
			case 102:
				return new PTLockManager();
			default:
				throw new UnsupportedOperationException("Global object " + objectID + " is not available yet.");
		}
	}

	public InternalSession GetInternalSession()
	{
		return m_InternalSession;
	}

	/** The user this session runs as. */
	public int GetUserID()
	{
		return m_UserID;
	}
}
