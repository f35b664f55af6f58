/*
 * Runs one crawl for a crawler. The constructor builds the processing thread pool, node manager,
 * data source and provider pool, and Run drives the crawl. Run seeds or resumes the node set and
 * runs pre-processors. It then pulls node batches from the node manager and hands each batch to
 * the pool until the manager is empty and pulling has completed, or a stop is signalled;
 * post-processors run after that. Processors share the counters and properties, which Report turns
 * into a summary and StreamState saves along with progress and the node manager, while holding a
 * lock that aquirePermissionToContunue waits on.
 */
package com.lansadex.automationserver.agents.crawling;

import com.lansadex.automationserver.IPTOperation;
import com.lansadex.automationserver.agents.AgentsPkgSQL;
import com.lansadex.automationserver.agents.PTCrawlerAgent;
import com.lansadex.automationserver.agents.crawling.event.CrawlNodeCreatedEvent;
import com.lansadex.automationserver.agents.crawling.interfaces.ICrawlNodeManager;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.concurrent.ICrawlThreadPool;
import com.lansadex.automationserver.agents.crawling.util.CrawlNodeManager;
import com.lansadex.automationserver.agents.crawling.util.CrawlNodeProcessorPerfInfo;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNode;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.ProcessorRunner;
import com.lansadex.automationserver.agents.state.IPTDataStream;
import com.lansadex.automationserver.agents.state.IPTStreamable;
import com.lansadex.automationserver.agents.state.PTEndOfState;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPCalendar;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTAdminFolder;
import com.lansadex.server.IPTCrawler;
import com.lansadex.server.IPTCrawlerManager;
import com.lansadex.server.IPTDataSource;
import com.lansadex.server.IPTFolder;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.IPTSession;
import com.lansadex.server.crawlers.IPTCrawlerConfig;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.directory.utils.IPTProviderPool;
import com.lansadex.server.impl.directory.utils.PTCrawlUtils;

import java.util.Arrays;
import java.util.HashMap;

public abstract class PTCrawl extends PTCrawlUtils implements IPTCrawl, IPTStreamable
{
	/**
	 * Settings bit mask read from the crawler in the constructor; Report tests single bits of it
	 * to choose which summary clauses to emit.
	 */
	protected int m_lCrawlerSettings = 0;
	/**
	 * True when bit 0x20000 of the crawler settings is set; Report then opens with the mirroring
	 * clauses.
	 */
	protected boolean m_bMirror = false;
	
	/**
	 * Set in CreateNewUnclassifiedFolder and used in Report's sentence about cards put under
	 * Unclassified Cards.
	 */
	protected String m_unclassifiedFolderName; //name of folder for "never" accepted cards
	
	//FIELDS SET AT CONSTRUCTION
	protected IPTCrawler m_crawler;//the crawler this crawl runs for
	/**
	 * Typed as the agent so the constructor can take its sessions; Operation() exposes it through
	 * the narrower interface.
	 */
	protected PTCrawlerAgent m_operation; //the operation running this crawl
	

	protected int m_dataSourceID; //ID of the default data source 
	protected IPTDataSource m_dataSource;	

	
	//FIELDS DURING CRAWL RUN
	protected IPTProviderPool providerPool;
	protected int m_produceConsumeBalance = 0;
	/**
	 * Fifteen counters indexed by fixed ids. Processors bump them through IncrementCounter, Report
	 * reads them, and StreamState saves and replaces the whole array.
	 */
	protected int[] m_counters = new int[15]; //vector of all counters
	
	/**
	 * Zero means no folder has been created yet; UnclassifiedFolderID creates one on first use.
	 */
	private int m_unclassifiedFolderID; //ID of LITERAL_FOLDER where cards that the taxonomist never accepts are placed
	/**
	 * Shared by all instances and pre-incremented in the constructor, so the first crawl names its
	 * thread with 1.
	 */
	private static int s_id = 0;
	/**
	 * Percent value pushed to the operation by progress() on each loop pass, and saved by
	 * StreamState.
	 */
	private int m_progress = 0;
	/**
	 * Plain HashMap read and written by GetProperty/SetProperty without locking; StreamState saves
	 * it and replaces it with the streamed value.
	 */
	private HashMap m_properties = new HashMap();
	private CrawlNodeSourceGroup m_source;
	/**
	 * Read from the start location's PTC_CRAWL_DEPTH value in the constructor; the -1 default only
	 * lasts until then.
	 */
	private int m_maxDepth = -1;
	private ICrawlThreadPool processingThreadPool;
	protected ICrawlNodeManager nodeManager;
	protected CrawlRuntimeInfo crawlRuntimeInfo;

