/*
 * Runs a polling job server. main hands a home directory, a config directory and an optional
 * server name to InitForScheduler, which builds the shared config and services, connects an
 * administrator session, obtains the scheduler, queues a PTCommunicator on the thread pool and
 * finally sets m_IsRunning. run registers the server and clears stale locks, then repeatedly
 * checks the queue, locking each due, unlocked job and running it through a PTJobController on the
 * pool. JobTerminated moves finished controllers into a bounded recent list under m_JobListLock,
 * and clearing m_IsRunning ends the loop and leads to Shutdown.
 */
package com.lansadex.automationserver.server;

import com.lansadex.automationserver.util.ASConsoleLogger;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.automationserver.util.ThreadPool;
import com.lansadex.openfoundation.io.XPFileSystemObject;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openkernel.cache.IOKCachingService;
import com.lansadex.openkernel.config.IOKComponent;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.db.IOKDatabaseService;
import com.lansadex.openkernel.log.IOKLogService;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.openkernel.search.ISearchService;
import com.lansadex.openkernel.util.OpenCode;
import com.lansadex.server.IPTLockManager;
import com.lansadex.server.IPTQueryResult;
import com.lansadex.server.IPTScheduler;
import com.lansadex.server.PortalObjectsFactory;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.PTQueryResult;
import com.lansadex.server.impl.core.PTSession;
import com.lansadex.server.impl.jobs.PTJob;
import com.lansadex.server.impl.users.PTUser;
import com.lansadex.server.marshalers.PTException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Extends Thread, but main calls run directly rather than start, so the polling loop runs on the
 * thread named AutomationServerMain.
 */
public class PTAutomationServer extends Thread
{

	/**
	 * Static, so every instance shares one logger. The constructor and both Init methods replace
	 * it, and until an Init method runs it is the default logger from AutomationServerServices.
	 */
	public static IOKLogger logger;

	/** singleton instance of AutomationServer */
	private static PTAutomationServer automationServer = new PTAutomationServer();

	/**
	 * OPEN KERNEL
	 * */
	private static AutomationServerConfig config;
	/**
	 * config and services are set only by InitForJob or InitForScheduler. The static accessors
	 * below dereference them, so calling any accessor before an Init method throws
	 * NullPointerException.
	 */
	private static AutomationServerServices services;
	
	/** The state of the automation server. */
	private AutomationServerState serverState = AutomationServerState.UNDEF;

	/** Time the server was started. */
	private long m_ServerStartTime = 0;

	/** Total number of jobs processed. */
	private long m_NumJobsProcessed = 0;

	/**
	 * Created only in InitForScheduler as a synchronized set, so it is null before then.
	 * Iteration, toArray and add-after-Init are additionally done while holding m_JobListLock.
	 */
	private Collection m_JobControllers = null;

	/** Lock to synchronize access to m_JobControllers */
	private Object m_JobListLock = new Object();

	/** Lock to synchronize [Shutdown()] */
	private Object m_ShutDownLock = new Object();

	/** Maximum number of concurrent jobs allowed. */
	private int             maxConcurrentJobs = AutomationServerConfig.DEFAULT_MAX_CONCURRENT_JOBS;

	/**
	 * Milliseconds the run loop sleeps after each queue check that completes without throwing.
	 */
	private long m_PollingInterval = 5000;

	/**
	 * volatile because NotifyToShutdown may clear it from a thread other than the one polling it
	 * in run. It becomes true only as the last step of a fully successful InitForScheduler.
	 */
	private volatile boolean m_IsRunning = false;

	private String m_AdminUserID = null;

	/**
	 * Holds the decrypted administrator password after InitForScheduler. SetCredentials can
	 * replace it.
	 */
	private String m_AdminUserPassword = "";

	private String m_HomeDirectory = null;

	/**
	 * Administrator session opened in InitForScheduler and passed to every PTJobController that
	 * RunJob creates.
	 */
	private PTSession m_Session = null;

	IPTScheduler m_Scheduler = null;

	String m_ServerName = null;

	String m_HostName = null;

	private PTCommunicator m_Communicator = null;

	private int m_MaxRecentJobs = 20;

	/**
	 * Newest first, holding at most m_MaxRecentJobs records. With the cap of 20, the 21st record
	 * added by JobTerminated evicts the oldest.
	 */
	private LinkedList m_RecentJobs = new LinkedList();

