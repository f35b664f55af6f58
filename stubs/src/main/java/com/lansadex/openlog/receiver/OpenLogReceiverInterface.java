// Stand-in for the portal platform's openlog receiver interface (the platform is absent).
package com.lansadex.openlog.receiver;

public interface OpenLogReceiverInterface
{
	void OnMessageReceived(OpenLogMessage message);
}
