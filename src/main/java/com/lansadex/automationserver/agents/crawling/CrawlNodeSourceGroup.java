/*
 * Drives the fetching stage of a crawl. When started, run repeatedly takes crawlable nodes from
 * the crawl's node manager. It wraps each one in a PTCrawlNodeSource bound to this group and then
 * in a CrawlNodeSourceRunner, and submits that runner to the fetch thread pool. The loop ends when
 * the crawl reports pulling complete or asks to stop. The pool is then shut down with the
 * configured empty-batch timeout. The group also holds state read through its getters, including
 * the destination folder ID and path, both resolved once at construction. FetchErrorHandler reacts
 * to a failure by shutting down the whole crawl if the failed node is at depth 0, and by recording
 * an error otherwise.
 */
package com.lansadex.automationserver.agents.crawling;

import com.lansadex.automationserver.agents.crawling.event.CrawlNodeEventBroadcaster;
import com.lansadex.automationserver.agents.crawling.interfaces.ICrawlNodeManager;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.concurrent.ICrawlThreadPool;
import com.lansadex.automationserver.agents.crawling.processors.PTCrawlNodeSource;
import com.lansadex.automationserver.agents.crawling.util.CrawlNodeManager;
import com.lansadex.automationserver.agents.crawling.util.CrawlNodeSourceRunner;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNode;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTCrawler;
import com.lansadex.server.IPTFolder;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.directory.utils.IPTProviderPool;

/**
 * This class is responsible for setting up the "fetching" thread pool and controlling
 * the execution of nodes in the fetching thread pool.  Each crawlable node taken from the
 * node manager is handed to a node source that runs on the fetching thread pool.
 */
public class CrawlNodeSourceGroup extends Thread {
    
