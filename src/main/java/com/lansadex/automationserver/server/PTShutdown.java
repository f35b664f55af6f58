package com.lansadex.automationserver.server;

/**
 * Handles the automation server shutdown
 * 
 * It creates a separate thread that simply notifies the AutomationServer to 
 * shutdown and letting the internal shutdown mechanism to take care of the process
 */
public class PTShutdown extends Thread implements Runnable {
	
	/**
	 * Looks up the server singleton when the thread runs and only signals it to shut down.
	 */
	public void run(){
		PTAutomationServer as = PTAutomationServer.GetInstance();
		as.NotifyToShutdown();
	}

	
}