	private int m_ThreadPoolSize = 20;

	/**
	 * A single pool runs both the communicator and every job controller.
	 */
	protected ThreadPool m_ThreadPool = null;

	/** The port on which the Automation Server Communicator listens. */
	private int m_PortNumber = -1;

	/** The maximum pulse timeout for job controllers. */
	private int m_MaxPulseTimeout = AutomationServerConfig.DEFAULT_MAX_PULSE_TIMEOUT;

	/** Default VM arguments for Jobs. */
	public static final String DEFAULT_VMARGS = "-Xms32m -Xmx512m";

	/**
	 * Replaced in InitForScheduler by config.getJobJVMArgs(), so DEFAULT_VMARGS remains only if
	 * that step is never reached.
	 */
	public String		m_strVMArgs = DEFAULT_VMARGS;

	public static final String PATH_SEPARATOR = XPFileSystemObject.GetPathSeparator();

	/**
	 * Runs when the class loads, for the static singleton. It only resets the shared logger, and
	 * all real setup waits for an Init method.
	 */
	public PTAutomationServer()
	{
		logger = AutomationServerServices.getDefaultLogger();
	}
	/**
	 * Initialize the job.
	 * @param sConfigPath		:		config directory
	 */
	public void InitForJob(String sConfigPath)
	{
		// Sets up only config, services and logger, with no session, scheduler, pool or
		// communicator. m_IsRunning therefore stays false and the polling members stay unset.
		config = new AutomationServerConfig(sConfigPath);
		services = AutomationServerServices.getInstance(config);
		services.init();
		// create the logger
		logger = services.getLogService().GetLogger(
		             ASLogComponents.AutomationServer,
		             PTAutomationServer.class);
	}

