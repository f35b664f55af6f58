package com.lansadex.automationserver.agents.crawling.util;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeSource;
import com.lansadex.automationserver.agents.crawling.interfaces.concurrent.ICrawlThreadPoolRunner;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;

/**
 * Bridge between IPTCrawlNodeSource and ICrawlThreadPoolRunner
 * This is used when running an operation in a separate thread
 * so, the real functionality will be delegated to the nodeSource
 */
public class CrawlNodeSourceRunner implements ICrawlThreadPoolRunner
{
	private static String DEFAULT_NAME = "PTCrawlNodeSourceRunner";
	private IOKLogger logger;
	private IPTCrawlNodeSource nodeSource;
	/**
	 * Shared by all instances, so names run PTCrawlNodeSourceRunner0, PTCrawlNodeSourceRunner1,
	 * and so on.
	 */
	private static int id = 0;
	private String name;
    
    public CrawlNodeSourceRunner(){
    	logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, CrawlNodeSourceRunner.class);
    	this.name = DEFAULT_NAME + id++; 
    	logger.Debug("Created " + this.name);
    }    
	
    /**
     * The chained constructor sets the logger and name before nodeSource is assigned.
     */
    public CrawlNodeSourceRunner(IPTCrawlNodeSource nodeSource)
    {
    	//call default constructor
    	this();
    	this.nodeSource = nodeSource;
    }

    /**
    *  The run method that will be executed in the worker thread
    *  this will make sure that the nodeSource does it's work by calling 
    * 	IPTCrawlNodeSource.doCrawl()
    */
	public void run()
	{
		String oldThreadName = Thread.currentThread().getName();
		try
		{
			//this will make it easier to identify the task name when dumping the stack trace
			Thread.currentThread().setName("NodePuller" + oldThreadName);
			nodeSource.doCrawl();
		}
		catch (Exception e)
		{
			logger.Error(e + " Crawling aborted");
		}
		finally
		{
			// The old name is restored because pool threads are reused for other tasks.
			Thread.currentThread().setName(oldThreadName);
		}
	}
	
	/** Get runner name.
		* @return Runner name
		*/
	public String getName()
	{
		return name;
	}
	
	/** Set runner name.
		* @param _name runner name.
		*/
	public void setName(String _name)
	{
		this.name = _name; 
	}
	
	/**
	 * returns the associated IPTCrawlNodeSource nodeSource
	 * @return this.nodeSource the current IPTCrawlNodeSource for this runner.
	 */
	public IPTCrawlNodeSource getNodeSource()
	{
		return this.nodeSource;
	}
	
	/**
	 * sets the IPTCrawlNodeSource for this runner.
	 * @param _source the runner's new node source.
	 */
	public void setNodeSource(IPTCrawlNodeSource _source)
	{
		this.nodeSource = _source;
	}

}
