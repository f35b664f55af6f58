/*
 * Exposes an operation's shutdown-requested flag through IPTJobKilled, reading it anew on each
 * call.
 */
package com.lansadex.automationserver.shell;

import com.lansadex.server.impl.directory.IPTJobKilled;

public class PTJobKilled implements IPTJobKilled
{

	private PTAbstractOperation m_Op;
	
	public PTJobKilled (PTAbstractOperation op)
	{
		m_Op = op;
	}
	
	public boolean IsShutdownRequested ()
	{
		return m_Op.IsShutdownRequested ();
	}
}
