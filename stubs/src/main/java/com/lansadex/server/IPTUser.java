// Stand-in for the portal platform's user interface (the platform is absent).
package com.lansadex.server;

public interface IPTUser
{
	void SetName(String name);

	void SetDescription(String description);

	void SetLoginName(String loginName);

	void SetMappingAuthName(String mappingAuthName);

	void SetAuthenticationUser(String authUserName);

	void SetAuthenticationSourceID(int authSourceID);

	void SetUniqueAuthName(String uniqueAuthName);
}