	/**
	 * Main initialization method
	 * @param homeDir		:		home directory
	 * @param sConfigPath	:		config home
	 * @param sServerName	:		Server Name
	 */
	public void InitForScheduler(String homeDir, String sConfigPath, String sServerName)
	{
		// Every failure below, including the PTExceptions thrown explicitly, is caught by the
		// outer catch and only logged. Callers detect failure through isRunning(), which stays
		// false because m_IsRunning is set true only at the very end.
		try
		{
			config = new AutomationServerConfig(sConfigPath);
			services = AutomationServerServices.getInstance(config);
			services.init();
			// create the logger
			logger = services.getLogService().GetLogger(
			             ASLogComponents.AutomationServer,
			             PTAutomationServer.class);
			// Only this server mode adds an ASConsoleLogger as a synchronous receiver; InitForJob
			// does not.
			logger.AddSynchronousReceiver(new ASConsoleLogger());
			m_ServerName = sServerName;
			serverState = AutomationServerState.INITIALIZING;
			m_ServerStartTime = System.currentTimeMillis();
			// Ensures the home directory ends with the platform separator. For example, "/opt/as"
			// becomes "/opt/as/" on Unix, while "/opt/as/" is kept as is.
			if (homeDir.endsWith(File.separator))
			{
				m_HomeDirectory = homeDir;
			}
			else
			{
				m_HomeDirectory = homeDir + File.separator;
			}
			m_IsRunning = false;
			try
			{
				// Activate later compares this host name, ignoring case, with lock records to find
				// jobs left locked on this machine.
				InetAddress addr = InetAddress.getLocalHost();
				m_HostName = addr.getHostName();
			}
			catch (UnknownHostException e)
			{
				throw new PTException("InitForScheduler(): Unable to determine local host name.", -2147204093);
			}
			m_JobControllers = Collections.synchronizedSet(new HashSet());
			// A name given on the command line takes precedence over the configured name. The port
			// is then looked up for whichever name was chosen.
			if (null == m_ServerName)
				m_ServerName = config.getServerName();
			m_PortNumber = config.getPortNumber(m_ServerName);
			m_MaxPulseTimeout = config.getMaxPulseTimeout();
			maxConcurrentJobs	=	config.getMaxConcurrentJobs();
			m_strVMArgs	=	config.getJobJVMArgs();
			// Read the administrator credentials from the database.
			String strSQL = AutomationServerPkgSQL.GetQuery("QUERY_ADMIN_LOGIN");
			// The cursor is opened asking for one row, and an empty result is treated as a failed
			// database connection.
			IOKDBCursor ptCursor = services.getDbService().CreatePTCursor(strSQL);
			IOKDBResultSet res = ptCursor.Open(1);
			if (res.IsEmpty())
			{
				logger.Error("Failed to connect to Lansadex.");
				throw new PTException("Failed to connect to database.", 0);
			}
			IOKDBRow row = res.GetRow(0);
			m_AdminUserID = row.GetString("LOGINNAME");
			String strAdminPasswordEncrypted = row.GetString("PASSWORD");
			// The stored password is decrypted with the login name as a second argument, so both
			// columns from the row are needed.
			m_AdminUserPassword = PTUser.DecryptPassword(strAdminPasswordEncrypted, m_AdminUserID);
			try
			{
				// XPExceptions from creating or connecting the session are logged and rethrown
				// unchanged. Any other exception is logged and wrapped with
				// XPException.GetInstance.
				m_Session = (PTSession) PortalObjectsFactory.CreateSession();
				m_Session.Connect(m_AdminUserID, m_AdminUserPassword, null);
			}
			catch(XPException xpe)
			{
				logger.Error(xpe, "Failed to connect to Lansadex.");
				throw xpe;
			}
			catch (Exception e)
			{
				logger.Error(e, "Failed to connect to Lansadex.");
				throw XPException.GetInstance(e);
			}
			if (m_Session == null)
			{
				logger.Error("Failed to connect to Lansadex:  Session object is undefined.");
				throw new PTException("Failed to connect to Lansadex.", 0);
			}
			try
			{
				m_Scheduler = m_Session.GetScheduler();
			}
			catch (Exception e)
			{
				logger.Error(e, "Failed to get the scheduler object.");
				throw new PTException(e, "Failed to get scheduler object.", 0);
			}
			if (m_Scheduler == null)
			{
				logger.Error("Failed to get the scheduler object: The object is undefined.");
				throw new PTException("Failed to get scheduler object.", 0);
			}
			// The pool must exist before the communicator is queued on it and before any job
			// controller can be executed.
			m_ThreadPool = new ThreadPool(m_ThreadPoolSize);
			// start the communicator
			try
			{
				// Either failure is logged as fatal and rethrown, and the outer catch then ends
				// initialization with m_IsRunning still false.
				m_Communicator = new PTCommunicator(this, m_PortNumber);
				m_ThreadPool.execute(m_Communicator);
			}
			catch (InterruptedException ex)
			{
				logger.Fatal(ex, "InitForScheduler(): Unable to start communicator on port " + m_PortNumber);
				throw new PTException( "Failed to start communicator", 0 );
			}
			catch (IOException ex)
			{
				logger.Fatal(ex, "InitForScheduler(): Unable to start communicator on port " + m_PortNumber);
				throw new XPException( ex );
			}
			// The PTShutdown hook is registered only when initialization reaches this point, just
			// before the server is marked running.
			Runtime.getRuntime().addShutdownHook(new PTShutdown());
			m_IsRunning = true;
		}
		catch(Throwable th){
			logger.Fatal(th , "Automation Server cannot be initialized.");
		}
	}

	// calls openkernel shutdown for automation server.
	public static void ShutdownOpenKernel(){
		services.shutdown();
	}

	public static IOKComponent getComponent()
	{
		return config.getAutomationServerComponent();
	}

	// get log service
	public static IOKLogService getLogService()
	{
		return services.getLogService();
	}

	// get database service
	public static IOKDatabaseService getDatabaseService()
	{
		return services.getDbService();
	}

	// get caching service
	public static IOKCachingService getCachingService()
	{
		return services.getCacheService();
	}

	// get search service
	public static ISearchService GetSearchService()
	{
		return services.getSearchService();
	}

	private void Shutdown()
	{
		// The lock serializes concurrent calls, and the assertion requires that m_IsRunning was
		// already cleared. The server is marked inactive and the communicator stopped before jobs
		// are killed; pool workers and then OpenKernel services are stopped last.
		synchronized (m_ShutDownLock)
		{
			OpenCode.Assert(!m_IsRunning);
			logger.Info("Shutting down Automation Server...");
			Deactivate();
			if (m_Communicator != null)
			{
				m_Communicator.Shutdown();
			}
			TerminateAllJobs();
			m_ThreadPool.stopRequestAllWorkers();
			ShutdownOpenKernel();
			serverState = AutomationServerState.UNDEF;

			// Start and end times are logged as month/day/year with a 24-hour clock.
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			logger.Info("Automation Server has terminated after processing {0} job(s)", m_NumJobsProcessed);
			logger.Info("Server started : {0}", formatter.format(new Date(GetStartTime())));
			logger.Info("Server finished : {0}", formatter.format(new Date()));
		}
	}

