/*
 * Runs as a thread that registers the job shell with a watcher on a local registration port, then
 * answers "status" pings on its own server socket with operation counts, the current operation's
 * ids, heartbeat, memory use and progress. Init must come before run, since it creates the socket
 * that run accepts on. After each accept or its timeout the loop polls the job status to forward
 * suspend, checkpoint and kill requests to the shell. Shutdown closes both sockets and sets the
 * flag that ends the loop.
 */
package com.lansadex.automationserver.shell;

import com.lansadex.automationserver.IPTOperation;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openkernel.log.IOKLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Listens for status pings of the watcher and reports the state of the job
 * shell; also polls for suspend, checkpoint and kill requests.
 */
public class PTGenericJobListener
	extends PTJobListener {
	private IOKLogger logger;

	private ServerSocket m_ListenerSocket = null;
	/**
	 * Kept in a field so that Shutdown, called from another thread, can close the connection being
	 * served.
	 */
	private Socket currentListenSocket;

	private PTJobShell m_JobShell = null;

	private int m_RegPort = 0;
	/**
	 * Accept timeout in milliseconds; it also bounds how long the loop goes without polling for
	 * requests when no ping arrives.
	 */
	private int m_Timeout = 20000;

	/**
	 * Absolute time in milliseconds of the next job status poll; 0 means poll on the next call.
	 */
	protected long
	m_timeToCheckForJobKillAndSuspendRequests = 0;

	protected static final int
	INTERVAL_ToCheckForJobKillAndSuspendRequests = 30 * 1000;								// ms

	protected PTGenericJobListener (PTJobShell shell, int regPort) {
		m_RegPort = regPort;
		m_JobShell = shell;
		m_Shutdown = false;
		logger = PTAutomationServer.getLogService ().GetLogger (ASLogComponents.JobShell, PTGenericJobListener.class);
	}

	public int GetListenerPort () {
		// Returns -1 until Init has created the socket.
		if (m_ListenerSocket == null) return -1;
		return m_ListenerSocket.getLocalPort ();
	}

	public int Init ()
		throws Exception {
		logger.Debug ("Initializing listener.");
		try {
			// Port 0 lets the system pick a free port, which RegisterShell then reports to the
			// watcher.
			m_ListenerSocket = new ServerSocket (0);
			m_ListenerSocket.setSoTimeout (m_Timeout);
		}
		catch (SocketException se) {
			logger.Error (se, "Exception occured trying to set socket timeout.");
			throw new Exception ("Exception occured trying to set socket timeout.", se);
		}
		catch (IOException ioe) {
			logger.Error (ioe, "Unable to create listener socket.");
			throw new Exception ("Unable to create listener socket.", ioe);
		}
		if (m_ListenerSocket == null) {
			logger.Error ("Error: listener socket is not defined.");
			throw new Exception ("Error: listener socket is not defined.");
		}
		// register shell with the watcher
		RegisterShell ();
		return 0;
	}

	public void run () {
		this.setPriority (Thread.MAX_PRIORITY);
		BufferedReader input;
		BufferedWriter output;
		String message = null;
		try {
			logger.Debug ("Listener for job #" + m_JobShell.GetJobID () + " is waiting for ping on port " + m_ListenerSocket.getLocalPort ());
			while (!(m_Shutdown)) {
				currentListenSocket = null;
				try {
					// Accept incoming socket connection
					currentListenSocket = m_ListenerSocket.accept ();
					// Open a buffered stream reader for the socket
					input = new BufferedReader (new InputStreamReader (currentListenSocket.getInputStream ()));
					// Open a buffered stream writer for the socket
					output = new BufferedWriter (new OutputStreamWriter (currentListenSocket.getOutputStream ()));
					// Read request
					message = null;
					message = input.readLine ();
					// Only the exact line "status" is answered with state; any other line, or a
					// closed stream giving null, gets "ko".
					if (message != null && message.compareTo ("status") == 0) {
						logger.Debug ("Ping received by listener.");

						// Once shutdown has been flagged, the reply is the single line "done"
						// instead of the state.
						if (!(m_Shutdown)) {
							output.write ("ok");
							output.newLine ();
							output.write (String.valueOf (m_JobShell.GetNumOperations ()));
							output.newLine ();
							output.write (String.valueOf (m_JobShell.GetCurrentOperationNumber ()));
							output.newLine ();
							// Whether or not an operation is current, seven lines follow the three
							// header lines: class id, object id, heartbeat flag, last pulse, used
							// bytes, progress and progress message, so the reader can always
							// expect the same count.
							IPTOperation op = m_JobShell.GetCurrentOperation ();
							if (op != null) {
								output.write (String.valueOf (op.GetClassID ()));
								output.newLine ();
								output.write (String.valueOf (op.GetObjectID ()));
								output.newLine ();
								output.write (op.SupportsHeartbeat () ? "1" : "0");
								output.newLine ();
								output.write (String.valueOf (op.GetLastPulseTime ()));
								output.newLine ();
								output.write (String.valueOf (GetRuntimeBytesUsed ()));
								output.newLine ();
								output.write (String.valueOf (op.GetProgress ()));
								output.newLine ();
								output.write (op.GetProgressMessage ());
								output.newLine ();
							}
							else {
								output.write ("-1");
								output.newLine ();
								output.write ("-1");
								output.newLine ();
								output.write ("0");
								output.newLine ();
								output.write ("-1");
								output.newLine ();
								output.write ("-1");
								output.newLine ();
								output.write ("-1.0");
								output.newLine ();
								output.write ("");
								output.newLine ();
							}
							output.flush ();
						}
						else {
							output.write ("done");
							output.newLine ();
							output.flush ();
						}
					}
					else {
						logger.Error ("Illegal message received.");
						output.write ("ko");
						output.newLine ();
						output.flush ();
					}
				}
				catch (InterruptedIOException e) {
					// happens when accept times out
					logger.Warn (e, "Job Listener interrupted :");
				}
				catch (IOException e) {
					// any problems with parsing message will cause this to happen
					logger.Warn (e, "Exception occured receiving data.");
				}
				finally {
					try {
						// The field is null when accept timed out or failed; the resulting
						// exception is swallowed like any close failure.
						currentListenSocket.close ();
					}
					catch (Exception e) {}
				}
				;
				// Polls after every accept attempt, including timeouts, so requests are still seen
				// when no pings arrive.
				CheckForJobKillAndSuspendRequests ();
			}
		}
		catch (Exception e) {
			// Any exception escaping the inner handlers ends the loop and the thread.
			logger.Error (e, "Exception occured in listener.");
		}
		logger.Debug ("Listener of job #{0} is shutting down.", m_JobShell.GetJobID ());
	}

	public String GetRuntimeBytesUsed () {
		long lTotalMemory;
		long lFreeMemory;
		long lUsedMemory;

		lTotalMemory = Runtime.getRuntime ().totalMemory ();
		lFreeMemory = Runtime.getRuntime ().freeMemory ();

		// Used heap in bytes, e.g. total 268435456 minus free 67108864 gives 201326592.
		lUsedMemory = lTotalMemory - lFreeMemory;

		return (XPConvert.ToString (lUsedMemory));
	}

	public int RegisterShell ()
		throws Exception {
		logger.Debug ("Registering shell with watcher...");
		Socket regSocket = null;
		BufferedWriter output;
		BufferedReader input;
		logger.Debug ("Sending registration to the listener...");
		try {
			// Registration is one-way: three lines such as "helo", "jobid=12", "port=51234" are
			// written and flushed, then the socket is closed without reading a reply.
			regSocket = new Socket ("localhost", m_RegPort);
			input = new BufferedReader (new InputStreamReader (regSocket.getInputStream ()));
			output = new BufferedWriter (new OutputStreamWriter (regSocket.getOutputStream ()));
			output.write ("helo");
			output.newLine ();
			output.write ("jobid=" + m_JobShell.GetJobID ());
			output.newLine ();
			output.write ("port=" + GetListenerPort ());
			output.newLine ();
			output.flush ();
		}
		catch (Exception e) {
			logger.Error (e, "Failed to complete listener registration.");
			throw new Exception ("Failed to complete listener registration.", e);
		}
		finally{
			try {
				// regSocket is still null if the connection failed; that exception is swallowed,
				// leaving the rethrow from the catch as the outcome.
				regSocket.close ();
			}
			catch (Exception ex) {
				// do nothing
			}				
		}
				
		logger.Debug ("Completed listener registration.");
		return 0;
	}

	public void Shutdown () {
		// main shutdown thread is requesting us to shut down
		logger.Debug ("JobListener of job #{0}is notified to shut down.", m_JobShell.GetJobID ());
		try {
			// Closing the server socket makes a waiting accept fail at once, so the loop need not
			// wait out the timeout before reaching its flag check.
			m_ListenerSocket.close ();
		}
		catch (Exception ioe) {
			// Do nothing
		}
		try {
			currentListenSocket.close ();
		}
		catch (Exception ioe) {
			// Do nothing
		}
		m_Shutdown = true;
	}

	protected void CheckForJobKillAndSuspendRequests () {
		long now = System.currentTimeMillis ();
		// Before the first call the field is 0, so the first call always polls; statuses other
		// than the three handled leave the shell untouched.
		if (now >= m_timeToCheckForJobKillAndSuspendRequests) {
			// Clearing the field makes the last line schedule the next poll, e.g. now 100000 gives
			// 130000.
			m_timeToCheckForJobKillAndSuspendRequests = 0;
			switch (m_JobShell.GetJobStatus ()) {
				case 5: // suspend
					logger.Debug ("Suspend request found for job #" + m_JobShell.GetJobID ());
					m_JobShell.NotifyAboutSuspend ();
					break;
				case 7: // checkpoint
					logger.Debug ("Checkpoint request found for job #" + m_JobShell.GetJobID ());
					m_JobShell.NotifyAboutCheckpoint ();
					break;
				case 8: // kill
					logger.Debug ("Kill request found for job #" + m_JobShell.GetJobID ());
					m_JobShell.NotifyAboutKill ();
					break;
			} // swtich
		} // if (now >= time for checking)
		if (m_timeToCheckForJobKillAndSuspendRequests == 0) m_timeToCheckForJobKillAndSuspendRequests = now + INTERVAL_ToCheckForJobKillAndSuspendRequests;
	}

}
