package com.lansadex.automationserver.shell;

/**
 * Base class of the job shell listener threads.
 */
public abstract class PTJobListener
extends Thread
{
	/**
	 * Package-private. PTGenericJobListener sets it in Shutdown and tests it in run.
	 */
	volatile boolean m_Shutdown = false;
	
	public abstract int Init ()
	throws Exception;
	
	public abstract int GetListenerPort ();
	
	public abstract void Shutdown  ();
	
}
