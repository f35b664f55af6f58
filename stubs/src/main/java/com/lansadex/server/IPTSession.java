// Stand-in for the portal platform's session interface (the platform is absent).
package com.lansadex.server;

public interface IPTSession
{
	void Connect(String loginName, String password, Object unused);

	void Reconnect(String token);

	String GetToken(int minutes);

	IPTScheduler GetScheduler();

	Object OpenGlobalObject(int objectID, boolean lock);
}