	private IPTCrawlerConfig config;
	protected CrawlNodeProcessorPerfInfo processorPerfInfo;
	//During saving state the crawler should not be executing
    //operations on the node manager at the same time.
    private Object saveStateLock = new Object();
	/**
	 * Checked at the top of each batching pass. It is set by checkOperationStatus when the
	 * operation reports a stop, and by Run's finally block.
	 */
	private boolean m_shouldStop = false;
	private PTCrawlFactory crawlFactory;
	
	private IOKLogger logger;
	
	/**
	 * Constructor for the crawl run.
	 * Sets up the thread pool, node manager, data source and provider pool
	 * of the crawl from the given crawler and operation.
	 */
	protected PTCrawl(IPTCrawler crawler, PTCrawlerAgent operation)
	{
		// The superclass needs the internal session before anything else, so this call comes
		// first; m_session used later for data sources and the catalog comes from it.
		super(operation.GetInternalSession());
		m_operation = operation;
		m_crawler = crawler;

		// The factory must exist before the pool, node manager and provider pool, because all
		// three are created by it.
		crawlFactory = PTCrawlFactory.getInstance(this, operation.GetSession());
		config = ((IPTCrawlerManager)operation.GetSession().GetCrawlers()).GetCrawlerConfig();
		logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, PTCrawl.class);
		// Renames the calling thread, for example to CrawlMain_3 "News" for the third crawl built
		// in this JVM on a crawler named News.
		Thread.currentThread().setName("CrawlMain_" + ++s_id + " \"" + crawler.GetLocalizedName() + "\"");//$NON-NLS-1$ //$NON-NLS-2$
		
		processingThreadPool = crawlFactory.createProcessThreadPool();
		nodeManager = crawlFactory.createCrawlNodeManager();
		crawlRuntimeInfo = new CrawlRuntimeInfo();
		processorPerfInfo = new CrawlNodeProcessorPerfInfo();
		
		PrepareCardRefreshInfo();
		
		m_lCrawlerSettings = crawler.GetSettings();
		// Same bit test that LogCrawlDescription uses for its Mirrors Repository line.
		m_bMirror = 0 != (m_lCrawlerSettings & 0x20000);
		
		//set dataSource
		m_dataSourceID = m_crawler.GetDataSourceID();
		m_dataSource = (IPTDataSource) m_session.GetDataSources().Open(m_dataSourceID, false);
	
        providerPool = crawlFactory.CreateProviderPool();
		// Uses Crawler() rather than the field; both return m_crawler, which was assigned above.
		m_maxDepth = Crawler().GetStartLocation().ReadAsInt("PTC_CRAWL_DEPTH");//$NON-NLS-1$
		
		// change default indexing language
		OverrideDefaultIndexingLanguage(m_crawler.GetContentLanguage());
		
