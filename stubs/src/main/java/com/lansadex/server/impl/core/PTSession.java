// Stand-in for the portal platform's session (the platform is absent): a user logged in against
// PTUSERS. Tokens are rows of PTSESSIONTOKENS, so a session can be handed to another process.
package com.lansadex.server.impl.core;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTAdminCatalog;
import com.lansadex.server.IPTCatalog;
import com.lansadex.server.IPTObjectManager;
import com.lansadex.server.IPTScheduler;
import com.lansadex.server.IPTSession;
import com.lansadex.server.IPTUser;
import com.lansadex.server.impl.admin.PTAuditManager;
import com.lansadex.server.impl.community.PTCommunityTemplate;
import com.lansadex.server.impl.community.PTPageTemplate;
import com.lansadex.server.impl.directory.PTACLSyncMap;
import com.lansadex.server.impl.directory.PTAdminCatalog;
import com.lansadex.server.impl.directory.PTCatalog;
import com.lansadex.server.impl.directory.PTCrawlerManager;
import com.lansadex.server.impl.directory.PTDataSourceManager;
import com.lansadex.server.impl.directory.PTDocumentType;
import com.lansadex.server.impl.directory.PTTaxonomistManager;
import com.lansadex.server.impl.jobs.PTCardRefreshAgent;
import com.lansadex.server.impl.jobs.PTExternalOperationManager;
import com.lansadex.server.impl.jobs.PTScheduler;
import com.lansadex.server.impl.jobs.PTSearchMaintenance;
import com.lansadex.server.impl.jobs.PTWeeklyHousekeepingAgent;
import com.lansadex.server.impl.portlet.PTGadgetManager;
import com.lansadex.server.impl.search.PTSearchFactory;
import com.lansadex.server.impl.users.PTAuthSource;
import com.lansadex.server.impl.users.PTProfileSource;
import com.lansadex.server.impl.users.PTUser;
import com.lansadex.server.impl.users.PTUserGroupManager;
import com.lansadex.server.impl.users.PTUserManager;
import com.lansadex.server.marshalers.PTException;
import com.lansadex.server.search.IPTSearchFactory;

import java.util.UUID;

public class PTSession implements IPTSession, IInternalPTSession
{
	private int m_UserID = -1;
	private final InternalSession m_InternalSession = new InternalSession(this);

	public void Connect(String loginName, String password, Object unused)
	{
		OKDBRow user = PTDatabase.QueryRow("SELECT OBJECTID, PASSWORD FROM PTUSERS WHERE UPPER(LOGINNAME) = UPPER(?)", loginName);
		if (user == null || !password.equals(PTUser.DecryptPassword(user.GetString("PASSWORD"), loginName)))
			throw new PTException("Login failed for user " + loginName + ".", -2147204092);
		m_UserID = user.GetInt("OBJECTID");
	}

	public void Reconnect(String token)
	{
		OKDBRow row = PTDatabase.QueryRow("SELECT USERID FROM PTSESSIONTOKENS WHERE TOKEN = ? AND EXPIRES > ?", token, new XPDateTime());
		if (row == null)
			throw new PTException("The login token is not valid.", -2147204092);
		m_UserID = row.GetInt("USERID");
	}

	public String GetToken(int minutes)
	{
		String token = UUID.randomUUID().toString();
		PTDatabase.Update("INSERT INTO PTSESSIONTOKENS (TOKEN, USERID, EXPIRES) VALUES (?, ?, ?)", token, m_UserID,
			new XPDateTime(System.currentTimeMillis() + minutes * 60000L));
		return token;
	}