	/**
	 * Always returns 0; its work is starting due jobs as a side effect.
	 */
	private int CheckForJobs()
	{
		// Returns early so the scheduler is not queried when every slot is already taken.
		if (m_JobControllers.size() >= maxConcurrentJobs)
		{
			logger.Debug("CheckForJobs(): No job slots available.");
			return 0;
		}
		PTQueryResult jobs = (PTQueryResult) m_Scheduler.QueryServerSchedule(m_ServerName);
		int n = jobs.RowCount();
		if (n == 0)
		{
			logger.Debug("CheckForJobs(): The job queue is empty.");
			return 0;
			}
		logger.Debug("CheckForJobs(): {0} jobs in queue.", n);
		for (int i = 0; i < n; i++)
		{
			// Checked again for each row because each RunJob call may add a controller. For
			// example, with maxConcurrentJobs 3 and two jobs running, only one more job starts in
			// this pass.
			if (m_JobControllers.size() >= maxConcurrentJobs)
			{
				logger.Debug("CheckForJobs(): No job slots available.");
				break;
			}
			logger.Debug("CheckForJobs(): Processing job queue... (" + (i + 1) + " of " + jobs.RowCount() + ")");
			int jobID = jobs.ItemAsInt(i, 1);
			XPDateTime lockAcquiredDate = jobs.ItemAsXPDateTime(i, 16384);
			// A non-null lockAcquiredDate means the job is already locked, so this pass skips it.
			if (lockAcquiredDate != null)
			{
				logger.Debug("CheckForJobs(): Job #{0} is already locked. Skipping...!", jobID);
				continue;
			}
			XPDateTime nextRunTime = jobs.ItemAsXPDateTime(i, 65536);
			// A job counts as due only if its next run time is strictly before now. A time equal
			// to or later than now waits for a later poll.
			if (nextRunTime.GetTimeInMilliSeconds() < System.currentTimeMillis())
			{
				logger.Debug("CheckForJobs(): Job #{0} is due!", jobID);
			}
			else
			{
				logger.Debug("CheckForJobs(): Job #{0} is not due yet!", jobID);
				continue;
			}
			// A failure in one job is logged, and the loop continues with the next row.
			try
			{
				RunJob(jobID);
			}
			catch (Throwable e)
			{
				logger.Error(e, "Exception occurred while trying to run job #" + jobID);
			}
		}
		return 0;
	}

	public void RunJob(int jobID)
	{
		// If Open returns null for the ID, the job is silently ignored.
		PTJob job = (PTJob) m_Scheduler.GetScheduledJobs().Open(jobID, false);
		if (job != null)
			RunJob(job);
	}

	public void RunJob(PTJob job)
	{
		if (job == null)
		{
			throw new IllegalArgumentException("Argument \"job\" cannot be \"null\" ");
		}
		int jobID = job.GetObjectID();
		int NumOperations = 0;
		// A job with no operations returns before LockObject, so it stays unlocked in the queue
		// and is examined again on the next poll. A failure while querying or locking is logged
		// and the job is dropped for this pass.
		try
		{
			IPTQueryResult qrList = job.QueryJobList();
			NumOperations = qrList.RowCount();
			if (NumOperations == 0)
			{
				logger.Debug("CheckForJobs(): Job #{0} does not have any operations. Skipping for now...", jobID);
				return;
			}
			job.LockObject();
		}
		catch (Exception e)
		{
			// Avoid any major exceptions and continue processing jobs
			logger.Error("Unable to lock job #{0}", job.GetObjectID());
			logger.Error(e, "Following error occured while trying to lock job.");
			return;
		}
		PTJobController controller = null;
		try
		{
			// Init runs while holding m_JobListLock, so JobTerminated and the list readers wait
			// until the controller is fully added.
			synchronized (m_JobListLock)
			{
				logger.Debug("Starting job #{0}", jobID);
				controller = new PTJobController(this, m_Session, job, jobID);
				controller.Init();
				m_JobControllers.add(controller);
			}
		}
		catch (Exception e)
		{
			// Avoid any major exceptions and continue processing jobs
			logger.Error(e, "Unable to start job #" + jobID + ".");
			// A controller unlocks the job in its shutdown; without one the job is unlocked here.
			if (controller != null)
				controller.shutdown();
			else
				job.UnlockObject();
			return;
		}
		try
		{
			// If execute throws, JobTerminated removes the controller, counts it as processed and
			// records it in the recent list.
			m_ThreadPool.execute(controller);
		}
		catch (Exception e)
		{
			logger.Error(e, "Unable to run job #" + jobID + ". Start-up failed.");
			this.JobTerminated(controller);
			return;
		}
		// The size is read after execute, so a controller that has already finished may be missing
		// from this count.
		int s = m_JobControllers.size();
		logger.Debug("Job contoller started.");
		logger.Debug("{0} jobs running.", s);
		logger.Debug("{0} job slots empty.", maxConcurrentJobs - s);
	}

