/*
 * Runs the operations of one scheduled job in order on its own thread, and records progress in the
 * job history and the job log. main reads name=value arguments, prepares the server from the
 * config path and reconnects a session with the token. It then builds the shell, sets the start
 * time, calls Init and starts the thread and waits for it. runJob opens the job, builds and
 * performs each operation through the factory and perform, and sets the job's final history
 * status. A listener thread created in Init calls the Notify methods, which set volatile flags the
 * operation loop checks and forward the request to the running operation. SetStartTime must come
 * before Init and before any history update, because both the start time and the history token
 * come from it.
 */
package com.lansadex.automationserver.shell;

import com.lansadex.automationserver.IPTOperation;
import com.lansadex.automationserver.server.AutomationServerServices;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openfoundation.util.XPStringBuilder;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.openkernel.util.OpenCode;
import com.lansadex.server.IPTAuditManager;
import com.lansadex.server.IPTJob;
import com.lansadex.server.IPTQueryResult;
import com.lansadex.server.IPTScheduler;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.IPTSession;
import com.lansadex.server.PortalObjectsFactory;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTSession;

import java.io.File;

/**
 * used by AutomationServer to run jobs in external JVM. 
 */

public class PTJobShell extends Thread implements Runnable {
  // command line parameter names
  public static String PARAM_JOB_ID = "jobID";
  public static String PARAM_REG_PORT = "regPort";
  /**
   * main looks only at whether this name is present: it sets its inCore flag whatever follows the
   * '='.
   */
  public static String PARAM_IN_CORE = "inCore";
  public static String PARAM_START_TIME = "startTime";
  public static String PARAM_CONFIG_PATH = "configPath";
  public static String PARAM_LOGIN_TOKEN = "token";


  /**
   * logger
   */
  protected IOKLogger logger;

  /**
   * Set by the constructor; the instance ID is -1 until Init reads it from the internal session.
   */
  protected int m_JobID = -1;
  protected int m_JobInstanceID = -1;
  /**
   * Handed to the PTGenericJobListener created in Init.
   */
  private int m_RegPort = -1;
  private static int UNALLOWABLE_SUSPENSION_GAP_MINUTES = 1;
  private static long JOB_COMPLETION_CHECK_PERIOD = 20 * 1000;

  /**
   * Set from the row count of the job's operation list. GetCurrentOperationNumber reports the
   * 1-based index of the operation running now.
   */
  private int m_NumOperations = -1;
  private int m_CurrentOperationNumber = -1;
  /**
   * Volatile because the job thread sets and clears it while the listener thread reads it in the
   * Notify methods.
   */
  private volatile PTAbstractOperation m_CurrentOperation = null;
  protected PTOperationFactory m_OperationFactory = null;
  protected PTJobListener m_Listener = null;
  protected String m_AdminUserID = null;
  protected String m_AdminUserPassword = null;
  protected String loginToken;
  protected PTSession m_Session = null;
  /**
   * Overwritten for each operation, then written to job history and used by the loop to choose
   * whether to continue.
   */
  protected int resultCode;
  protected String resultMessage;
  /**
   * Terminate reads this to choose between stopping the threads and exiting the JVM.
   */
  private boolean m_InCore = false;
  private XPDateTime m_StartTime = null;
  /**
   * Null when the path given to SetTempDirectory is not an existing directory.
   */
  private String m_TempDirectory = null;
  //Object array to use as a token when calling UpdateJobHistoryEntry
  Object[] m_JobLogToken = null;
  /**
   * Set by the kill and suspend notifications. The loop condition reads them, so they take effect
   * only between operations, while the running operation is told directly.
   */
  private volatile boolean m_Kill = false;
  private volatile boolean m_Suspend = false;
  private static final boolean trace = true;

  // constructors
  protected PTJobShell(int jobID, int regPort) {
    m_JobID = jobID;
    m_RegPort = regPort;
  }

  /**
   * main uses this constructor; the cast means the session has to be a PTSession or a
   * ClassCastException is thrown here.
   */
  protected PTJobShell(int jobID, int regPort, IPTSession session) {
    m_JobID = jobID;
    m_RegPort = regPort;
    m_Session = (PTSession) session;
  }

