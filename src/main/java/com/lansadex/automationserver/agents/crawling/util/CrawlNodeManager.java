package com.lansadex.automationserver.agents.crawling.util;

import EDU.oswego.cs.dl.util.concurrent.Channel;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.lansadex.automationserver.agents.crawling.event.CrawlNodeEventAdapter;
import com.lansadex.automationserver.agents.crawling.interfaces.ICrawlNodeManager;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeEventAdapter;
import com.lansadex.automationserver.agents.state.IPTDataStream;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This class manages nodes so that they can be crawled.
 * The unprocessed nodes are contained in the containersInCrawl component.
 * Nodes ready to be processed are held in the nodesReadyForProcessing container.
 * Thread safety is provided by making use of the Channel interface(thread safe queues).
 */
public class CrawlNodeManager implements ICrawlNodeManager
{
    protected IOKLogger logger;
    IPTCrawl crawl;
    /**
     * The take methods wait at most 5000 ms, then return null.
     */
    private static long MAX_WAIT = 5000;
    
    //this component provides synchronized access for the channel of
    //PTCrawlNode to be crawled
    private Channel containersInCrawl;
    //same for this component, this is a channel of the nodes
    //that are ready for processing.
    private LinkedQueue nodesReadyForProcessing;
    
    //just to have a lock for the stream state operation
    private final Object modificationLock = new Object();
    
    //this is an object that is used to quickly identify what
    //nodes have visited so far during this crawl
    BacklinkMap visitedNodes;
    
    //adapter for crawl node events
    NodeEventAdapter nodeEventAdapter;
    
    /**
     * StreamState sizes its drain arrays from these counters, so every put and take through the
     * public methods must keep them in step with the queues.
     */
    private ThreadSafeCounter numCrawlableNodes;
    private ThreadSafeCounter numReadyNodes;
    
    public CrawlNodeManager(IPTCrawl _crawl)
    {
        this.logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent,CrawlNodeManager.class);
        crawl=_crawl;
        containersInCrawl = new LinkedQueue();
        nodesReadyForProcessing = new LinkedQueue();
        visitedNodes = new BacklinkMap();
        
        nodeEventAdapter = new NodeEventAdapter();
        logger.Debug("Created Node manager");
        
