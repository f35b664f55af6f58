/*
 * Runs a small command server on the loopback address for a local client tool. The constructor
 * binds the port, and run drives an accept loop on its own thread. Each connection carries one
 * text command line and gets newline-separated lines back before it is closed. Job lists are sent
 * as a count line followed by each record, and server state as eight fixed lines. A shutdown
 * command stops the loop and asks the owning PTAutomationServer to shut down, while Shutdown
 * closes the listening socket so the loop ends.
 */
package com.lansadex.automationserver.server;

import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PTCommunicator implements Runnable{
	/**
	 * Communicator class which implements a client-server communication between a client tool and Automation Server.
	 */
	
    private IOKLogger logger;  
	/**
	 * Each command is matched case-insensitively against the whole first line a client sends;
	 * server-state and server-state-summary produce the same reply.
	 */
	public static final String CMD_SERVER_STATE = "server-state";
    public static final String CMD_SERVER_STATE_SUMMARY = "server-state-summary";
    public static final String CMD_SHUTDOWN = "shutdown";
    public static final String CMD_ACTIVE_JOBS = "active-jobs";
    public static final String CMD_RECENT_JOBS = "recent-jobs";
	
	// Declaring member attributes
	private ServerSocket m_ServerSocket = null;
	private int m_Port = -1;
	private PTAutomationServer m_AutoSrv = null;
	private boolean m_Running = false;
	
	/**
	 * This constructor instantiates a communicator over specified socket port of the loopback
	 * address, so only clients on this machine can send commands
	 * @throws IOException
	 */
	protected PTCommunicator(PTAutomationServer autoSrv, int port) throws IOException
	{
        logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.AutomationServer, PTCommunicator.class);		
		m_AutoSrv = autoSrv;
		m_Port = port;
		logger.Debug("Initializing Automation Server comunicator.");
		try {
			// A backlog of 0 makes ServerSocket use its default queue length; a bind failure such
			// as a port in use is logged and rethrown, so the caller learns the communicator is
			// unavailable.
			m_ServerSocket = new ServerSocket(m_Port, 0, InetAddress.getLoopbackAddress());
		}
		catch (IOException ex) {
			logger.Error(ex, "Failed to initialize Automation Server comunicator.  Comunicator will be unavailable.");
			throw ex;
		}
	}
	
	public void run(){
		Thread.currentThread().setName("ASCommunicator");
		try {
			runCommunicator();
		}
		catch (Throwable th) {
			logger.Fatal(th, "Communcator has unexpectedly exited");
		}		
		finally {
			// Runs however the loop ends, so the listening socket is closed after a shutdown
			// command or an unexpected error alike.
			Shutdown();
		}		
	}
	
	/**
	 * This method continuously listens for client tool requests
	 */
	public void runCommunicator()
	{
		m_Running = true;
		String request;
		logger.Debug("Automation Server comunicator is running.");
		while (m_Running)
		{
			Socket client = null;
			try {
				try {
					// Blocks until a client connects; once Shutdown closes the server socket,
					// accept throws, the outer catch logs it, and the loop then stops because
					// m_Running is false.
					client = m_ServerSocket.accept();
				}
				catch (InterruptedIOException e) {				
					logger.Info("PTCommunicator is interruipted");
					System.out.println("PTCommunicator is interrupted.");
					Shutdown();
					return;
				}
				BufferedReader input = new BufferedReader(new InputStreamReader(client.getInputStream()));
				BufferedWriter output = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
				// Only one line is read per connection; if the client closes without sending one,
				// request is null and the comparison below throws, which is logged as a warning.
				request = input.readLine();
				
				if (request.equalsIgnoreCase(CMD_SHUTDOWN)) { // if shutdown command is received				
					logger.Info("run(): Recieved a shutdown request");
					output.write("ok"); // acknowledge that it will shutdown
					output.newLine();
					output.flush();
					client.close();					
					// The "ok" is flushed and the client closed before notifying the server, so
					// the tool gets its acknowledgement; returning ends the loop and run's finally
					// then closes the listening socket.
					m_AutoSrv.NotifyToShutdown();
					return;
				}			
				else if (request.equalsIgnoreCase(CMD_ACTIVE_JOBS)) { // if active jobs command is received					
					
					logger.Info("run(): Recieved an \"active job info\" request");
					PTJobRecord[] jobList = m_AutoSrv.GetActiveJobList();
					int numActiveJobs = 0;
					// A null list is sent as a count of 0 with no records, so the client can
					// always read the count and then exactly that many records.
					if (jobList == null)
						output.write("0");
					else {
						numActiveJobs = jobList.length;
						output.write(Integer.toString(numActiveJobs));
					}
					output.newLine();
					for (int i = 0; i < numActiveJobs; i++)
					{
						jobList[i].WriteJobRecord(output);
					}
					output.flush();					
					client.close();					
				}				
				else if (request.equalsIgnoreCase(CMD_RECENT_JOBS)) {
					// if recent jobs command is received
					logger.Info("run(): Recieved an \"recent job info\" request");
					PTJobRecord[] jobList = m_AutoSrv.getRecentJobList();
					int numRecentJobs = 0;
					if (jobList == null)
						output.write("0");
					else {
						numRecentJobs = jobList.length;
						output.write(Integer.toString(numRecentJobs));
					}
					output.newLine();
					for (int i = 0; i < numRecentJobs; i++)
						jobList[i].WriteJobRecord(output);					
					output.flush();					
					client.close();					
				}				
				else if (request.equalsIgnoreCase(CMD_SERVER_STATE) || request.equalsIgnoreCase(CMD_SERVER_STATE_SUMMARY)) {					
					logger.Info("run(): Recieved a \"server status\" request");
					// The client reads these by position: state message, start time, host, port,
					// name, jobs processed, controller count, runtime bytes used.
					output.write(m_AutoSrv.GetServerState().getMessage());
					output.newLine();
					output.write(Long.toString(m_AutoSrv.GetStartTime()));
					output.newLine();
					output.write(m_AutoSrv.GetServerHost());
					output.newLine();
					output.write(Long.toString(m_AutoSrv.GetServerPort()));
					output.newLine();
					output.write(m_AutoSrv.GetServerName());
					output.newLine();
					output.write(Long.toString(m_AutoSrv.GetNumJobsProcessed()));
					output.newLine();
					output.write(Long.toString(m_AutoSrv.GetNumControllers()));
					output.newLine();
					output.write(m_AutoSrv.GetRuntimeBytesUsed());
					output.newLine();
					output.flush();
					client.close();					
				}
			}
			catch (Exception ex) {
				logger.Warn(ex, "An exception has occured in Automation Server comunicator while trying to accept request.");
			}
			finally {
				// closes the client also when its request is missing or unknown
				try {
					client.close();
				}
				catch (Exception ex) {
					//nothing
				}
			}
		}
	}
	
	/**
	 * This method terminates listening on specified port
	 */
	public void Shutdown()
	{
		// The flag is cleared first so that when the close below makes a blocked accept throw, the
		// loop sees false and exits instead of accepting again.
		m_Running = false;
		try
		{
			m_ServerSocket.close();
		}
		catch (Exception ex) {
			//nothing
		}
	}
}