	protected int JobTerminated(PTJobController controller)
	{
		logger.Info ("Job #{0} has terminated.", controller.GetJobID());

		// Increments the processed count, puts the controller's record at the front of the recent
		// list and removes it from the active set, which frees a slot for CheckForJobs. Always
		// returns 0.
		synchronized (m_JobListLock)
		{
			m_NumJobsProcessed++;
			PTJobRecord record = controller.GetJobRecord();
			m_RecentJobs.addFirst(record);
			if (m_RecentJobs.size() > m_MaxRecentJobs)
			{
				m_RecentJobs.removeLast();
			}
			m_JobControllers.remove(controller);
		}
		return 0;
	}

	public void run()
	{
		try
		{
			// Activate is inside the try, so a failure there still reaches the finally and
			// Shutdown.
			Activate();
			logger.Info("VM: {0} {1} ",System.getProperty("java.version"),System.getProperty("java.vendor"));
			logger.Info("Total Heap: {0}",Runtime.getRuntime().totalMemory());
			logger.Info("Free Memory: {0}",Runtime.getRuntime().freeMemory());
			logger.Info("Maximum Concurrent Jobs Allowed: {0}",config.getMaxConcurrentJobs());
			logger.Info("Automation Server {0} is running on port {1}",m_ServerName,m_PortNumber);
			serverState = AutomationServerState.RUNNING;
			// Only clearing m_IsRunning ends this loop. An interrupt or any other exception is
			// logged and the loop continues, and when CheckForJobs throws, the sleep for that pass
			// is skipped.
			while (m_IsRunning)
			{
				try
				{
					CheckForJobs();
					sleep(m_PollingInterval);
				}
				catch (InterruptedException e)
				{
					logger.Warn(e, "Thread interrupted");
				}
				catch (Exception e)
				{
					logger.Error(e, "An exception has occured while processing job queue.");
				}
			}
		}
		finally
		{
			serverState = AutomationServerState.TERMINATING;
			Shutdown();
		}
	}

	public boolean isRunning()
	{
		return m_IsRunning;
	}

	public static PTAutomationServer GetInstance()
	{
		// Returns the instance created when the class loaded.
		if (automationServer == null)
			automationServer = new PTAutomationServer();
		return automationServer;
	}

	public void TerminateAllJobs()
	{
		logger.Info("Automation Server is terminating all jobs");
		synchronized (m_JobListLock)
		{
			int nNumJobs = m_JobControllers.size();
			PTJobController controller = null;
			// Works on an array copy so that controller shutdown can change the set without
			// disturbing this loop. A controller that throws is left out of the summary while
			// still counted in nNumJobs; for example, terminating jobs 4 and 7 gives " 4, 7,".
			Object[] controllers = m_JobControllers.toArray();
			StringBuffer sb = new StringBuffer();
			for (int count = 0; count < controllers.length; count++)
			{
				try
				{
					controller = (PTJobController)controllers[count];
					controller.TerminateJob(2, "Job killed by Automation Server shutdown.");
					controller.shutdown();
					logger.Info("Terminated Job #{0}", controller.GetJobID());
					sb.append( " " + controller.GetJobID() + "," );
				}
				catch (Exception ex)
				{
					controller = null;
				}
			}
			logger.Info("Terminated {0} jobs: {1}", nNumJobs, sb.toString() );
		}
	}

