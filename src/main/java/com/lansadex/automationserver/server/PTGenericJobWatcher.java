/*
 * Watches one job's listener process for a PTJobController in two phases. Init opens a
 * registration server socket on a free port. run first accepts a single registration connection,
 * which greets with "helo" and then sends the job ID and the listener's own port; if these do not
 * check out, the job is terminated with status 4. run then polls the listener over a new
 * connection every ping interval. It copies progress fields into the inherited state, ends the job
 * on a stale heartbeat or an expired timeout, and passes suspend or checkpoint timing to the
 * controller. Shutdown can be called from another thread to close the sockets and stop the
 * polling.
 */
package com.lansadex.automationserver.server;

import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.automationserver.util.StringUtil;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.openkernel.util.OpenCode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class PTGenericJobWatcher extends PTJobWatcher {
    private IOKLogger logger;
    private PTJobController m_Controller;

    private ServerSocket m_RegServerSocket = null;
	private Socket pingSocket;
    
    /**
     * Volatile because Shutdown writes it from another thread while the polling loop in run reads
     * it.
     */
    private volatile boolean m_IsRunning = false;

    private int m_ListenerPort = -1;
	
    /**
     * Counts consecutive unsuccessful status requests; a valid "ok" reply resets it to 0.
     */
    private int m_FailedPings = 0;

    public static int FAILED_PING_TIMEOUT = 180000;
    public static int MAX_ALLOWED_FAILED_PINGS = 10;
    /**
     * Milliseconds slept between status requests; m_SocketTimeout is the read timeout in
     * milliseconds on each status connection, so an unanswered request blocks for about 10 seconds
     * before it counts as a failure.
     */
    private int m_PingInterval = 10000;
    private int m_SocketTimeout = 10000;
	

    protected PTGenericJobWatcher(PTJobController controller)
    {
        logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.AutomationServer, PTGenericJobWatcher.class);
        // A max pulse timeout of 0 leaves m_HeartbeatTimeout at 0, which turns off the heartbeat
        // check in run.
        m_HeartbeatTimeout = PTAutomationServer.GetInstance().GetMaxPulseTimeout()*1000;	//convert to milliseconds
        m_Controller = controller;        
    }

    /**
     * Opens the registration socket on a free local port.
     */
    public int Init() throws Exception {
        // Init may only run on a freshly created watcher.
        OpenCode.Assert(m_State == STATE_CREATED);
        m_RegServerSocket = null;
        try
        {
            // Port 0 asks the operating system for any free port; GetRegistrationPort reports the
            // chosen number, which the listener needs in order to register.
            m_RegServerSocket = new ServerSocket(0);
		}
        catch (IOException ex)
        {
            m_State = STATE_ERROR;
            logger.Error("Unable to get socket.");
            throw new Exception("Unable to initialize JobWatcher", ex);
        }
        m_State = STATE_INITIALIZED;
        return 0;
    }

    /**
     * Returns the port on which the listener registers, or -1 if no registration socket is open.
     */
    public int GetRegistrationPort()
    {
        if (m_RegServerSocket == null)
        {
            return -1;
        } else
        {
            return m_RegServerSocket.getLocalPort();			
        }
    }

    
    /**
     * This method handles all the details of listening for connections from the listener assigned to process the job.
     * Once a connection has been established, this watcher will issue status requests to the listener to monitor the
     * progress of the job.      
     */
    public void run() {
        Thread.currentThread().setName((new StringBuffer()).append("Job#").append(m_Controller.GetJobID()).append("_Watcher").toString());
        logger.Debug("Registration complete.");
        Socket regSocket = null;

        try {
            logger.Debug("Watcher for job #{0} is waiting for listener to register on port {1} ",
                    m_Controller.GetJobID(), GetRegistrationPort());
            // Only this one registration connection is accepted; the finally block closes both
            // sockets afterwards, so later connection attempts are refused.
            regSocket = m_RegServerSocket.accept();
              
            BufferedReader input = new BufferedReader(new InputStreamReader(regSocket.getInputStream()));
            String line = null;

            line = input.readLine();
            // without the greeting the registration data is not read and watching starts directly
            if (line.compareTo("helo") == 0)
            {
                String name = null;
                String value = null;

                line = input.readLine();            
                name = StringUtil.extractName(line);
                value = StringUtil.extractValue(line);
                if (!name.equals("jobid"))
                {
                    m_State = STATE_ERROR;
                    logger.Error((new StringBuffer()).append("Illegal message received: ").append(line).append(". Expected job ID.").toString());
                    m_Controller.TerminateJob(4, "Initialization failed");
                    return;
                }
                
                // A job ID that is not a number makes parseInt throw, and the catch below then
                // terminates the job with the same status 4.
                int jobID = Integer.parseInt(value);
                if (jobID != m_Controller.GetJobID())
                {
                    m_State = STATE_ERROR;
                    logger.Error((new StringBuffer()).append("Job ID does not match. Received ").append(jobID).append(", but expected ").append(m_Controller.GetJobID()).append(".").toString());
                    m_Controller.TerminateJob(4, "Initialization failed");
                    return;
                }
                
                line = input.readLine();            
                name = StringUtil.extractName(line);
                value = StringUtil.extractValue(line);
                if (name.equals("port"))
                {
                    // Every later status request goes to this port on localhost; if the greeting
                    // was missing, m_ListenerPort stays at -1.
                    m_ListenerPort = Integer.parseInt(value);
                } else
                {
                    m_State = STATE_ERROR;
                    logger.Error((new StringBuffer()).append("Illegal message received: ").append(line).append(". Expected port number.").toString());
                    m_Controller.TerminateJob(4, "Initialization failed.");
                    return;
                }
            }
        } catch (Exception ioEx)
        {
            // also a closed connection (null line) or a job ID or port that is not a number
            m_State = STATE_ERROR;
            m_Controller.TerminateJob(4, "Initialization failed.");
            logger.Error(ioEx, "Watcher aborted while waiting for the initial connection from a JobShell.");
            return;
        } finally
        {
            try
            {
                regSocket.close();
			}
            catch (Exception cex)
            {
            }
            try
            {
                m_RegServerSocket.close();
			}
            catch (Exception cex)
            {
			}
        }
        
        // Start time and running state are set only after registration succeeds, so a failed
        // registration leaves the watcher in STATE_ERROR.
        m_StartTime = System.currentTimeMillis();
        m_IsRunning = true;
        m_State = STATE_RUNNING;

        while (m_IsRunning) {
			pingSocket = null;
            BufferedReader input = null;
            BufferedWriter output = null;
            try {
                // a new socket is opened for every status request
                logger.Debug((new StringBuffer()).append("Contacting listener on port #").append(m_ListenerPort).toString());
				
                // pingSocket is kept in a field so that Shutdown can close a connection that is in
                // progress.
                pingSocket = new Socket("localhost", m_ListenerPort);
				pingSocket.setSoTimeout(m_SocketTimeout);
                input = new BufferedReader(new InputStreamReader(pingSocket.getInputStream()));
                output = new BufferedWriter(new OutputStreamWriter(pingSocket.getOutputStream()));

                output.write("status");
                output.newLine();
                output.flush();

                String msg = input.readLine();

                if (msg == null)
                {                    
                    logger.Warn("Undefined shell state received.");
                    m_FailedPings++;
				}
                else if (msg.equals("ok"))        // OK
                {
                    // After "ok" the listener sends, one per line, the operation count, current
                    // operation number, class ID, object ID, heartbeat flag (1 means supported),
                    // last heartbeat, bytes used, progress and progress message; a missing or
                    // non-numeric numeric field throws and counts as a failed ping.
                    logger.Debug("Listener is alive!");
                    String token = input.readLine();
                    m_NumOperations = Integer.parseInt(token);
                    token = input.readLine();
                    m_CurrentOperationNumber = Integer.parseInt(token);
                    token = input.readLine();
                    m_CurrentOperationClassID = Integer.parseInt(token);
                    token = input.readLine();
                    m_CurrentOperationObjectID = Integer.parseInt(token);
                    token = input.readLine();
                    boolean bSupportsHeartbeat = 1 == Integer.parseInt(token);
                    token = input.readLine();
                    // The last heartbeat is updated only when this line is present; otherwise the
                    // previous value is kept.
                    if(null != token)
                    {
                        m_CurrentOperationLastHeartbeat = Long.parseLong(token);
					}
                    token = input.readLine();
                    m_CurrentOperationBytesUsed = Long.parseLong(token);
                    
                    token = input.readLine();
                    m_CurrentOperationProgress = Float.parseFloat(token);
                    
                    token = input.readLine();
                    m_CurrentOperationProgressMessage = token;                    
                    
                    m_LastPingTime = System.currentTimeMillis();
                    m_FailedPings = 0;

                    // With a 60000 ms timeout and a last heartbeat of 1000000, a ping at 1070000
                    // exceeds 1060000 and the job is terminated with status 4; the check applies
                    // only when heartbeat is supported and both the heartbeat value and the
                    // timeout are positive.
                    if (bSupportsHeartbeat && m_CurrentOperationLastHeartbeat > 0 && 
							m_HeartbeatTimeout > 0 && 
							(m_LastPingTime > (m_CurrentOperationLastHeartbeat + m_HeartbeatTimeout))) {
                        m_State = STATE_ERROR;
                        logger.Error((new StringBuffer()).append("Failed to receive heartbeat in allowed time.  Terminating job #").append(m_Controller.GetJobID()).toString());
                        m_Controller.TerminateJob(4, "Operation supporting pulse is unresponsive.");
                        return;
					}
                }
                else if (msg.equals("done"))
                {
                    m_State = STATE_ERROR;
                    logger.Debug((new StringBuffer()).append("Listener of job #").append(m_Controller.GetJobID()).append(" sent completion notification! Watcher is terminating.").toString());
                    // A completion notice ends the watcher without calling TerminateJob and
                    // without reaching the STATE_TERMINATED assignment at the end of run.
                    return;
				}
                else
                {
                    logger.Error((new StringBuffer()).append("Unknown shell state received: ").append(msg).toString());                    
                    m_FailedPings++;
				}
			}
            catch (Exception ex)
            {
                m_FailedPings++;
                // Every failure is counted, but a warning is logged only from the third
                // consecutive failure on, and only while the watcher is still running.
                if (m_IsRunning && m_FailedPings > 2)
                {
                    logger.Warn(ex, (new StringBuffer()).append("Unable to connect to listener of job #").append(m_Controller.GetJobID()).append(". Failed attempts: ").append(m_FailedPings).toString());
                }
            } finally
            {
				try
                {
					pingSocket.close();
				}
                catch (Exception cex)
                {
				}
            }
            
			// m_Timeout is treated as an absolute deadline in clock milliseconds, and 0 or less
			// means no timeout; it is checked after every status request, successful or not.
			if(m_Timeout>0 && m_Timeout<System.currentTimeMillis()){
				m_State = STATE_ERROR;
                logger.Error((new StringBuffer()).append("Timeout limit exceeded.  Terminating job #").append(m_Controller.GetJobID()).toString());
                m_Controller.TerminateJob(2, "Job has timed out.");
				return;
			}
			
			NotifyIfItsTimeForCheckpointOrSuspend();
            
            try {
                // Shutdown does not interrupt this sleep, so after it clears m_IsRunning the loop
                // can take up to one more interval to stop; an interrupt returns at once without
                // setting STATE_TERMINATED.
                Thread.sleep(m_PingInterval);
            }
            catch (InterruptedException inEx) {
                return;
            }
        }
        logger.Debug((new StringBuffer()).append("Watcher for job #").append(m_Controller.GetJobID()).append(" is terminating.").toString());
        m_State = STATE_TERMINATED;
    }
    
    public void Shutdown()
    {
        // Closing the sockets first unblocks a pending registration accept or status read in run,
        // which then takes its exception path.
        try
        {
			pingSocket.close();
		}
        catch (Exception cex)
        {
		}
        try
        {
            m_RegServerSocket.close();
		}
        catch (Exception cex)
        {
		}
        
        m_IsRunning = false;
        m_State = STATE_TERMINATED;
	}
    
    private void NotifyIfItsTimeForCheckpointOrSuspend()
    {
        String message = null;
        int status;
        status = 0;
        // Suspension takes priority over a checkpoint when both are due; status 5 or 7 is set on
        // the controller only while the job's current status is 1, and nothing changes when
        // neither is due.
        if (m_Controller.IsTimeToSuspend())
        {
            logger.Debug((new StringBuffer()).append("It is time to suspend for job ").append(m_Controller.GetJobID()).toString());
            status = 5;
            message = "Job is suspending.";
        } else
        if (m_Controller.IsTimeToSaveCheckpoint())
        {
            logger.Debug((new StringBuffer()).append("It is time to save checkpoint for job ").append(m_Controller.GetJobID()).toString());
            status = 7;
            message = "Job is saving checkpoint.";
        }
        if (status != 0 && GetJobStatus() == 1)
        {
            m_Controller.SetJobStatus(status, message);
        }
    }
    
    public int GetJobStatus()
    {
        return m_Controller.GetJobStatus();
	}
}
