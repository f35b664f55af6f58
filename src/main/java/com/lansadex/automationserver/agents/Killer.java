/*
 * Watchdog thread for an external operation agent. It polls the agent's process field once a
 * second until the field becomes null or the timeout passes. If a process is still present at that
 * point, it marks the agent's result as timed out, sets the agent's killed flag and destroys the
 * process.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;

class Killer extends Thread
{
	PTExternalOperationAgent agent;
	/**
	 * The timeout is in milliseconds, since run adds it to the current clock time to get the
	 * deadline.
	 */
	int timeout;

	Killer(PTExternalOperationAgent agent, int timeout)
	{
		super("ExtOpKiller");
		this.agent = agent;
		this.timeout = timeout;
	}

	public void run()
	{
		IOKLogger _logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent,
			PTExternalOperationAgent.class);

		long now = System.currentTimeMillis();
		long timedOut = now + timeout;
		_logger.Debug("Killer started at " + now + " ms, will timeout at " + timedOut + " ms");
		while (agent.m_process != null && System.currentTimeMillis() < timedOut)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
		}
		_logger.Debug("Killer ended wait at " + System.currentTimeMillis() + " ms, process=" +
			(agent.m_process == null ? "null" : agent.m_process.toString()));
		if (agent.m_process != null)
		{
			agent.m_result = 282611; // timed out
			agent.m_message = "Operation timed out";
			agent.m_killed = true;
			_logger.Error(agent.m_message);
			agent.m_process.destroy();
		}
	}
}
