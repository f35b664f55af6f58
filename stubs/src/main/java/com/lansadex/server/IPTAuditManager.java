// Stand-in for the portal platform's audit manager interface (the platform is absent).
package com.lansadex.server;

public interface IPTAuditManager
{
	void TurnOffAuditing();
}