	private void Activate()
	{
		// Register this server with the database.
		m_Scheduler.RegisterJobServer(m_ServerName, m_HostName);
		// Mark the server as active (in the database)
		m_Scheduler.UpdateJobServerStatus(m_ServerName, 1);

		// Deal with any jobs that were locked when the server went down
		IPTLockManager lockManager = (IPTLockManager) m_Session.OpenGlobalObject(102, false);
		// Only locked objects whose recorded machine name matches this host, ignoring case, are
		// examined.
		PTQueryResult lockedJobs = (PTQueryResult) lockManager.QueryLockedObjects(256);
		int jobID,jobStatus,c = lockedJobs.RowCount();
		String machineName;
		for (int i = 0; i < c; i++)
		{
			jobID = lockedJobs.ItemAsInt(i, 1);
			machineName = lockedJobs.ItemAsString(i, 131072);
			if (machineName.compareToIgnoreCase(m_HostName) == 0)
			{
				XPDateTime now = new XPDateTime();
				PTQueryResult jobHistory = (PTQueryResult) m_Scheduler.QueryJobHistory(Global.INVALID_DATE, now, jobID);
				XPDateTime execDate;
				String serverName;
				boolean bThisServer = false;
				int inactiveJobs,jobHistoryCount;
				inactiveJobs = 0;
				jobHistoryCount = jobHistory.RowCount();
				// For each history entry of such a job, entries whose status is not 1 are counted
				// in inactiveJobs. Status-1 entries from this server name are rewritten with the
				// current time, status 4 and a failure message.
				for (int j = 0; j < jobHistoryCount; j++)
				{
					jobStatus = jobHistory.ItemAsInt(j, 524288);
					execDate = jobHistory.ItemAsXPDateTime(j, 131072);
					serverName = jobHistory.ItemAsString(j, 4194304);
					if (1 != (jobStatus))
					{
						inactiveJobs += 1;
					}
					else if (serverName.compareToIgnoreCase(m_ServerName) == 0)
					{
						bThisServer = true;
						Object[] token = new Object[2];
						token[0] = new Integer(jobID);
						token[1] = execDate;
						now = new XPDateTime();
						m_Scheduler.UpdateJobHistoryEntry(token, now, 4, "The Automation Server found this job wrongly marked as running. It has now been marked as failed.", 0);
					}
				}
				// The lock is released only when at least one entry belonged to this server, so
				// jobs locked on this host under another server name stay locked.
				if (bThisServer)
					lockManager.UnlockObject(256, jobID);
			}
		}
	}

	private void Deactivate()
	{
		// Mark the server as inactive in the database
		m_Scheduler.UpdateJobServerStatus(m_ServerName, 0);
	}

	protected void SetServerName(String serverName)
	{
		m_ServerName = serverName;
	}

	/**
	 * Replaces the credentials returned by GetAdminID and GetAdminPassword. The already connected
	 * m_Session is not reconnected.
	 */
	protected void SetCredentials(String userID, String password)
	{
		m_AdminUserID = userID;
		m_AdminUserPassword = password;
	}

	protected String GetAdminID()
	{
		return m_AdminUserID;
	}

	protected String GetAdminPassword()
	{
		return m_AdminUserPassword;
	}

	protected IPTScheduler GetScheduler()
	{
		return m_Scheduler;
	}

	public static void main(String[] args)
	{
		IOKLogger defaultLogger = AutomationServerServices.getDefaultLogger();
		// Name the thread
		Thread.currentThread().setName("AutomationServerMain");
		// Accepts exactly two or three arguments. With three, the server name overrides the
		// configured one.
		if (args.length != 2 && args.length !=3)
		{
			defaultLogger.Fatal("Specify the \"home directory\" and the  \"config home\" directory");
			return;
		}
		String homeDir = args[0];
		String sConfigPath = args[1];
		String sServerName = null;
		if (args.length > 2)
			sServerName = args[2];

		try
		{
			PTAutomationServer serverInstance = GetInstance();
			serverInstance.InitForScheduler(homeDir, sConfigPath, sServerName);
			if (!serverInstance.isRunning())
			{
				defaultLogger.Fatal("Initialization failed. Exiting.");
			}
			else {
				try
				{
					// run is called directly rather than through start, so main blocks until the
					// server loop ends and Shutdown finishes.
					serverInstance.run();
				}
				catch (Throwable tr)
				{
					defaultLogger.Fatal(tr, "Automation Server " + serverInstance.GetServerName() + " is exiting due to error:");
				}
			}
		}
		catch (Throwable e)
		{
			defaultLogger.Fatal(e, "Failed to initialize Automation Server. An exception has occured: ");
		}
	}

