// Stand-in for the portal platform's openlog client (the platform is absent): receives the
// messages that the log services of this process log, for the servers and components added here.
package com.lansadex.openlog.receiver;

import java.util.HashMap;
import java.util.Map;

public class OpenLogClientService
{
	private static final Map s_Servers = new HashMap();
	private static volatile OpenLogReceiverInterface s_Receiver;

	public static synchronized OpenLogServer AddServer(String logServiceName)
	{
		OpenLogServer server = (OpenLogServer) s_Servers.get(logServiceName);
		if (server == null)
		{
			server = new OpenLogServer();
			s_Servers.put(logServiceName, server);
		}
		return server;
	}

	public static void SetReceiverInterface(OpenLogReceiverInterface receiver)
	{
		s_Receiver = receiver;
	}

	/** Called by the log services for each message. */
	public static void Deliver(String logServiceName, String component, String level, String message)
	{
		OpenLogReceiverInterface receiver = s_Receiver;
		if (receiver == null)
			return;
		OpenLogServer server;
		synchronized (OpenLogClientService.class)
		{
			server = (OpenLogServer) s_Servers.get(logServiceName);
		}
		OpenLogServerComponent c = server == null ? null : server.FindComponent(component);
		if (c != null && c.IsEnabled(level))
			receiver.OnMessageReceived(new OpenLogMessage(message));
	}
}
