/*
 * Runnable that passes one batch of nodes through an ordered list of processors, all working on
 * the same array, so each processor sees the replacements made by the ones before it. While it
 * runs, it puts a NodeProcessor prefix on the current thread's name and counts itself as an active
 * processor. In finally it restores the name, decrements that counter and moves the batch size
 * from the in-progress node count to the fully-handled count. When no processors are set, run
 * returns at once and leaves every counter unchanged.
 */
package com.lansadex.automationserver.agents.crawling.util;

import com.lansadex.automationserver.agents.crawling.CrawlRuntimeInfo;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.interfaces.concurrent.ICrawlThreadPoolRunner;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;

public class ProcessorRunner implements ICrawlThreadPoolRunner 
{
	private static String DEFAULT_NAME = "ProcessorRunner";
	private IOKLogger logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, 
			com.lansadex.automationserver.agents.crawling.util.ProcessorRunner.class);
	/**
	 * Post-increment of the shared static counter, so the first runner is named ProcessorRunner0.
	 */
	private String name = DEFAULT_NAME + id++;

	
	private static int id = 0;
	private IPTCrawlNodeProcessor[] m_processors;
	/**
	 * Starts empty so that run can take the batch length without a nodes argument.
	 */
	private IPTCrawlNode[] m_nodes = new IPTCrawlNode[0];
	private IPTCrawl crawl;
	
	
	public ProcessorRunner(IPTCrawl crawl)
	{
		logger.Debug("Created " +name);
		this.crawl = crawl;
	}

	public ProcessorRunner(IPTCrawl crawl, IPTCrawlNodeProcessor[] processors)
	{		
		this(crawl);
		m_processors = processors;
	}
	
	public ProcessorRunner(IPTCrawl crawl, IPTCrawlNodeProcessor[] processors, IPTCrawlNode[] nodes)
	{		
		this(crawl, processors);
		if (nodes != null) {
			m_nodes = nodes;
		} else {
			logger.Warn("Constructor(): Argument \"nodes\" was null. Will use default empty array instead");
		}
	}


	public void run ()
	{
		if (m_processors == null)
			return;

		CrawlRuntimeInfo cri = crawl.getCrawlRuntimeInfo();

		// Captured before processing. Processors replace entries in place, so the length cannot
		// change.
		int numNodesOnTheBatch = m_nodes.length;

		int procIndex = 0;// read in the catch block to name the failed processor

		String oldThreadName = Thread.currentThread().getName();

		try {
			// The old name is restored in finally, so a pooled thread keeps its original name for
			// its next task.
			Thread.currentThread().setName("NodeProcessor"+oldThreadName);

			cri.getNumActiveProcessors().increment();

			int nodecount = null != m_nodes ? m_nodes.length : 0;
			String pluralSfx = nodecount==1 ? "" : "s";

			logger.Debug("run(): { Begin processing for " + nodecount + " nodes" + pluralSfx + ".{");
			// Processors run in array order. An exception escaping one of them skips all the
			// processors after it.
			for(procIndex=0; procIndex<m_processors.length; procIndex++) {
				logger.Debug("{ Processor "+m_processors[procIndex].name());
				m_processors[procIndex].Process(m_nodes);
				logger.Debug("} Processor "+m_processors[procIndex].name());
			}

		} catch(Exception e){
			// procIndex still holds the index of the processor that threw, because the loop
			// stopped there.
			logger.Warn("Processor "+m_processors[procIndex].name()+" threw "+ e);
			logger.Warn("Processing of node batch aborted");
		} finally {
			cri.getNumActiveProcessors().decrement();
			cri.getNumNodesBeingProcessed().subtract(numNodesOnTheBatch);
			// Counts every node of the batch, as the in-progress count above drops by the batch size.
			cri.getNumNodesFullyHandled().add(numNodesOnTheBatch);
			logger.Debug("run(): }End processing");
		    Thread.currentThread().setName(oldThreadName);
		}
	}
	
	//-------------------getters & setters--------------------------
	public IPTCrawlNode[] getM_nodes() {
		return m_nodes;
	}
	
	
	public IPTCrawlNodeProcessor[] getM_processors() {
		return m_processors;
	}

	
	public void setM_nodes(IPTCrawlNode[] nodes) {
		m_nodes = nodes;
	}

	
	public void setM_processors(IPTCrawlNodeProcessor[] processors) {
		m_processors = processors;
	}

	
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public IPTCrawl getCrawl() {
		return crawl;
	}


	public void setCrawl(IPTCrawl crawl) {
		this.crawl = crawl;
	}
	
}