	protected ThreadPool GetThreadPool()
	{
		return m_ThreadPool;
	}

	/**
	 * GetActiveJobList
	 * @returns Array of PTJobRecords describing the jobs this server is running
	 */
	protected PTJobRecord[] GetActiveJobList()
	{
		synchronized (m_JobListLock)
		{
			try
			{
				int numActiveJobs = m_JobControllers.size();
				PTJobRecord[] jobList = new PTJobRecord[numActiveJobs];
				PTJobController controller;
				Iterator it = m_JobControllers.iterator();
				// The check on i keeps the loop within the bounds of jobList
				// if the number of iterations differs from numActiveJobs
				PTJobRecord record;
				int i = 0;
				while (it.hasNext() && i < numActiveJobs)
				{
					controller = (PTJobController)it.next();
					record = controller.GetJobRecord();
					jobList[i] = record;
					i++;
				}
				return jobList;
			}
			catch (Exception e)
			{
				// Returns null rather than a partial array on failure, so callers must check for
				// null.
				logger.Warn(e, "An exception has occured while trying to get the active job list.");
				return null;
			}
		}
	}

	protected PTJobRecord[] getRecentJobList()
	{
		synchronized (m_JobListLock)
		{
			try
			{
				// Copied under m_JobListLock because JobTerminated changes the list under the same
				// lock. The array is ordered newest first.
				int numJobs = m_RecentJobs.size();
				PTJobRecord[] jobList = new PTJobRecord[numJobs];
				Iterator iter = m_RecentJobs.iterator();
				for(int i = 0; i < numJobs; i++)
				{
					jobList[i] = (PTJobRecord)iter.next();
				}
				return jobList;
			}
			catch (Exception e)
			{
				logger.Warn("Exception in getRecentJobList."+e);
				return null;
			}
		}
	}

	public String GetServerName() { return m_ServerName; }
	public String GetHomeDirectory() { return m_HomeDirectory; }

	public void NotifyToShutdown()
	{
		// Only clears the flag. The server thread notices the change after its current check and
		// sleep, so shutdown can lag by up to one polling interval plus the check.
		if (m_IsRunning)
		{
			logger.Debug("Notifying server thread to shut down.");
			m_IsRunning = false;
		}
	}

	/** Returns the time (in UTC, milliseconds since January 1, 1970) the server was started. */
	public long GetStartTime() { return m_ServerStartTime; }

	/** Returns the number of jobs processed by the Automation Server. */
	public long GetNumJobsProcessed() { return m_NumJobsProcessed; }

	/** Returns the current state of the server. */
	public AutomationServerState GetServerState() { return serverState; }

	/** Returns the number of running jobs. */
	public int GetNumControllers() { return m_JobControllers.size(); }

	/** Returns the host name on which the server is running. */
	public String GetServerHost() { return m_HostName; }

	/** Returns the port number on which the server is listening. */
	public int GetServerPort() { return m_PortNumber; }

	/** Returns the configured maximum pulse timeout. */
	public int GetMaxPulseTimeout() { return m_MaxPulseTimeout; }

	public String GetRuntimeBytesUsed()
	{
		long lTotalMemory = Runtime.getRuntime().totalMemory();
		long lFreeMemory = Runtime.getRuntime().freeMemory();
		// Used memory is this JVM's total heap minus its free heap, converted to a string by
		// XPConvert.
		long lUsedMemory = lTotalMemory - lFreeMemory;
		return XPConvert.ToString(lUsedMemory);
	}


	public String GetVMArgs() { return m_strVMArgs; }

	// get configuration
	public static AutomationServerConfig getConfig()
	{
		// Returns null until an Init method has run.
		return config;
	}

	// get services
	public static AutomationServerServices getServices()
	{
		// Returns null until an Init method has run.
		return services;
	}
}
