// Stand-in for the portal platform's openkernel synchronous log receiver (the platform is absent).
package com.lansadex.openkernel.log.synchronous;

import com.lansadex.openkernel.log.IOKLogLevel;

public interface IOKLogSynchReceiver
{
	void ReceiveMessage(IOKLogSynchMessage message);

	boolean IsEnabled(IOKLogLevel level);
}