  /*
   * executes list of operations
   */

  public void run() {
    // For job 42 the thread is named "Job42", which makes its log lines easy to pick out.
    Thread.currentThread().setName("Job" + m_JobID);

    // Catches Throwable so that any failure ends in a fatal log entry; logger must already be set
    // by Init.
    try {
      runJob();
    } catch (Throwable th) {
      logger.Fatal(th, "Job #" + m_JobID + " exited unexpectedly. Cause :"); 
    }
  }

  public void runJob() {
    try {
      logger.Debug("{ PTJobShell.run for Job " + m_JobID);

      logger.Debug("Starting listener thread.");
      // Started first so that checkpoint, suspend and kill requests can arrive while operations
      // run; the finally block shuts it down and waits for it.
      m_Listener.start();
      IPTScheduler scheduler = m_Session.GetScheduler();

      // The job's owner ID is kept for the operation classes that run impersonated below.
      IPTJob job = (IPTJob) scheduler.GetScheduledJobs().Open(m_JobID, false);
      int nJobOwner = ((IPTServerContext) job).GetOwnerID();

      // job setting 3: log level
      int nLogLevel = job.GetSettingsAsInt(3);
      // The job's own setting 3 replaces the session's log level for the whole run.
      m_Session.GetInternalSession().SetLogLevel(nLogLevel);
      logger.Info("The logging level is set to: " + nLogLevel + ", "
          + "in accordance with the settings on the Job.");
      //Reset the log counter.
      m_Session.GetInternalSession().ResetJobLogCounter();

      // One row per operation; each row's class ID and object ID are read by numeric column keys
      // inside the loop.
      IPTQueryResult qr = job.QueryJobList();
      m_NumOperations = qr.RowCount();
      // job setting 6: continue on errors
      boolean continueOnErrors = (job.GetSettingsAsInt(6) != 0);
      int nOpsWithErrors = 0;
      boolean jobSucceeded = true;

      String strOpMessage;
      // With no operations, jobSucceeded is false, so the loop is skipped and the final status
      // becomes 4 with "Job failed".
      if (0 == m_NumOperations) {
        strOpMessage = "No operations have been assigned to this job.";
        jobSucceeded = false;
      } else if (continueOnErrors) {
        strOpMessage = "Starting to run all " + m_NumOperations
            + " operation(s) for job '" + job.GetName()
            + "'. Will continue on errors.";
      } else {
        strOpMessage = "Starting to run operations (" + m_NumOperations
            + " total) for job '" + job.GetName()
            + "'. Will stop on errors.";
      }

      // Marks the history entry, found through the job ID and start-time token, as status 1 with
      // the start message.
      scheduler.UpdateJobHistoryEntry(m_JobLogToken, null, 1, strOpMessage, m_JobInstanceID);

      //Initial message
      WriteToJobLog(strOpMessage);

      // Ends early when an operation stops the job or when a kill or suspend flag has been set.
      for (int n = 0;
          n < m_NumOperations && jobSucceeded && !m_Kill && !m_Suspend;
          n++) {

        // The 1-based number read by GetCurrentOperationNumber, e.g. 1 for the first row.
        m_CurrentOperationNumber = n + 1;
        int classID = qr.ItemAsInt(n, 67108864);
        int objectID = qr.ItemAsInt(n, 33554432);
        logger.Info("AutomationServer about to run operation (classid=" +
                   classID + ", id=" + objectID + ") for job " +
                   m_JobID);
        //resultCode and resultMessage will more often than not get overwritten by
        // the result from running the operation.
        String operationName = "Unknown operation";
        // Reset for each operation so that the previous operation's outcome never carries over.
        resultCode = 282610;
        resultMessage = "Unexpected error when opening Job operation";

        // Construct operation and if needed configure internal session
        try {
          PTAbstractOperation op = m_OperationFactory.GetOperation(classID,
              objectID, this);
          // A null from the factory goes to the same catch as an exception thrown while building
          // the operation.
          if (op == null) {
              throw new RuntimeException("Unexpected error when opening Job operation");
          }
          operationName = op.GetName();
          // Published in the volatile field so that notifications from the listener reach this
          // operation.
          m_CurrentOperation = op;
        } catch (Exception e) {
          logger.Error(e, "Error creating operation " + classID + ":" + objectID);

          WriteToJobLog("*** Job Operation #" + (n + 1) + " of " +
              m_NumOperations + " with ClassID " + classID +
              " and ObjectID " + objectID + " cannot be run, probably because" +
              " the operation has been deleted.");

          // When continuing on errors, the missing operation is counted as an error and skipped
          // without a history entry, so a job that otherwise succeeds ends with status 4, "Job
          // completed with error".
          if (continueOnErrors) {
            nOpsWithErrors++;
            continue;
          }

          String strFailMessage = "Job failed to run because operation #" + (n + 1) +
              " (classID=" + classID + ", objectID=" + objectID +
              ") is missing or inaccessible.";
          //Log the operation as completed with error.
          scheduler.LogOperationToJobHistory(m_JobLogToken, classID, objectID,
              operationName, 4,
              strFailMessage);

          // Clearing jobSucceeded both ends the loop and gives final status 4, "Job failed".
          jobSucceeded = false;
          break;
        } // catch
        // these operation classes run as the job owner
        if ((20 == classID) ||
          (17 == classID) ||
          (43 == classID)) {
          // For these three class IDs, the operation's internal session is replaced by one that
          // impersonates the job owner, and is tagged with the job and instance IDs. Other
          // operations keep the session the factory gave them.
          IPTSession ptOverrideJobSession = m_Session.ImpersonateUser(nJobOwner);
          m_CurrentOperation.SetInternalSession(((PTSession)ptOverrideJobSession).GetInternalSession());
          m_CurrentOperation.GetInternalSession().SetCurrentJobID(m_JobID);
          m_CurrentOperation.GetInternalSession().SetJobInstanceID(m_JobInstanceID);
        }

        // Read from the operation's own session, so the log line shows the impersonated owner for
        // the three classes above.
        IPTSession ptJobSession = m_CurrentOperation.GetInternalSession().GetSession();
        String strOwnerName = ptJobSession.GetSessionInfo().GetCurrentUserName();

        WriteToJobLog("*** Job Operation #" + (n + 1) + " of " +
            m_NumOperations + ": " + operationName +
            " [Run as owner '" + strOwnerName + "']");
        //Log the operation as running
        scheduler.UpdateJobHistoryEntry(m_JobLogToken, null,
            1, "Running operation #" + (n + 1) +
            " of " + m_NumOperations + ": " + operationName,
            m_JobInstanceID);
        // Flushes the buffered messages so the job log already shows this operation's header
        // before it starts.
        m_Session.GetInternalSession().FlushJobMessages();
        if (m_CurrentOperation != null) {
          // Global object 103 is opened as the audit manager, and auditing is turned off before
          // each operation runs.
          IPTAuditManager spAuditManager = (IPTAuditManager) m_Session.
              OpenGlobalObject(103, false);
          spAuditManager.TurnOffAuditing();
          // perform returns null on success, or the logged message with the exception text when
          // Init or PerformOperation threw.
          String error = perform(m_CurrentOperation, classID,
                                 objectID);

          resultCode = m_CurrentOperation.GetResultCode();
          resultMessage = m_CurrentOperation.GetResultMessage();
          // Cleared right after the run so that later notifications are not forwarded to a
          // finished operation.
          m_CurrentOperation = null;
          if (error != null) {
                // An operation that reported 282609 but threw is recorded as 282610. Its message
                // then becomes e.g. "msg\nError running operation 20:5" followed by the exception
                // text.
                if( resultCode == 282609 )
                {
                      resultCode = 282610;
                }

                resultMessage = resultMessage + "\n" + error;
            }
          }

        //Log the operation as completed
        scheduler.LogOperationToJobHistory(m_JobLogToken, classID, objectID,
                                           operationName, resultCode,
                                           resultMessage);

        // Now add it to the log buffer.
        String msg = "Operation "
          + operationName + " " + classID + ":" + objectID
          + " for job " + m_JobID + " ";

        // The three codes handled below each get a job-log line; any other code only gets "failed"
        // in the logger message and no job-log line.
        switch (resultCode) {
          case 282609 :
              WriteToJobLog("*** Job Operation #" + (n + 1) +
                  " completed: " + resultMessage + "(" + resultCode + ")");
              msg += "successfully completed";
              break;
          case 282610 :
              WriteToJobLog("*** Job Operation #" + (n + 1) + " failed: " +
                  resultMessage + "(" + resultCode + ")");
              msg += "completed with errors";
            break;
          case 282611 :
              WriteToJobLog("*** Job Operation #" + (n + 1) +
                  " was interrupted: " + resultMessage + "(" + resultCode + ")");
              msg += "interrupted";
            break;
          default :
            msg += "failed";
            break;
        }
        // Every code other than 282609 counts as an error. 282611 always ends the job, and so does
        // any error when not continuing. Example: with continueOnErrors, 282610 logs a warning and
        // the loop goes on, while 282611 sets jobSucceeded false.
        if (resultCode == 282609) {

          logger.Info(msg);
        } else {
          nOpsWithErrors++;
          if (continueOnErrors && 282611 != resultCode) {
            logger.Warn(msg);
          } else {
            msg += " (terminating job)";
            logger.Error(msg);
            jobSucceeded = false;
          }
        }
      }

      WriteToJobLog("Done with job operations.");
      //Write all the buffered log messages.
      m_Session.GetInternalSession().FlushJobMessages();
      boolean updateStatus = false;
      String message = null;
      // The status read back from this run's history entry picks the branch: only 1, 5, 7 and 8
      // are rewritten, and any other value is left as stored.
      int status = GetJobStatus();
      switch (status) {
        // Status 1 is the status this method itself set at start. For example, three operations
        // with one failure while continuing gives status 4, "Job completed with error"; with no
        // failures it gives 3.
        case 1:
          if (jobSucceeded) {
            if (0 == nOpsWithErrors) {
              status = 3;
              message = "Job completed successfully";
            } else {
              status = 4;
              message = "Job completed with error";
            }
          } else {
            status = 4;
            message = "Job failed";
          }
          updateStatus = true;
          break;

        // Job was left in a temporary status
        case 5:
        // Statuses 5 and 7 are both rewritten to 2, with a message naming the status found.
        case 7:
          message = "Job was left in unexpected temporary status " + status;
          status = 2;
          updateStatus = true;
          break;
        // A stored 8 also becomes 2, with the message "Job was killed".
        case 8:
          status = 2;
          message = "Job was killed";
          updateStatus = true;
          break;
        default:
          break;
        }

      // Update the record in job history to failed or passed as appropriate.
      if (updateStatus) {
        // The end time is written only when the status is rewritten here.
        scheduler.UpdateJobHistoryEntry(m_JobLogToken, new XPDateTime(), status,
                                      message, m_JobInstanceID);
      }
    } 
    catch (Throwable e) {
     // Any throwable from the run marks the history entry 4, "Job failed", with the current time
     // as end time.
     logger.Fatal(e, "Exception occurred when running Job ");
     m_Session.GetScheduler().UpdateJobHistoryEntry( m_JobLogToken, new XPDateTime(),
                              4,
                              "Job failed", m_JobInstanceID);
    } finally {
      try {
        logger.Debug("Shutting down the listener");
        // Shutdown and then join, so the listener thread is gone before runJob returns and main
        // can shut the services down.
        m_Listener.Shutdown();
        logger.Debug("Waiting for the listener to stop...");
        m_Listener.join(); 
        logger.Debug("Listener stopped");
      } catch (InterruptedException ie) {
        // ignore this error
      } catch (Exception e) {
        logger.Error(e, "Error shutting down the job listener");
      }
      logger.Debug("} PTJobShell.run for Job " + m_JobID);
    }
  }