    private ICrawlThreadPool threadPool;
    CrawlNodeManager nodeCollection;
    private IOKLogger logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, PTCrawlNodeSource.class);
    private PTCrawl parentCrawl;
    private ICrawlNodeManager nodeManager;
    private CrawlNodeEventBroadcaster nodeEventBroadcaster;
    private CrawlRuntimeInfo runtimeInfo;
    private InternalSession internalSession;
    private IPTProviderPool providerPool;
    private int maxDepth;
    private FetchErrorHandler errorHandler;
    private int destinationFolderId;
    private String destinationFolderPath;
    
    public CrawlNodeSourceGroup(PTCrawl crawl) {
        IPTCrawler crawler = crawl.m_crawler;
        // Uses createFetchThreadPool, the counterpart of the processing pool used by
        // CrawlNodeProcessorGroup.
        threadPool = crawl.getCrawlFactory().createFetchThreadPool();
        parentCrawl = crawl;
        nodeManager = crawl.getNodeManager();
        nodeEventBroadcaster = new CrawlNodeEventBroadcaster();
        providerPool = crawl.ProviderPool();
        runtimeInfo = crawl.getCrawlRuntimeInfo();
        internalSession = crawl.GetInternalSession();
        maxDepth = crawl.MaxDepth();
        errorHandler = new FetchErrorHandler();
        // These lookups must stay after the assignments above. DestinationFolderPath dereferences
        // both parentCrawl and internalSession, which would still be null if the calls were moved
        // earlier.
        destinationFolderId = DestinationFolderID();
        destinationFolderPath = DestinationFolderPath();
    }

    public void run() {
        PTCrawlNode node = null;
                
        try{
            // Both crawl flags are re-checked before each take. A stop request is therefore
            // noticed only between iterations, not while a node is being submitted.
            while(!parentCrawl.completedPulling() && !parentCrawl.shouldStop()){

                //Look for a new node to crawl
                node = (PTCrawlNode) nodeManager.takeCrawlableNode();
                
                // takeCrawlableNode can return null. In that case nothing is submitted and the
                // loop goes straight to the permission call.
                if(node != null){
                    //We have a node to crawl
                    //Construct the node source object for this node
                    
                    PTCrawlNodeSource nodeSource = new PTCrawlNodeSource(this);
                    nodeSource.setParentNode(node);

                    //Construct the runner for this node source
                    CrawlNodeSourceRunner nodeSourceRunner = new CrawlNodeSourceRunner(nodeSource);
                    
                    //Execute the pulling node source on the thread pool
                    threadPool.execute(nodeSourceRunner);
                }
                
                // Called on every pass, including passes where no node was available, before the
                // loop condition is evaluated again.
                parentCrawl.aquirePermissionToContunue();
            }
        }finally{
            //Shutdown the threadpool, waiting at most the max empty batch timeout
            threadPool.shutdown(parentCrawl.getConfig().getMaxEmptyBatchTimeout());
            logger.Debug("run(): Completed pulling nodes ");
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
    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }
    
    public int getDestinationFolderId() {
        return destinationFolderId;
    }
    
    public void setDestinationFolderId(int destinationFolderId) {
        this.destinationFolderId = destinationFolderId;
    }
    
    public String getDestinationFolderPath() {
        return destinationFolderPath;
    }
    
    public void setDestinationFolderPath(String destinationFolderPath) {
        this.destinationFolderPath = destinationFolderPath;
    }
    
    private int DestinationFolderID(){

        // Stays 0 unless exactly one destination folder is configured.
        int folderID = 0;
        
        Object[] folders = parentCrawl.Crawler().GetTaxonomist().GetDestinationFolders();
        // One folder such as {42} gives 42. Two folders, none, or a null array all give 0.
        if(folders != null && folders.length == 1){
            folderID = XPConvert.ToInteger(folders[0]);
        }
        
        return folderID;
    }
    
    private  String DestinationFolderPath(){
        
        // Stays null unless exactly one destination folder is configured, matching the ID rule in
        // DestinationFolderID.
        String path = null;
        
        Object[] folders = parentCrawl.Crawler().GetTaxonomist().GetDestinationFolders();
        if (folders != null) {
            if (folders.length == 1) {

                // Only a single destination folder yields a path
                int folderID = XPConvert.ToInteger(folders[0]);
                // The folder is opened through the catalog of the session copied from the crawl.
                // The ID is recomputed here rather than taken from destinationFolderId.
                IPTFolder folder = internalSession.GetSession().GetCatalog()
                        .OpenFolder(folderID, false);
                path = folder.GetPath();
                
            }
        }
        return path;
    }
    public FetchErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public void setErrorHandler(FetchErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }
    
    /**
     * An inner class, so its logger and parentCrawl references are this group's.
     */
    public final class FetchErrorHandler {
        
        public void onError(Throwable t,PTCrawlNodeSource source){
        
            IPTCrawlNode node = source.getParentNode();
            
            //If the location where we started pulling from could not be reached then 
            //issue a shut down for the whole crawl
            if((node.Depth() == 0)){
                
                // Stays "unknown" if reading PTC_UNIQUE from the node's bag throws.
                String locationURL = "unknown";
                try{
                    locationURL = node.Bag().ReadAsString("PTC_UNIQUE");
                }catch(Exception x){
                    //Do nothing not even a stack trace
                }
                
                // The failure's own message is appended. If the Throwable has no message, the text
                // ends with "null".
                String msg =  "This crawl could not be launched because the location from which it was supposed to start, "+locationURL+" could not be found or was inaccessible.  When the crawler attempted to visit this location it received the following message: "+t.getMessage();
                logger.Error(t, msg);
                
                // The whole crawl operation is shut down with a fixed numeric code and the message
                // built above.
                parentCrawl.Operation().Shutdown(282610, msg);
                
            }else {
                
                // Non-root failures are logged and recorded on the operation, but the crawl
                // continues.
                String msg = "Failed to get child nodes of "+ node.FullName();
                logger.Error(t, msg);
                parentCrawl.Operation().RecordError(msg);
            }
            
        }
    }
}
