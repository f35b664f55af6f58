// Stand-in for the portal platform's IMemberList (the platform is absent).
package com.lansadex.server.impl.users.providers;

/** One batch of users and groups of an auth source. */
public interface IMemberList
{
	int GetCount();

	boolean IsGroup(int index);

	String GetUniqueName(int index);

	String GetLoginName(int index);

	String GetAuthName(int index);

	/** Whether another call returns a further batch. */
	boolean HasMore();
}