  /**
   * Uses the start time as both bounds of the history query, so it finds this run's entry only. It
   * asserts that exactly one row comes back and returns that row's status column.
   */
  public int GetJobStatus() {
    XPDateTime dt = new XPDateTime(GetStartTime());

    IPTQueryResult qry = GetSession().GetScheduler().QueryJobHistory(dt, dt,
      GetJobID());

    // only 1 entry per job run makes sense
    OpenCode.Assert( qry.RowCount() == 1 ,
      "Exactly one job history entry should exist."
    );

    return qry.ItemAsInt(0, 524288);
  }


  /*
   * Creates the job listener and the operation factory
   */
  public void Init() throws Exception {
    try {
      // The logger is created first because every other method logs through it; run and runJob
      // depend on Init having set it.
      logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.JobShell, PTJobShell.class);
      logger.Debug("{ PTJobShell.Init");
      logger.Debug("Creating listener for job #" + m_JobID);
      // The listener gets this shell so that it can call the Notify methods, and the registration
      // port from the command line.
      m_Listener = new PTGenericJobListener(this, m_RegPort);
      m_Listener.Init();
      InternalSession is = m_Session.GetInternalSession();
      is.SetCurrentJobID(m_JobID);
      // The instance ID is read only after the job ID has been set on the internal session, and
      // the factory and history updates then use it.
      m_JobInstanceID = is.GetJobInstanceID();
      // Calls GetStartTime, so SetStartTime must have run before Init.
      m_OperationFactory = new PTOperationFactory(m_Session,
          m_AdminUserID,
          m_AdminUserPassword, m_JobID, m_JobInstanceID, GetStartTime());
    } finally {
      logger.Debug("} PTJobShell.Init");
    }
  }

  /*
   * Main entry point
   */
  public static void main(String[] args) {
    //We don't have an initialized logger yet.
    IOKLogger logger = AutomationServerServices.getDefaultLogger();
    Thread.currentThread().setName("JobShellMain");
    PTJobShell shell = null;
    int jobID = -1;
    int regPort = -1;
    XPDateTime xpStartDate = null;
    boolean inCore = false;
    String strConfigPath = null;
    String token = null;

    boolean errors = false;

    // An argument such as "jobID=42" splits at the first '=' into "jobID" and "42". Arguments
    // without '=' and unknown names are ignored.
    for (int i = 0; i < args.length; i++) {
      int p = args[i].indexOf("=");
      if (p == -1) {
        continue;
      }
      String attr = args[i].substring(0, p);
      if (attr.equals(PARAM_JOB_ID)) {
        String strJobId = args[i].substring(p + 1);
        if (strJobId != null && strJobId.length() != 0) {
          jobID = Integer.parseInt(strJobId);
        } else {
          // An empty value marks an error but parsing goes on, so every bad argument is logged
          // before main returns.
          logger.Fatal("Invalid JobID value : \"{0}\". Terminating job # {1}",jobID,jobID);
          errors = true;
        }
      } else if (attr.equals(PARAM_REG_PORT)) {
        String strRegPort = args[i].substring(p + 1);
        if (strRegPort != null && strRegPort.length() != 0) {
          regPort = Integer.parseInt(strRegPort);
        } else {
          logger.Fatal("Registration port is not defined. Terminating job # {0}", jobID);
          errors = true;
        }
      } else if (attr.equals(PARAM_IN_CORE)) {
        inCore = true;
      } else if (attr.equals(PARAM_START_TIME)) {
        String strStartTime = args[i].substring(p + 1);
        if (strStartTime != null && strStartTime.length() != 0) {
          xpStartDate = new XPDateTime(XPConvert.ToLong(strStartTime));
        } else {
          logger.Fatal("Start time is not defined. Terminating job # {0}", jobID);
          errors = true;
        }
      } else if (attr.equals(PARAM_CONFIG_PATH)) {
        strConfigPath = args[i].substring(p + 1);
        if (strConfigPath == null || strConfigPath.length() == 0) {
          logger.Fatal("Config Path is not defined. Terminating job # {0}", jobID);
          errors = true;
        }
      } else if (attr.equals(PARAM_LOGIN_TOKEN)) {
        token = args[i].substring(p + 1);
        if (token == null || token.length() == 0 ) {
          logger.Fatal("No token provided. Terminating job # {0}", jobID);
          errors = true;
        }
      }
    }

    // Returns before any server initialization when any argument was rejected.
    if (errors) {
      return;
    }

    logger.Debug("Initializing job shell...");
    try {
      // Prepares the server from the config file, then a new session is reconnected with the login
      // token before the shell is built.
      PTAutomationServer.GetInstance().InitForJob(strConfigPath);
      logger.Debug("Creating job shell...");
      IPTSession ptSession = PortalObjectsFactory.CreateSession();
      ptSession.Reconnect(token);
      shell = new PTJobShell(jobID, regPort, ptSession);
      // Must come before Init, which reads the start time to build the operation factory.
      shell.SetStartTime(xpStartDate);
      shell.Init();
    } catch (Exception ex) {
      logger.Error(ex, "Exception occured initializing the job shell for job#"+jobID);
      // The services InitForJob started are shut down here too, as after a run.
      if (PTAutomationServer.getServices() != null) {
        PTAutomationServer.getServices().shutdown();
      }
      return;
    }

    try {
      logger.Debug("Starting shell of job #{0}", jobID);
      // The main thread waits for the job thread, and the finally block shuts the services down
      // however the run ends.
      shell.start();
      shell.join();
    } catch (InterruptedException ie) {
      logger.Error(ie, "Job thread of job #" + jobID + "was interrupted");
    } catch (Exception ex) {
      logger.Error("Exception occured running the shell of job #{0}", jobID);
    } finally {
      logger.Debug("Shuting down services");
      PTAutomationServer.GetInstance().getServices().shutdown();
    }
  }

  protected int GetRegistrationPort() {
    return m_RegPort;
  }

  public void SetAdminID(String adminID) {
    this.m_AdminUserID = adminID;
  }

  public void SetAdminPassword(String adminPassword) {
    m_AdminUserPassword = adminPassword;
  }

  public int GetJobID() {
    return m_JobID;
  }

  /**
   * In-core, it stops the listener and this thread directly; otherwise it ends the whole JVM with
   * status -1.
   */
  public void Terminate() {
    if (m_InCore) {
      m_Listener.stop();
      this.stop();
    } else {
      System.exit( -1);
    }
  }

  protected void SetStartTime(XPDateTime startTime) {
    // A second call fails this assertion, so the history token cannot change during a run.
    OpenCode.Assert(m_StartTime == null,
      "Job start time should only be set once.");

    m_StartTime = startTime;
    // Builds the token, job ID then start time, that each UpdateJobHistoryEntry and
    // LogOperationToJobHistory call passes to identify this run's entry.
    m_JobLogToken = new Object[2];
    m_JobLogToken[0] = new Integer(m_JobID);
    m_JobLogToken[1] = m_StartTime;
  }

  protected IPTOperation GetCurrentOperation() {
    return m_CurrentOperation;
  }

  protected int GetNumOperations() {
    return m_NumOperations;
  }

  protected int GetCurrentOperationNumber() {
    return m_CurrentOperationNumber;
  }

  /**
   * Keeps the path only if it names an existing directory. Otherwise, including when File creation
   * throws, it stores null and logs a warning.
   */
  protected void SetTempDirectory(String tempDirectory) {
    m_TempDirectory = tempDirectory;
    try {
      File dir = new File(m_TempDirectory);
      if (!dir.exists() || !dir.isDirectory()) {
        m_TempDirectory = null;
        logger.Warn("Temporary directory for job #" + m_JobID +
            " is invalid. Path is: " +tempDirectory);

      }
    } catch (Exception ex) {
      m_TempDirectory = null;
      logger.Warn(ex,"Temporary directory for job #" + m_JobID +
                " is invalid. Path is: " +tempDirectory);
    }
  }

  protected String GetTempDirectory() {
    return m_TempDirectory;
  }

  public void StopListener() {
    m_Listener.stop();
  }

  public long GetStartTime() {
    // Throws NullPointerException if SetStartTime has not been called.
    return m_StartTime.GetTimeInMilliSeconds();
  }

  public PTSession GetSession() {
    return m_Session;
  }

  public void NotifyAboutCheckpoint() {
    logger.Debug("Job #" + m_JobID + " received checkpoint request.");
    // No operation is running before the first one, between two or after the last.
    PTAbstractOperation op = m_CurrentOperation;
    if (op != null) {
      op.NotifyAboutCheckpoint();
    }
  }

  public void NotifyAboutSuspend() {
    logger.Debug("Job #" + m_JobID + " received suspend request.");
    // The flag is set before forwarding, so the loop starts no further operation even if the
    // current one ignores the request.
    m_Suspend = true;
    PTAbstractOperation op = m_CurrentOperation;
    if (op != null) {
      op.NotifyAboutSuspend();
    }
  }

  public void NotifyAboutKill() {
    logger.Debug("Job #" + m_JobID + " received kill request.");
    // The operation is told through NotifyAboutTermination; the flag stops the loop after it
    // returns.
    m_Kill = true;
    PTAbstractOperation op = m_CurrentOperation;
    if (op != null) {
      op.NotifyAboutTermination();
    }
  }

  /**
   * Logs the exception, then logs and returns the message followed by a newline and the exception
   * text, which runJob appends to the result message.
   */
  private String logError(Exception e, String msg) {
    logger.Error(e, msg);
    XPStringBuilder sb = new XPStringBuilder();
    sb.Append(msg);
    sb.Append('\n');
    sb.Append(XPException.ExceptionToString(e));
        String fullmsg = sb.ToString();
        logger.Error(fullmsg);
        return fullmsg;
  }

  /**
   * Runs the operation's Init and then PerformOperation, each in its own try; an Init failure
   * skips the run and the statistics.
   */
  private String perform(PTAbstractOperation op, int classID, int objectID) {
    String name = "operation " + classID + ":" + objectID;
    String error = null;
    if (error == null) {
      logger.Debug("Initializing " + name);
      try {
        op.Init();
      } catch (Exception e) {
          error = logError(e,"Error initializing " + name);
      }
    }

    // The statistics lines bracket the run and are written even when PerformOperation throws.
    if (error == null) {
      logger.Debug("Running " + name);
      LogStatisticsJobStart();
      try {
        op.PerformOperation();
      } catch (Exception e) {
        error = logError(e,"Error running " + name);

        WriteToJobLog("JobShell: Exception occurred when processing operation " + name + ": " + e.getMessage());
        // On failure the exception message is written to the job log, and the history entry gets
        // status 4 and an end time through the scheduler of the operation's own session.
        op.GetInternalSession().GetSession().GetScheduler().UpdateJobHistoryEntry(m_JobLogToken, new XPDateTime(),
          4,
          e.getMessage(),
          m_JobInstanceID);
      }

      LogStatisticsJobEnd();
    }

    return error;
  }

  /**
   * Writes the JVM version and vendor and the OS architecture, name, version and user as type 0
   * job-log messages.
   */
  public void LogStatisticsJobStart() {
      String strJava_Version = System.getProperty("java.version");
      String strJava_Vendor = System.getProperty("java.vendor" );
      String strOS_Arch = System.getProperty("os.arch");
      String strOS_Name = System.getProperty("os.name");
      String strOS_Version = System.getProperty("os.version");
      String strUser_Name = System.getProperty("user.name");

      String strJVMVersion = "Java Version: " + strJava_Version + " from " + strJava_Vendor;
      String strOSVersion = "OS " + strOS_Arch + " " + strOS_Name + " " + strOS_Version + " as " + strUser_Name;

      WriteToJobLog(0, strJVMVersion);
      WriteToJobLog(0, strOSVersion);
  }

  /**
   * Used memory is total minus free, e.g. 268435456 total and 67108864 free give 201326592 bytes
   * used.
   */
  public void LogStatisticsJobEnd() {
      long lTotalMemory = Runtime.getRuntime().totalMemory();
      long lFreeMemory = Runtime.getRuntime().freeMemory();
      long lUsedMemory = lTotalMemory - lFreeMemory;

      String strMemoryUsage = "  Total Memory = " + String.valueOf(lTotalMemory) +
                              " bytes, Free Memory = " + String.valueOf(lFreeMemory) +
                              " bytes, Used Memory = " + String.valueOf(lUsedMemory) +
                              " bytes.";
      WriteToJobLog(0, strMemoryUsage);
  }

  private void WriteToJobLog(int nMessageType, String msg) {
    // Every job-log message is also written to the logger at Info level, prefixed like "JOB 42
    // LOG: ".
    logger.Info("JOB " + m_JobID + " LOG: " + msg);
    m_Session.GetInternalSession().JobLogMsg(nMessageType, msg);
  }

  private void WriteToJobLog(String msg) {
    // Messages written without a type use type 2.
    WriteToJobLog(2, msg);
  }
}
