/*
 * Expands one crawl container node into its children during traversal. doCrawl takes the node set
 * through setParentNode, borrows a crawl provider from the pool and attaches it to the node's
 * property bag. It then pulls children in batches until the provider reports it is done. Each
 * child becomes a PTCrawlNode announced as a created event, and the parent is announced as
 * traversed once fetching ends, whether or not it succeeded. Collaborators come from the
 * CrawlNodeSourceGroup at construction, and any failure goes to the group's fetch error handler
 * instead of leaving doCrawl.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.crawling.CrawlNodeSourceGroup;
import com.lansadex.automationserver.agents.crawling.CrawlRuntimeInfo;
import com.lansadex.automationserver.agents.crawling.event.CrawlNodeCreatedEvent;
import com.lansadex.automationserver.agents.crawling.event.CrawlNodeEventBroadcaster;
import com.lansadex.automationserver.agents.crawling.event.CrawlNodeTraversedEvent;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeSource;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNode;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTDataSourceCrawlProvider;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.directory.providers.ObjectHolder;
import com.lansadex.server.impl.directory.utils.IPTProviderPool;

/**
 * The source for all crawl nodes created during the traversal
 * phase of a crawl.
 */
public class PTCrawlNodeSource implements IPTCrawlNodeSource {
    protected IOKLogger logger;
    private PTCrawlNode parentNode;
    // provider return flags: documents and containers
    public static int BOTH=3;
    // provider return flag: documents only
    public static int DOCS=1;
    private CrawlNodeEventBroadcaster nodeEventBroadcaster;
    private CrawlRuntimeInfo runtimeInfo;
    private InternalSession internalSession;
    private IPTProviderPool providerPool;
    /**
     * Depth limit taken from the group; a value of -1 disables the limit, as the check in
     * GetChildNodes shows.
     */
    private int maxDepth;
    private final CrawlNodeSourceGroup.
    FetchErrorHandler errorHandler;
    
    private int destinationFolderId;
    private String destinationFolderPath;
    private int m_requestcounter=0;

