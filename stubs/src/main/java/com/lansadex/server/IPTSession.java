// Stand-in for the portal platform's session interface (the platform is absent).
package com.lansadex.server;

import com.lansadex.server.impl.core.PTSessionInfo;
import com.lansadex.server.search.IPTSearchFactory;

public interface IPTSession
{
	void Connect(String loginName, String password, Object unused);

	void Reconnect(String token);

	String GetToken(int minutes);

	IPTScheduler GetScheduler();

	Object OpenGlobalObject(int objectID, boolean lock);

	PTSessionInfo GetSessionInfo();

	IPTUser GetUser();

	IPTObjectManager GetUsers();

	IPTObjectManager GetUserGroups();

	IPTObjectManager GetAuthSources();

	IPTObjectManager GetDataSources();

	IPTObjectManager GetCrawlers();

	IPTObjectManager GetPageTemplates();

	IPTCatalog GetCatalog();

	IPTAdminCatalog GetAdminCatalog();

	IPTObjectManager GetDocumentTypes();

	IPTSearchFactory GetSearchFactory();
}
