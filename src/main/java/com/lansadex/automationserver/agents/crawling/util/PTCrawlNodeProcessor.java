/*
 * Base class for crawl steps that each handle a batch of nodes. Process times the call, asks the
 * batch-level ShallProcess whether to run, and then calls SafeProcess. SafeProcess runs
 * PreProcess, DoProcess and PostProcess in that order and passes the object returned by PreProcess
 * to the other two. The default batch DoProcess calls the per-node ShallProcess and DoProcess for
 * every non-null node and writes the returned node back into its array slot, so subclasses change
 * behaviour by overriding these hooks.
 */
package com.lansadex.automationserver.agents.crawling.util;

import com.lansadex.automationserver.IPTOperation;
import com.lansadex.automationserver.agents.crawling.event.CrawlNodeEventBroadcaster;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTSession;

public abstract class PTCrawlNodeProcessor implements IPTCrawlNodeProcessor
{
	protected IOKLogger logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, 
			com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor.class);
	protected final IPTCrawl m_crawl;
	protected final CrawlNodeEventBroadcaster m_nodeEventBroadcaster;
	protected final IPTOperation m_operation;
	protected final IPTSession m_session;
	protected final int m_id;
	protected final String m_name;

	protected static int s_id = 0;
	/**
	 * Subscribes a new broadcaster to the crawl's node event adapter. The crawl must already have
	 * an operation with a session.
	 */
	protected PTCrawlNodeProcessor(IPTCrawl crawl, String name)
	{
		m_crawl = crawl;                                            
		// The static counter is shared by all subclasses, so the first processor created with name
		// "X" is called "X1".
		m_id = ++s_id;
		m_name = name+m_id;
		m_operation = crawl.Operation();
		m_session = m_operation.GetSession();
		m_nodeEventBroadcaster = new CrawlNodeEventBroadcaster();
		m_nodeEventBroadcaster.addNodeEventAdapter(crawl.getNodeEventAdapter());
	}

	// Wraps SafeProcess with timing and error reporting
	public void Process(IPTCrawlNode[] nodes) 
	{		
		long startTime = System.currentTimeMillis();
		
		try {
			
			logger.Debug("{ "+name()+".Process");
			try {   
				if (ShallProcess(nodes)) 
					SafeProcess(nodes);
			} catch (Exception e) {
				// Exceptions from any hook go to the crawl's OnError and are not rethrown. The
				// next processor in a runner therefore still runs.
				m_crawl.OnError(e, "Crawl processor " +name()+ " failed");
			}                          
			
		} finally {
			// Runs in finally, so the elapsed time is recorded under this processor's name even
			// when the batch fails.
			m_crawl.getProcessorPerfInfo().addToTotalTime(name(), System.currentTimeMillis() - startTime);
			logger.Debug("} "+name()+".Process");
		}		
	}

	
	protected boolean ShallProcess(IPTCrawlNode[] nodes) throws Exception
	{
		return true;
	}

	
	protected void SafeProcess(IPTCrawlNode[] nodes) throws Exception
	{
		Object batchData = PreProcess(nodes);

		DoProcess(nodes, batchData);

		PostProcess(nodes, batchData);
	}

	protected Object PreProcess(IPTCrawlNode[] nodes) throws Exception
	{
		return null;
	}
	
	protected void DoProcess(IPTCrawlNode[] nodes, Object batchData) throws Exception
	{
		for (int i = 0; i < nodes.length; i++) {
			IPTCrawlNode node = nodes[i];
			if (null != node && ShallProcess(node, batchData)) {// we check for null because when fanning out gears can return null nodes
				// The returned node replaces the original in the shared array. Returning a clone
				// swaps it for every later processor, and returning null leaves a slot that later
				// processors skip.
				nodes[i] = DoProcess(node, batchData);			// so after first fanout we have null nodes here
			}
		}
	}

	
	protected void PostProcess(IPTCrawlNode[] nodes, Object batchData) throws Exception
	{
	}


	protected boolean ShallProcess(IPTCrawlNode node, Object batchData) throws Exception
	{
		return true;
	}

	// May need to replace node with a clone
	protected IPTCrawlNode DoProcess(IPTCrawlNode node, Object batchData) throws Exception
	{
		// The default returns the node unchanged, which leaves the array as it was.
		return node;
	}
	
	public String name()
	{
		return m_name;
	}
}
