// Stand-in for the portal platform's XPThread (the platform is absent).
package com.lansadex.openfoundation.util;

/** Thread helpers. */
public class XPThread
{
	/** Pauses the calling thread for the given milliseconds; an interrupt ends the pause early and stays set. */
	public static void Sleep(int milliseconds)
	{
		try
		{
			Thread.sleep(Math.max(0, milliseconds));
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
