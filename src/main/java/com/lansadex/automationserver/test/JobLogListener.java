package com.lansadex.automationserver.test;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.openfoundation.util.XPSystem;
import com.lansadex.openfoundation.util.XPThread;
import com.lansadex.openlog.receiver.OpenLogClientService;
import com.lansadex.openlog.receiver.OpenLogMessage;
import com.lansadex.openlog.receiver.OpenLogReceiverInterface;
import com.lansadex.openlog.receiver.OpenLogServer;
import com.lansadex.openlog.receiver.OpenLogServerComponent;

/**
 * While info logging is enabled, echoes log messages from the "Agent" component of the automation
 * server's log service to standard output.
 */
public class JobLogListener implements OpenLogReceiverInterface {

    private OpenLogServerComponent m_Agent;

    public JobLogListener() {
        String sLogServiceName = PTAutomationServer.getLogService().GetName();
        OpenLogServer thisServer = OpenLogClientService.AddServer(sLogServiceName);
        // Only info-level messages are passed on, and debug stays off for the listener's lifetime.
        m_Agent = thisServer.GetServerComponent("Agent");
        m_Agent.EnableDebug(false);
        m_Agent.EnableInfo(true);
        OpenLogClientService.SetReceiverInterface(this);
    }

    public void EnableLogging(boolean bEnable) {
        // if disabling, sleep a while to make sure all messages have been
        // received.
        if (!bEnable)
            XPThread.Sleep(1000);
        // Enabling takes effect at once; only disabling waits first.
        m_Agent.EnableInfo(bEnable);
    }

    /**
     * Interface method of com.lansadex.openlog.receiver.OpenLogReceiverInterface
     * 
     * Writes the received message to standard output.
     * 
     * @param m
     *            Message to be received.
     */
    public void OnMessageReceived(OpenLogMessage m) {
        // Output format is "time (thread) - message".
        XPSystem.Out.WriteLine(m.GetTime() + " (" + m.GetThreadName() + ") - " + m.GetMessage());
    }
}
