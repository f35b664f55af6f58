/*
 * Holds the per-crawl objects shared by node processing. The constructor copies these from the
 * given PTCrawl once: a processing thread pool made by the crawl's factory, the node manager,
 * provider pool, runtime info, internal session and maximum depth. It also creates a fresh event
 * broadcaster and an error handler. After construction the copied values change only through this
 * object's setters, not through the crawl.
 */
package com.lansadex.automationserver.agents.crawling;

import com.lansadex.automationserver.agents.crawling.event.CrawlNodeEventBroadcaster;
import com.lansadex.automationserver.agents.crawling.interfaces.ICrawlNodeManager;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.concurrent.ICrawlThreadPool;
import com.lansadex.automationserver.agents.crawling.processors.PTCrawlNodeSource;
import com.lansadex.automationserver.agents.crawling.util.CrawlNodeManager;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.directory.utils.IPTProviderPool;

/**
 * This class sets up the "processing" thread pool for a crawl and holds the
 * state shared by the processing tasks.
 */
public class CrawlNodeProcessorGroup extends Thread{

    /**
     * Created by createProcessThreadPool rather than the fetch pool. It has no getter, so only
     * this class can reach it.
     */
    private ICrawlThreadPool threadPool;
    CrawlNodeManager nodeCollection;
    private IOKLogger logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, PTCrawlNodeSource.class);
    /**
     * Typed as the IPTCrawl interface, although the constructor requires the concrete PTCrawl.
     */
    private IPTCrawl parentCrawl;
    private ICrawlNodeManager nodeManager;
    private CrawlNodeEventBroadcaster nodeEventBroadcaster;
    private CrawlRuntimeInfo runtimeInfo;
    private InternalSession internalSession;
    private IPTProviderPool providerPool;
    private int maxDepth;
    private ProcessorErrorHandler errorHandler;
    
    public CrawlNodeProcessorGroup(PTCrawl crawl) {
        parentCrawl = crawl;
        threadPool = crawl.getCrawlFactory().createProcessThreadPool();
        nodeManager = crawl.getNodeManager();
        // A new broadcaster per group, so it is not shared with the fetching group or the crawl.
        nodeEventBroadcaster = new CrawlNodeEventBroadcaster();
        providerPool = crawl.ProviderPool();
        runtimeInfo = crawl.getCrawlRuntimeInfo();
        internalSession = crawl.GetInternalSession();
        maxDepth = crawl.MaxDepth();
        
        // ProcessorErrorHandler is an inner class, so this handler is bound to this group
        // instance.
        errorHandler = new ProcessorErrorHandler();
    }

    public void run() {
    }
    
    
    /**
     * Being a non-static inner class, it can only be created through an existing group, as the
     * constructor does.
     */
    public final class ProcessorErrorHandler {
        
        public void onError(Throwable t,PTCrawlNodeSource source){
        }
    }
    
    public InternalSession getInternalSession() {
        return internalSession;
    }
    public void setInternalSession(InternalSession internalSession) {
        this.internalSession = internalSession;
    }
    public CrawlNodeEventBroadcaster getNodeEventBroadcaster() {
        return nodeEventBroadcaster;
    }
    public void setNodeEventBroadcaster(
            CrawlNodeEventBroadcaster nodeEventBroadcaster) {
        this.nodeEventBroadcaster = nodeEventBroadcaster;
    }
    public ICrawlNodeManager getNodeManager() {
        return nodeManager;
    }
    public void setNodeManager(ICrawlNodeManager nodeManager) {
        this.nodeManager = nodeManager;
    }
    public IPTProviderPool getProviderPool() {
        return providerPool;
    }
    public void setProviderPool(IPTProviderPool providerPool) {
        this.providerPool = providerPool;
    }
    public CrawlRuntimeInfo getRuntimeInfo() {
        return runtimeInfo;
    }
    public void setRuntimeInfo(CrawlRuntimeInfo runtimeInfo) {
        this.runtimeInfo = runtimeInfo;
    }
    public int getMaxDepth() {
        return maxDepth;
    }
    /**
     * Overrides the value copied from crawl.MaxDepth() at construction.
     */
    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public ProcessorErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public void setErrorHandler(ProcessorErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }
}
