// Stand-in for the portal platform's ISyncProvider (the platform is absent).
package com.lansadex.server.impl.users.providers;

/** A provider that lists the users, groups and memberships of its source, in batches. */
public interface ISyncProvider extends IAuthProvider
{
	/** The next batch of the source's groups; null when there is none. */
	IMemberList GetGroups();

	/** The next batch of the source's users; null when there is none. */
	IMemberList GetUsers();

	/**
	 * The next batch of a group's direct members (users and groups); the name is the group's
	 * unique name, optionally followed by "::" and the signature stored for it.
	 */
	IMemberList GetMembers(String groupName);

	void Shutdown();
}
