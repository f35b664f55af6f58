// Stand-in for the portal platform's base of server objects (the platform is absent).
package com.lansadex.server.impl.core;

import com.lansadex.server.marshalers.PTException;

public class PTBase
{
	/** Throws a PTException with the message and code (declared to return it for "throw" callers). */
	public static PTException ThrowExceptionStatic(String message, int errorCode)
	{
		throw new PTException(message, errorCode);
	}
}
