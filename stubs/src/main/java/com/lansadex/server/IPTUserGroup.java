// Stand-in for the portal platform's IPTUserGroup (the platform is absent).
package com.lansadex.server;

public interface IPTUserGroup
{
	int GetObjectID();

	String GetName();

	void SetName(String name);

	void SetDescription(String description);

	void SetMappingAuthName(String mappingAuthName);

	int GetAuthenticationSourceID();

	void SetAuthenticationSourceID(int authSourceID);

	String GetAuthenticationGroup();

	void SetAuthenticationGroup(String authGroup);

	void SetUniqueAuthName(String uniqueAuthName);

	/** Removes the users' static memberships at once. */
	void RemoveUsers(int[] userIDs);

	/** The number of direct members: those by the group's rule, those added statically, or both. */
	int QueryUsersCount(boolean dynamicMembers, boolean staticMembers);

	/** Evaluates the group's rule again and stores its members. */
	void UpdateDynamicMembers();
}