	/** A session of another user. */
	public IPTSession ImpersonateUser(int userID)
	{
		if (PTDatabase.QueryRow("SELECT OBJECTID FROM PTUSERS WHERE OBJECTID = ?", userID) == null)
			throw new PTException("User " + userID + " does not exist.", -2147204093);
		PTSession session = new PTSession();
		session.m_UserID = userID;
		return session;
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
			case 3:
				return new PTACLSyncMap();
			case 10:
				return new PTCardRefreshAgent(this);
			case 11:
				return new PTSearchMaintenance(this);
			case 22:
				return new PTWeeklyHousekeepingAgent(this);
			case 102:
				return new PTLockManager();
			case 103:
				return new PTAuditManager(this);
			default:
				throw new PTException("Global object " + objectID + " cannot be opened.", -2147467263);
		}
	}

	public InternalSession GetInternalSession()
	{
		return m_InternalSession;
	}

	public PTSessionInfo GetSessionInfo()
	{
		return new PTSessionInfo(this);
	}

	public IPTUser GetUser()
	{
		return new PTUser(this, m_UserID);
	}

	/** The user this session runs as. */
	public int GetUserID()
	{
		return m_UserID;
	}

	public IPTObjectManager GetUsers()
	{
		return new PTUserManager(m_InternalSession);
	}

	public IPTObjectManager GetUserGroups()
	{
		return new PTUserGroupManager(m_InternalSession);
	}

	public IPTObjectManager GetAuthSources()
	{
		return new PTBaseObjectManager(this, "PTAUTHSOURCES")
		{
			protected PTServerObject OpenObject(int objectID)
			{
				return new PTAuthSource(m_Session, objectID);
			}
		};
	}

	public IPTObjectManager GetProfileSources()
	{
		return new PTBaseObjectManager(this, "PTPROFILESOURCES")
		{
			protected PTServerObject OpenObject(int objectID)
			{
				return new PTProfileSource(m_Session, objectID);
			}
		};
	}

	public IPTObjectManager GetDataSources()
	{
		return new PTDataSourceManager(this);
	}

	public IPTObjectManager GetCrawlers()
	{
		return new PTCrawlerManager(m_InternalSession);
	}

	public IPTObjectManager GetTaxonomists()
	{
		return new PTTaxonomistManager(this);
	}

	public IPTCatalog GetCatalog()
	{
		return new PTCatalog(m_InternalSession);
	}

	public IPTAdminCatalog GetAdminCatalog()
	{
		return new PTAdminCatalog(this);
	}

	/** Page templates (PTPAGETEMPLATES); deleting one deletes the pages built on it and its places in community templates. */
	public IPTObjectManager GetPageTemplates()
	{
		return new PTBaseObjectManager(this, "PTPAGETEMPLATES")
		{
			protected PTServerObject OpenObject(int objectID)
			{
				return new PTPageTemplate(m_Session, objectID);
			}

			public void Delete(int objectID)
			{
				PTDatabase.Update("DELETE FROM PTPAGEGADGETS WHERE PAGEID IN (SELECT OBJECTID FROM PTPAGES WHERE PAGETEMPLATEID = ?)", objectID);
				PTDatabase.Update("DELETE FROM PTPAGES WHERE PAGETEMPLATEID = ?", objectID);
				PTDatabase.Update("DELETE FROM PTCOMMTEMPLATEPAGETEMPLATES WHERE PAGETEMPLATEID = ?", objectID);
				super.Delete(objectID);
			}
		};
	}

	/** Community templates (PTCOMMTEMPLATES). */
	public IPTObjectManager GetCommunityTemplates()
	{
		return new PTBaseObjectManager(this, "PTCOMMTEMPLATES")
		{
			protected PTServerObject OpenObject(int objectID)
			{
				return new PTCommunityTemplate(m_Session, objectID);
			}
		};
	}

	public IPTObjectManager GetGadgets()
	{
		return new PTGadgetManager(this);
	}

	public IPTObjectManager GetExternalOperations()
	{
		return new PTExternalOperationManager(this);
	}

	/** Document types (PTDOCUMENTTYPES); a document type says whether the text of its documents is indexed. */
	public IPTObjectManager GetDocumentTypes()
	{
		return new PTBaseObjectManager(this, "PTDOCUMENTTYPES")
		{
			protected PTServerObject OpenObject(int objectID)
			{
				return new PTDocumentType(m_Session, objectID);
			}
		};
	}

	/** The search index is the table PTSEARCHINDEX. */
	public IPTSearchFactory GetSearchFactory()
	{
		return new PTSearchFactory();
	}
}