    public PTCrawlNodeSource(CrawlNodeSourceGroup nodeSourceGroup) {
        logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent,PTCrawlNodeSource.class);
        this.nodeEventBroadcaster = nodeSourceGroup.getNodeEventBroadcaster();
        this.providerPool = nodeSourceGroup.getProviderPool();
        this.runtimeInfo = nodeSourceGroup.getRuntimeInfo();
        this.internalSession = nodeSourceGroup.getInternalSession();
        this.maxDepth = nodeSourceGroup.getMaxDepth();
        this.errorHandler = nodeSourceGroup.getErrorHandler();
        this.destinationFolderId = nodeSourceGroup.getDestinationFolderId();
        this.destinationFolderPath = nodeSourceGroup.getDestinationFolderPath();
        
    }

    
    /**
     * setParentNode must be called first; with no parent node GetChildNodes only logs a warning
     * and returns.
     */
    public void doCrawl() {
        GetAndEnqueueChildNodes(getParentNode());
    }

    private void GetChildNodes(IPTCrawlNode node) throws Exception {
        // This return comes before the try, so for a null or non-container node no provider is
        // borrowed, no traversed event is broadcast and the traversal counter is not decremented.
        if ((node == null) || (node.Kind() != IPTCrawlNode.CONTAINER)) {
            logger.Warn("CetChildNodes(): invalid node {0}", node);
            return;
        }
        logger.Debug("GetChildNodes:  {0} ", node.FullName());
        IPTDataSourceCrawlProvider provider = null;
        try {
            provider = providerPool.BorrowCrawlProvider();
            String uniqueUrl=node.Bag().ReadAsString("PTC_UNIQUE");
            internalSession.JobLogMsg(1, Global.ReplaceTokens("Inspecting source folder at location, '{0}'.", uniqueUrl));
            
            
            // Children of a node at or past the depth limit are fetched as documents only, so the
            // crawl goes no deeper. With maxDepth 2, a node at depth 2 gets DOCS and one at depth
            // 1 gets BOTH; with maxDepth -1 every node gets BOTH.
            provider.AttachToContainerNode(node.Bag(), ((node.Depth()>=0)&&(node.Depth()>=maxDepth)&&(maxDepth!=-1)) ? DOCS : BOTH);
            int totalDocuments = 0;
            int totalContainers = 0;
            Object[][] documents = null;
            Object[][] containers = null;
            ObjectHolder documentsHolder = new ObjectHolder();
            ObjectHolder containersHolder = new ObjectHolder();
            boolean done = false;
            int numProcessed=0;
            
            
            // The provider hands back children in batches through the two holders and returns true
            // with the last batch; each batch's documents and containers are turned into nodes
            // before the next call.
            while (!done) {
                done = provider.GetChildNodes(documentsHolder, containersHolder);
                documents = (Object[][])documentsHolder.value;
                numProcessed = processNodeChildrenArray(node, documents, IPTCrawlNode.DOCUMENT);
                totalDocuments += numProcessed;
    
                containers = (Object[][])containersHolder.value;
                numProcessed = processNodeChildrenArray(node, containers, IPTCrawlNode.CONTAINER);
                totalContainers += numProcessed;
            }
            logger.Debug("GetChildeNodes(): Found {0} document links and {1} container/folder links", totalDocuments, totalContainers);
            internalSession.JobLogMsg(1, Global.ReplaceTokens("Found {0} document links and {1} container/folder links", totalDocuments, totalContainers));
        }
        finally {
            // Runs after success and failure alike, so listeners learn the node is finished and
            // the provider goes back to the pool.
            nodeEventBroadcaster.broadcast(new CrawlNodeTraversedEvent(this, node));
            runtimeInfo.getNumNodesBeingTraversed().decrement();
            logger.Debug("GetChildNodes: returning provider \"{0}\" to the pool", provider);
            providerPool.ReturnProvider(provider);
        }
    }


    private int processNodeChildrenArray(IPTCrawlNode node, Object[][] children, int childType) {
        int numProcessed = 0;
        // Children arrive column-wise: row 0 holds the property bags and row 1 the names, so the
        // count is the length of row 0. A null array counts as zero children.
        int numChildren = (children == null) ? 0 : children[0].length;
        int childDepth = node.Depth() + 1;      //if the parent is the root, then the children are level 1
        // First-level children sit directly under the destination folder and take its path and ID;
        // deeper children take the parent node's path and parent ID 0. A child of the root at
        // depth 1 gets destinationFolderPath, while a grandchild at depth 2 gets node.Path().
        String parentPath = (childDepth == 1) ? destinationFolderPath : node.Path();
        int parentID = (childDepth == 1) ? destinationFolderId : 0;
        for (int i = 0; i < numChildren; i++) {
            IXPPropertyBag childProperties = (IXPPropertyBag)children[0][i];
            String childName = (String)children[1][i];
            PTCrawlNode tmpNode = new PTCrawlNode(childType, parentPath, parentID, childDepth, childName, childProperties);
            nodeEventBroadcaster.broadcast(new CrawlNodeCreatedEvent(this, tmpNode, node));
            numProcessed++;
        }
        return numProcessed;
    }
    /**
     * Fetch the child nodes of the given node.  A creation event is
     * broadcast for each child node found.
     *
     * @param node The node whose children should be fetched
     */
    private void GetAndEnqueueChildNodes(IPTCrawlNode node) {
        try {
            // The active-crawler count is raised before the fetch and lowered in finally, so it
            // stays balanced when GetChildNodes throws.
            runtimeInfo.getNumActiveNodeCrawlers().increment();
            GetChildNodes(node);
        }
        catch (Throwable e) {
            // Every throwable, errors included, goes to the group's handler along with this
            // source, so nothing propagates out of doCrawl.
            errorHandler.onError(e, this);
        }
        finally {
            runtimeInfo.getNumActiveNodeCrawlers().decrement();
        }
    }

    public CrawlNodeEventBroadcaster getNodeEventBroadcaster() {
        return nodeEventBroadcaster;
    }

    public void setNodeEventBroadcaster(CrawlNodeEventBroadcaster nodeEventBroadcaster) {
        this.nodeEventBroadcaster = nodeEventBroadcaster;
    }


    public PTCrawlNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(PTCrawlNode parentNode) {
        this.parentNode = parentNode;
    }

}