        numCrawlableNodes = new ThreadSafeCounter();
        numReadyNodes = new ThreadSafeCounter();
    }
    
    /** Get node from the crawable <code>PTCrawlNode<code> container
     * This node must be processed as it is ready to be crawled after
     * @return The node that can be crawled
     */
    public IPTCrawlNode takeCrawlableNode()
    {
        // Returns null on timeout or interruption, so callers must handle null.
        IPTCrawlNode result = null;
        try
        {
        	//poll for a limited amount of time
            result = (IPTCrawlNode)containersInCrawl.poll(MAX_WAIT);
            if(result != null)
            {
            	//update the runtime information
        		crawl.getCrawlRuntimeInfo().getNumNodesBeingTraversed().increment();
        		// The counter drops only when a node was actually dequeued.
        		numCrawlableNodes.decrement();
        		logger.Debug("takeCrawlableNode(): dequeued {0}", result.FullName());
            }
        }
        catch(InterruptedException ie)
        {
            logger.Warn("takeCrawlableNode(): Thread interrupted");
        }
        return result;
    }
    
    
    /** Put a new node in the crawable container 
     * @param _node the node to be put in the crawable container
     */
    public void putCrawlableNode(IPTCrawlNode _node)
    {
        try
        {
        	// Nulls are rejected with a warning. Nodes whose Kind() is not 1 cause a
        	// RuntimeException, which this method does not catch.
        	if(_node==null)
        	{
        		logger.Warn("putCrawlableNode(): attempted to enqueue a null ");
        		return;
        	}


        	if(_node.Kind() != IPTCrawlNode.CONTAINER)
        		throw new RuntimeException("Trying to add node that is not CONTAINER ");
            containersInCrawl.put(_node);
            // The counter is raised after the put, so for a moment it can trail the queue.
            numCrawlableNodes.increment();
            logger.Debug("putCrawlableNode(): enqueued {0}", _node.FullName());
        }	
        catch(InterruptedException ie)
        {
        	logger.Warn("putCrawlableNode(): Thread interrupted");
        }
    }
    
    
    /** Get node from the container that has nodes ready to be processed
     * @return The node that can be processed
     */
    public IPTCrawlNode takeReadyForProcessingNode()
    {
        IPTCrawlNode result = null;
        try
        {
            // Same contract as takeCrawlableNode(): null after 5000 ms or on interruption.
            result = (IPTCrawlNode)nodesReadyForProcessing.poll(MAX_WAIT);
			if(result != null)
				crawl.getCrawlRuntimeInfo().getNumNodesBeingProcessed().increment();
            
            if(result != null)
            {
            	numReadyNodes.decrement();
            }
            if(result != null)
            	logger.Debug("takeReadyForProcessingNode(): dequeued {0}", result.FullName());

            }
            catch(InterruptedException ie)
        {
            logger.Warn("takeReadyForProcessingNode(): Thread interrupted");
        }
        return result;
    }
    
    
    /** Put a new node in the container of nodes that are ready to be processed 
     * @param _node the node to be put in the container
     */
    public void putReadyForProcessingNode(IPTCrawlNode _node)
    {
        try
        {
            nodesReadyForProcessing.put(_node);
            logger.Debug("putReadyForProcessingNode(): enqueued {0}", _node.FullName());
            numReadyNodes.increment();
        }
        catch(InterruptedException ie)
        {
            logger.Warn("putReadyForProcessingNode(): Thread interrupted");
        }
    }
    
    
    public IPTCrawlNode[] NextBatch()
    {
        return NextBatch(IPTCrawl.MAX_BATCH_SIZE);
    }

    /**
     * Returns up to maxbatchsize nodes. It stops at the first empty poll, so with an empty ready
     * queue it returns an empty array after about 5 s. A ready node that is not a PTCrawlNode
     * causes a ClassCastException here.
     */
    public IPTCrawlNode[] NextBatch(int maxbatchsize)
    {
        int batchsize = 0;
        //currently using these two counters for the logging on the exit from this method
        int numContainers = 0;
        int numDocs = 0;
        try
        {
            logger.Debug("{ NextBatch");
            IPTCrawlNode[] result = new IPTCrawlNode[maxbatchsize];
            
            while (batchsize < maxbatchsize)
            {   
                PTCrawlNode node = (PTCrawlNode)takeReadyForProcessingNode();
                if (node == null)
                    break;
                result[batchsize++] = node;
                
                //logging code
                if (node.Kind()  == IPTCrawlNode.CONTAINER)
                    numContainers++;
                else
                    numDocs++;
                logger.Debug("NextBatch added {0} to batch", node.FullName());
            }   
                
            //avoid returning null entries in the array
            if(batchsize < maxbatchsize)
            {
                IPTCrawlNode[] resultWithExtra = result;
                result = new IPTCrawlNode[batchsize];
                System.arraycopy(resultWithExtra, 0, result, 0, batchsize);
            }
            return result;        
        }
        finally
        {
            // Logs in the finally block, so the counts are reported even when the loop throws.
            logger.Debug("} NextBatch returns {0} nodes({1} containers and {2} documents)", 
                Integer.toString(batchsize), 
                Integer.toString(numContainers), 
                Integer.toString(numDocs));
        }

    }
    
    /**
     * Save state if this is a save state, otherwise this is a resume Crawl
     */
    public boolean StreamState(IPTDataStream io) throws Exception
    {
    	boolean result = false;
        synchronized(modificationLock)
		{
			try
			{
				//drain the synch queues(ready and crawlable ones) into arrays,
				//store the arrays, then repopulate the queues from them
				logger.Debug("StreamState() locked the CrawlNodeManager in order to save state");
				
				PTCrawlNode[] readyNodesArray = null;
				PTCrawlNode[] crawlableNodesArray = null;
				// Save path: drain both queues, write the arrays, then put the same nodes back in
				// the same order.
				if (!io.IsInputStream())
				{
					logger.Info("StreamState(): writing the NodeManager state to stream");
					

					// The counters are read once, so nodes added by other threads after this point
					// are neither drained nor saved.
					int numCrawlable = numCrawlableNodes.get();
					int numReady = numReadyNodes.get();
					

					readyNodesArray = new PTCrawlNode[numReady];
					crawlableNodesArray = new PTCrawlNode[numCrawlable];
					PTCrawlNode currNode;
					
					logger.Info("StreamState(): dump the \"crawlable\" queue to an array");
					//dump the contents of synch queues to the arrays
                    for(int i=0; i<numCrawlable; i++)
					{
						// poll is called directly rather than takeCrawlableNode(), so counters and
						// runtime info stay untouched. The loop ends early if the queue holds
						// fewer nodes than the counter says, and the array is cut to the nodes drained.
						currNode = (PTCrawlNode)containersInCrawl.poll(1000);
						if(currNode == null)
						{
							crawlableNodesArray = java.util.Arrays.copyOf(crawlableNodesArray, i);
							break;
						}
						crawlableNodesArray[i] = currNode; 
					}
					
					logger.Info("StreamState(): dump the \"ready\" queue to an array");
                    for(int i=0; i<numReady; i++)
					{
						currNode = (PTCrawlNode)nodesReadyForProcessing.poll(1000);
						if(currNode == null)
						{
							readyNodesArray = java.util.Arrays.copyOf(readyNodesArray, i);
							break;
						}
						readyNodesArray[i] = currNode;
					}
					
					try
					{
						logger.Info("StreamState(): writing the \"crawlable\" array to stream");
						crawlableNodesArray = (PTCrawlNode[])io.stream(crawlableNodesArray);
					
						logger.Info("StreamState(): writing the \"ready\" array to stream");
						readyNodesArray = (PTCrawlNode[])io.stream(readyNodesArray);
					}
					finally
					{
						// The queues are rebuilt even when writing fails, so no drained node is lost.
						logger.Info("StreamState(): rebuild the \"crawlable\" queue from the array");
						// put is called directly, not putCrawlableNode(), because the counters were
						// never lowered while draining.
						for(int i=0; i< crawlableNodesArray.length; i++)
							containersInCrawl.put(crawlableNodesArray[i]);
					
						logger.Info("StreamState(): rebuild the \"ready\" queue from the array");
						for(int i=0; i<readyNodesArray.length; i++)
							nodesReadyForProcessing.put(readyNodesArray[i]);
					}
				}
				
				
				// Restore path: io.stream() returns the arrays read from the stream.
				if (io.IsInputStream()) // if its restoreState do regular stream
				{
					readyNodesArray = new PTCrawlNode[0];
					crawlableNodesArray = new PTCrawlNode[0];

					logger.Info("StreamState(): reading the \"crawlable\" array from stream");
					crawlableNodesArray = (PTCrawlNode[])io.stream(crawlableNodesArray);
					
					logger.Info("StreamState(): reading the \"ready\" array from stream");
					readyNodesArray = (PTCrawlNode[])io.stream(readyNodesArray);
					
					logger.Info("StreamState(): rebuild the \"crawlable\" queue from the array");
					// Restored nodes go through the public put methods, so the counters rise and
					// crawlable nodes get the Kind() check.
					for(int i=0; i< crawlableNodesArray.length; i++)
                        putCrawlableNode(crawlableNodesArray[i]);
                    
					logger.Info("StreamState(): rebuild the \"ready\" queue from the array");
					for(int i=0; i< readyNodesArray.length; i++)
                        putReadyForProcessingNode(readyNodesArray[i]);
				}
                logger.Debug("StreamState(): sucessfuly saved nodes' state");
				result = true;
				
                modificationLock.notifyAll();
			}
            catch(Exception e)
            {
            	StringWriter sw = new StringWriter();
            	e.printStackTrace(new PrintWriter(sw, true));
            	logger.Error(e, "StreamState(): state was not properly streamed \n {0}", sw.toString());
                crawl.Operation().WriteToJobLog(2, "StreamState(): state was not properly streamed \n {0}" + sw.toString());
                // The failure goes to the logger and the job log, then is rethrown to the caller.
                throw e;
            }
			finally
			{
				logger.Debug("StreamState(): unlocked the CrawlNodeManager - crawl can procede");
			}
		}
        return result;
    }
    
	/**
	 * Check if we  have more nodes in the crawlable queue
	 * @return true if there are more nodes in the crawlable queue
	 */
	public boolean moreCrawlableNodes()
	{
		// peek does not block and does not remove the node.
		if(containersInCrawl.peek() == null)
			return false;
		return true;
	}
	
	/**
	 * Check if there are more nodes ready for processing
	 * @return true if there are more nodes ready for processing
	 */
	public boolean moreReadyNodes()
	{
		if(nodesReadyForProcessing.peek() == null)
			return false;
		return true;
	}
    
    /** Return the number of nodes in the crawlable container.
     * @return The number of nodes in the crawlable container.
     *@see ICrawlNodeManager
     */
    public int getNumCrawlableNodes()
    {
        return numCrawlableNodes.get(); 
    }
    
  	/** Return the number of nodes in the ready for processing container.
    * @return The number of nodes in the ready for processing container.
    *@see ICrawlNodeManager
    */
    public int getNumReadyNodes()
    {
        return numReadyNodes.get();
    }
    
    public class NodeEventAdapter extends CrawlNodeEventAdapter
    {
       
    }
    
    public ICrawlNodeEventAdapter getNodeEventAdapter()
    {
        return nodeEventAdapter;
    }

    public BacklinkMap getVisitedNodes()
    {
        return visitedNodes;
    }
    
    /**
     * Replaces the map used to skip already visited nodes.
     */
    public void setVisitedNodes(BacklinkMap _visitedMap)
    {
    	visitedNodes = _visitedMap;
    }

    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("\n ....CrawlNodeManager state info.... ");
    	sb.append("\n Number of crawlable nodes ").append(numCrawlableNodes);
    	sb.append("\n Number of nodes Ready for processing ").append(numReadyNodes);
    	return sb.toString();
    }
}