		// The array is created zero-filled already; this makes the starting state explicit before
		// any state is loaded over it.
		Arrays.fill(m_counters, 0);
	}

	/**
	 * These hooks return null here; being public and non-final, they can be overridden to supply
	 * processors for Run.
	 */
	public PTCrawlNodeProcessor[] PrepareInSourceProcessors() {
	    return null;
	}
    public PTCrawlNodeProcessor[] PreparePreProcessors() {return null;}
	public PTCrawlNodeProcessor[] PreparePostProcessors() { return null;}

	
	public IPTCrawler Crawler() { return m_crawler; }
	public IPTOperation Operation() { return m_operation; }
	public IPTProviderPool ProviderPool() {return providerPool;}
	public int DataSourceID() { return m_dataSourceID; }
	public IPTDataSource DataSource() { return m_dataSource; }
	public int MaxDepth() {	return m_maxDepth; }
	

	/***     METHODS   ***/
	public void Run()
	{
		try
		{
			logger.Info("{ PTCrawl.Run");
			LogCrawlDescription();

			//run operation preprocessors first
			PTCrawlNode[] initialNodes = new PTCrawlNode[0];
			
			// The node source group has to exist, with the node event adapter attached, before a
			// start node is announced. Otherwise the created event would have no source to feed.
			m_source = new CrawlNodeSourceGroup(this);
			m_source.getNodeEventBroadcaster().addNodeEventAdapter(getNodeEventAdapter());
			
			// When saved state loads, the node manager already holds the pending nodes, so no
			// start node is created.
			if( Operation().LoadState() ) {
				Operation().WriteToJobLog(2, "Resuming crawl from previous run");
				logger.Info("Crawler is resuming");
			} else {
				// configure a root node
				PTCrawlNode startNode = new PTCrawlNode(IPTCrawlNode.CONTAINER, 0, "Crawler Start Location", 
						m_crawler.GetStartLocation());
				// A fresh crawl starts from one container node at depth 0, built from the
				// crawler's start location and announced like any other discovered node.
				getNodeEventAdapter().onNodeEvent(new CrawlNodeCreatedEvent (this, startNode));
			}
			
			
			// run those that go first, and synchronously
			PTCrawlNodeProcessor[] processors = PreparePreProcessors();
            // Pre-processors run on the calling thread with an empty node array, before the node
            // source starts producing.
            ProcessorRunner pr = new ProcessorRunner(this, processors, initialNodes);
			pr.run();

			m_source.start();
			
			processors = PrepareProcessors();
    
		    //once no nodes are left and pulling has completed,
		    //stop this loop to start executing the post processors
		    
			int countBatches = 0;
			int countNodes = 0;
			
			// this variable is the linear time the non-empty batches were last
			// pushed.  Used to compute the total amount of time where no batches
			// have been seen (i.e. emptyBatchTime) and we have not finished crawling.
			long emptyBatchTime = 0;
			// Starts the empty-batch clock at loop entry, so a crawl that never yields a node
			// still times out.
			long timeAtLastNonEmptyBatch = System.currentTimeMillis();
			
			boolean done = false;
			while (!done)
				{
				if(shouldStop())
				    break;
				
				// Batch size is re-read from config on every pass, so a replaced config takes
				// effect on the next batch.
				IPTCrawlNode[] nodes = nodeManager.NextBatch(config.getMaxBatchSize());
				countNodes += nodes.length;
			    // An empty batch ends the loop only once pulling has completed. Otherwise
			    // producers may still add nodes and the loop keeps polling.
			    done =  ((nodes.length == 0) && completedPulling());


				logger.Debug("PTCrawl.Run process batch # "+  ++countBatches);
				if(nodes != null && nodes.length > 0){
			        pr = new ProcessorRunner(this, processors, nodes);
					// Non-empty batches run asynchronously, so later batches can be fetched while
					// earlier ones are still being processed.
					processingThreadPool.execute(pr);
					timeAtLastNonEmptyBatch = System.currentTimeMillis();
				}
				else{
					// Time since the last non-empty batch, not a count of empty batches. With a
					// 60000 ms timeout, pulling 0 nodes for 60 s straight triggers OnError.
					emptyBatchTime = (System.currentTimeMillis() - timeAtLastNonEmptyBatch);
					logger.Debug("run{} : empty batch returned. incrementing timeout value.");
					if(emptyBatchTime >= config.getMaxEmptyBatchTimeout()){
						// OnError shuts the operation down; the loop then ends through
						// checkOperationStatus/shouldStop or the done test.
						OnError(new Exception("Too many empty batches."), "Crawl has timed out");
					}
				}
				
				// Polled once per pass, so a stop request is seen after at most one more batch is
				// handed out.
				checkOperationStatus();
				progress(); //set new progress
			}     
			    
		    logger.Info("Run(): Crawl is done batching {0}{1}{2}", getCrawlRuntimeInfo(), getNodeManager(), getProcessorPerfInfo());
		    Operation().WriteToJobLog(0, getProcessorPerfInfo().toString());
	            
	        // signal done, and close everything
	        processingThreadPool.shutdown(1800000);
	        m_operation.Complete();
		    
			// prepare and then run post processors
			processors = PreparePostProcessors();
	        // Post-processors get a null node array and run synchronously after the pool has shut
	        // down.
	        pr = new ProcessorRunner(this, processors, null);
			pr.run();
		}
		catch(Exception e)
		{
			logger.Error(e, "Crawl ended due to uncaught exception");
			Operation().WriteToJobLog(2, "Crawl ended due to an uncaught exception " + e);
		}
		finally
		{
		    // The finally block always releases the provider pool and sets the stop flag, even
		    // when Run threw, so shouldStop() is true after Run returns.
		    providerPool.ShutdownPool();
		    signalStopCrawl();
			logger.Info("} PTCrawl.Run");
		}
	}
	
	private void LogCrawlDescription()
	{
		String strCrawlDesc = "\n ============= L A U N C H I N G   C R A W L ============\n\n";

		// Builds a multi-line banner for the job log. The admin folder path and the count of cards
		// this crawler has seen before are fetched from the catalog and database first.
		int AdminFolderID = m_crawler.GetAdminFolderID();
		IPTSession session = m_operation.GetInternalSession().GetSession();
		IPTAdminFolder AdminFolder = session.GetAdminCatalog().OpenAdminFolder(AdminFolderID, false);

		String path = AdminFolder.GetPath();
		String strQuery = AgentsPkgSQL.GetQuery("SELECT_COUNT_CRAWLED_CARDS");//$NON-NLS-1$
        IOKDBCursor cursor = PTAutomationServer.getDatabaseService().CreatePTCursor(strQuery);
        cursor.SetInt(0, ((IPTServerContext)m_crawler).GetObjectID());
        // The count query takes the crawler object id as its single parameter and returns one row
        // whose first column is the count.
        IOKDBResultSet results = cursor.Open(1);
        IOKDBRow row = results.GetRow(0);
		int count = row.GetInt(0);

		strCrawlDesc = strCrawlDesc + Global.ReplaceTokens("   Crawler Title.................{0} at ({1})\n", m_crawler.GetName(), path); //$NON-NLS-1$
		strCrawlDesc = strCrawlDesc + Global.ReplaceTokens("   Start Location................{0}\n", m_crawler.GetStartLocation().ReadAsString("PTC_UNIQUE"));//$NON-NLS-1$
		strCrawlDesc = strCrawlDesc + Global.ReplaceTokens("   Maximum Depth.................{0}\n", m_maxDepth);
		strCrawlDesc = strCrawlDesc + Global.ReplaceTokens("   Mirrors Repository............{0}\n", ((0 != (m_crawler.GetSettings() & 0x20000)) ? "Yes" : "No"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		strCrawlDesc = strCrawlDesc + Global.ReplaceTokens("   Data Source Name..............{0}\n", m_dataSource.GetName());//$NON-NLS-1$
		
		strCrawlDesc = strCrawlDesc + Global.ReplaceTokens("   Previously Encountered Links..{0}\n", count);//$NON-NLS-1$
        	
		strCrawlDesc = strCrawlDesc + Global.ReplaceTokens("   Maximum processing threads...{0}\n", crawlFactory.getNumProcessingThreads());//$NON-NLS-1$
		strCrawlDesc = strCrawlDesc + Global.ReplaceTokens("   Maximum pulling threads...{0}\n", crawlFactory.getNumFetchingThreads());//$NON-NLS-1$
		strCrawlDesc = strCrawlDesc + "========================================================";//$NON-NLS-1$

		Operation().WriteToJobLog(2, strCrawlDesc);
	}

    /**
     * Central error path used by the batching loop and folder creation: it logs the exception,
     * writes the reason to the job log, sets the result state with that reason, then shuts the
     * operation down.
     */
    public void OnError(Exception e, String message)
    {
        logger.Error(e, message);

        //set the crawler job log and results string
        String reason = message + " (exception " + e + ")";
        Operation().WriteToJobLog(2, reason);
        Operation().SetResultState(282610, reason);

        //abort the operation
        Operation().Shutdown();
    }
	
	/**
	 * Runs the processors over the nodes on the caller's thread and returns when the runner
	 * finishes.
	 */
	public void RunProcessorsSynchronously(PTCrawlNodeProcessor[] processors, IPTCrawlNode[] nodes)
	{
        ProcessorRunner pr = new ProcessorRunner(this, processors, nodes);
		pr.run();
	}
	
	
	public void IncrementCounter(int counterID)
	    {
	    // the increment is synchronized here so callers need not wrap
	    // their calls in a synchronized block
	    if (counterID < 15)
	    synchronized (this.m_counters)
	        {
	        this.m_counters[counterID]++;
	        }
	    }
	 
	/**
	 * Returns null for a name that was never set.
	 */
	public Object GetProperty(String name)
	    {
	    return this.m_properties.get(name);
	    }

	public void SetProperty(String name, Object value) {
        this.m_properties.put(name, value);
	}

	public int CrawlerID() 
	    {
	    return ((IPTServerContext)Crawler()).GetObjectID();
	    }

	/**
	 * Creates the folder lazily under the inherited synchronize lock, so concurrent callers create
	 * at most one. If creation fails, OnError runs and the id stays 0, so a later call tries
	 * again.
	 */
	public int UnclassifiedFolderID()
	    {
        synchronized(GetSynchronizeLock())
            {   
            if (m_unclassifiedFolderID == 0)
                {
                CreateNewUnclassifiedFolder();
                }
            }
        return m_unclassifiedFolderID;
	    }
	
	/**
	 * The empty synchronized block returns at once unless StreamState holds saveStateLock; in that
	 * case the caller blocks until saving is finished.
	 */
	public void aquirePermissionToContunue() {
	    // this method blocks the calling thread until we release
	    // the saveStateLock;
        synchronized(saveStateLock) { }
	}
	
	public synchronized boolean StreamState(IPTDataStream io) throws Exception 
	    {
        // Holding saveStateLock keeps callers of aquirePermissionToContunue blocked while the wait
        // and the streaming run.
        synchronized (this.saveStateLock)  {
        try {
	        // Polls every 5 seconds until no node is being processed or traversed, so the saved
	        // counters and node manager reflect a settled crawl.
	        while(getCrawlRuntimeInfo().getNumNodesBeingProcessed().get() > 0 ||
                getCrawlRuntimeInfo().getNumNodesBeingTraversed().get() > 0) 
            { 				
				Thread.sleep(5*1000); 
				logger.Info("StreamState(): waiting for the processors to stop before saving state");
			}
			// Each field takes the value io.stream returns, so after streaming the fields hold
			// whatever the stream produced. The PTEndOfState object is streamed last.
			this.m_counters = io.stream(this.m_counters);
	        this.m_progress = io.stream(this.m_progress);
	        this.m_properties = (HashMap) io.stream(this.m_properties);
	        this.nodeManager= (ICrawlNodeManager) io.stream(this.nodeManager);
			io.stream(new PTEndOfState());			
		}
		catch (InterruptedException ie)
		    {
		    // An interrupt during the wait skips all streaming, so false is returned and the
		    // thread keeps its interrupt.
		    logger.Error("Thread was interrupted before state could be saved");
		    Thread.currentThread().interrupt();
		    return false;
		    }
        }
        return true;
	    }
	    
	
	private void checkOperationStatus() {
		// If our job has been requested to stop... then halt the current crawl run
		boolean result = Operation().Stop(true);
		if (result){
			signalStopCrawl();
		}
	}
	
	private void signalStopCrawl(){
		m_shouldStop = true;
	}
	
	public boolean shouldStop(){
		return m_shouldStop;
	}
	
	/**
	 * Reports the current value, then advances it. Once 99 is reported it drops to 97 and the
	 * increment makes it 98, so the reported value alternates 98, 99, 98 and never reaches 100.
	 */
	private void progress(){
		m_operation.SetProgress(m_progress);
		logger.Debug("PTCrawl progress: " + m_progress +"%");
		if(m_progress == 99){
			m_progress = 97;
		}
		m_progress++;
	}
	
	
	private void CreateNewUnclassifiedFolder()
	    {
		try
		{
			//folder title has size limit.
			String strTemp = Crawler().GetName();
            // A name longer than 40 characters keeps its first 37 plus three dots. For example, 50
            // characters become 40, and a space and the current time in milliseconds are appended.
            if( strTemp.length() > 40 ){
			    strTemp = strTemp.substring( 0, 37 ) + "...";//$NON-NLS-1$
            }
			m_unclassifiedFolderName = strTemp + " " + XPCalendar.GetInstance().GetTime().GetTimeInMilliSeconds();//$NON-NLS-1$

			IPTFolder unclassifiedFolder = m_session.GetCatalog().CreateFolder(2);
			unclassifiedFolder.SetName(m_unclassifiedFolderName);
			unclassifiedFolder.SetSettings(65536, new Integer(1));
			
			IPTAccessList folderACL =((IPTServerContext)( unclassifiedFolder)).GetACL();
			// The folder's access list is cleared and then merged with the crawler's, so the new
			// folder carries the crawler's access entries.
			folderACL.Clear();
			IPTAccessList crawlerACL =((IPTServerContext) Crawler()).GetACL();
			folderACL.Merge(crawlerACL);
			
			((IPTServerContext)unclassifiedFolder).Store();
			// The name is re-read from the stored folder, so the log line and Report use the name
			// the folder holds after Store.
			m_unclassifiedFolderName = unclassifiedFolder.GetName();
			LogMed("Created the \"" + m_unclassifiedFolderName + "\" folder under Unclassified Cards for cards rejected by the taxonomist.");//$NON-NLS-1$ 
			// The id is assigned last, so UnclassifiedFolderID still sees 0 when any earlier step
			// throws.
			m_unclassifiedFolderID = ((IPTServerContext)unclassifiedFolder).GetObjectID();
		}
		catch (Exception e)
            {
             OnError(e, "Error making folder for cards rejected by the taxonomist");
            }
	    }

	
	/* This method assumes there are no processors 
	 * modifying the m_counters or other state fields
	 * on the crawl when it is called
	 */
	public String Report()
	{
		XPArrayList listReportStrings = new XPArrayList();
		String strReport = "";
		String strTemp;
		//deal with use case of mirroring first
		if (m_bMirror)
			{
			// Counters 9 and 12 together give the mirrored folder count, and counter 9 alone the
			// folders created this run. Counter 13 counts deleted mirrored folders and 14 the ones
			// that could not be deleted.
			int TotalFolders = m_counters[9] + m_counters[12];
			strTemp = Global.ReplaceTokens("mirrored {0} folders in the source repository", TotalFolders);
			strReport = strReport + strTemp;
			if (m_counters[9] > 0)
				{
				strTemp = Global.ReplaceTokens(", {0} of which were created in ExamplePortal during this run of this crawler.", m_counters[9]);
				}
			else
				{
				strTemp = ", all of which had been created in ExamplePortal during a previous run of this crawler.";
				}
			strReport = strReport + strTemp;
			if (m_counters[13] > 0)
				{
				if (1 == m_counters[13])
					{
					strTemp = "  Of the folders previously mirrored, 1 folder (and its contents) was deleted because the source folder was moved, renamed or deleted.";
					}
				else
					{
					strTemp = Global.ReplaceTokens("  Of the folders previously mirrored, {0} folders (and their contents) were deleted because the source folder was moved, renamed or deleted.", m_counters[13]);
					}
				strReport = strReport + strTemp;
				}
			if (m_counters[14] > 0)
				{
				strTemp = Global.ReplaceTokens("  {0} folders could not be deleted; probably because they were locked or already deleted- please see log.", m_counters[14]);
				strReport = strReport + strTemp;
				}

			strReport = strReport + "  Furthermore, the crawler successfully ";
			}
		// With bit 0x10 set in the taxonomist settings, counter 4 counts cards routed to the
		// unclassified folder rather than rejections. For example, counters 0=10 and 4=3 report 7
		// imported and 3 put into the folder.
		if (0 != (0x10 & m_crawler.GetTaxonomist().GetSettings()))
			{
			int lNumCardsImportedNotUC = (m_counters[0] - m_counters[4]);
			strTemp = Global.ReplaceTokens("imported {0} cards into the catalog", lNumCardsImportedNotUC);
			listReportStrings.Add(strTemp);
			if (m_counters[4] > 0)
				{
				strTemp = Global.ReplaceTokens("put {0} cards into the \"{1}\" folder under Unclassified Cards", m_counters[4], m_unclassifiedFolderName);
				}
			else
				{
				strTemp = Global.ReplaceTokens("rejected {0} documents", 0);
				}
			listReportStrings.Add(strTemp);
			}
		else
			{
			strTemp = Global.ReplaceTokens("imported {0} cards into the catalog", m_counters[0]);
			listReportStrings.Add(strTemp);
			strTemp = Global.ReplaceTokens("rejected {0} documents", m_counters[4]);
			listReportStrings.Add(strTemp);
			}
		// Counter 3 feeds the reimported clause and counter 2 the avoided-reimport clause; both
		// depend on crawler setting bits 4 or 2, and the first also needs bit 0x20.
		if ((0 != (m_lCrawlerSettings & 4)) ||
			(0 != (m_lCrawlerSettings & 2)))
			{
			if (0 != (m_lCrawlerSettings & 0x20))
				{
				strTemp = Global.ReplaceTokens("reimported {0} cards", m_counters[3]);
				listReportStrings.Add(strTemp);
				}
			strTemp = Global.ReplaceTokens("avoided reimporting {0} documents because their cards have been deleted", m_counters[2]);
			listReportStrings.Add(strTemp);
			}
		if (0 != (m_lCrawlerSettings & 1))
			{
			strTemp = Global.ReplaceTokens("ignored {0} documents which have been previously rejected by the taxonomist", m_counters[5]);
			listReportStrings.Add(strTemp);
			}		
		// Counter 1 minus counters 2 and 3 gives the old documents neither reimported nor avoided,
		// for example 20 - 5 - 3 = 12. No clause is added unless the result is positive.
		int lNumIgnoredOldCards = m_counters[1] - m_counters[2] - m_counters[3];
		if (lNumIgnoredOldCards > 0)
			{
			if (0 != (m_lCrawlerSettings & 0x10))
				{
				strTemp = Global.ReplaceTokens("attempted to taxonomize {0} previously imported documents into additional folders", lNumIgnoredOldCards);
				}
			else
				{
				strTemp = Global.ReplaceTokens("ignored {0} documents imported by a previous operation", lNumIgnoredOldCards);
				}
			listReportStrings.Add(strTemp);
			}

		long lNumReportStrings = listReportStrings.GetSize();
		// Joins the clauses as a sentence and empties the list from the front. Three clauses A, B,
		// C give "A, B, and C."; one gives "A."; none adds nothing.
		for (long i = 0; i < lNumReportStrings; i++)
			{
			if (i > 0)
				{
				strReport = strReport + ", ";
				if (i == lNumReportStrings - 1)
					{
					strReport = strReport + "and ";
					}
				}
			strReport = strReport + listReportStrings.RemoveAt(0);
			if (i == lNumReportStrings - 1)
				{
				strReport = strReport + ".";
				}
			}

		if (0 != (m_lCrawlerSettings & 8))
			{
			strReport = strReport + "  All successfully imported cards have been approved.";
			}
		// Counter 6 counts documents whose card creation aborted on import errors, and counter 7
		// cards that were recorded but not full-text indexed.
		if (m_counters[6] > 0)
			{
			strReport = strReport + Global.ReplaceTokens("  The Crawler aborted card creation for {0} documents due to import errors.", m_counters[6]);
			}
		if (m_counters[7] > 0)
			{
			strReport = strReport + Global.ReplaceTokens("  Cards for {0} documents were recorded but could not be indexed for full text searching.", m_counters[7]);
			}
		return strReport;
		}

    public ICrawlNodeManager getNodeManager() {
        return nodeManager;
    }

    /**
     * Replaces the manager that Run pulls batches from and StreamState saves. The change only
     * affects passes made after the call.
     */
    public void setNodeManager(CrawlNodeManager manager) {
        nodeManager = manager;
    }

    public CrawlRuntimeInfo getCrawlRuntimeInfo()
    {
        return crawlRuntimeInfo;
    }

    public CrawlNodeProcessorPerfInfo getProcessorPerfInfo() {
        return processorPerfInfo;
    }

    public void setProcessorPerfInfo(CrawlNodeProcessorPerfInfo processorPerfInfo) {
        this.processorPerfInfo = processorPerfInfo;
    }

    public IPTCrawlerConfig getConfig() {
        return config;
    }

    /**
     * The config supplies the batch size and the empty-batch timeout, which Run reads again on
     * every pass.
     */
    public void setConfig(IPTCrawlerConfig config) {
        this.config = config;
    }

    public PTCrawlFactory getCrawlFactory() {
        return crawlFactory;
    }

    /**
     * The factory is used only in the constructor and in LogCrawlDescription's thread counts, so
     * replacing it after construction affects only those later reads.
     */
    public void setCrawlFactory(PTCrawlFactory crawlFactory) {
        this.crawlFactory = crawlFactory;
    }
}
