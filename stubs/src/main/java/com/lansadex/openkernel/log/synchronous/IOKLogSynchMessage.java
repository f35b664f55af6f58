// Stand-in for the portal platform's openkernel synchronous log message (the platform is absent).
package com.lansadex.openkernel.log.synchronous;

public interface IOKLogSynchMessage
{
	String GetMessage();
}
