/*
 * Looks up an existing catalog folder for each container node by querying the parent folder's
 * subfolders for one matching the node's name. A match is stored on the node as ExistingObjects
 * holding a single ID, and no match stores null. The creator, filler and refresher processors test
 * this value to decide whether to make a new folder or refresh the found one. Lookup failures are
 * logged and written to the job log without being rethrown.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.openkernel.util.OpenCode;
import com.lansadex.server.IPTFolder;
import com.lansadex.server.IPTQueryResult;

/**
 * finds existing folders for any nodes that are directories and
 * records them on the node.
 */
public class PTFolderFinder extends PTCrawlNodeProcessor 
    implements IPTCrawlNodeProcessor 
{
    protected IOKLogger logger = PTAutomationServer.getLogService().GetLogger( ASLogComponents.Agent, PTFolderFinder.class );
    public PTFolderFinder(IPTCrawl crawl) {
        // call the superclass constructor
        super(crawl, "PTFolderFinder");
    }

    protected boolean ShallProcess(IPTCrawlNode node, Object isNewCache) 
        throws  java.lang.Exception
    {
        // Nodes under a newly created parent folder skip the lookup and keep whatever
        // ExistingObjects they already had.
        return (node.Kind() == IPTCrawlNode.CONTAINER) &&
               !node.ParentFolderIsNew();
    }
                                                                                            
    protected IPTCrawlNode DoProcess(IPTCrawlNode node, Object isNewCache) 
        throws  java.lang.Exception
    {
        logger.Debug("DoProcess() : " + node.FullName());
        //catch the exception,
        try{
            IPTCrawlNode.ExistingObjects info = FindFolderForContainer(node.ParentFolderID(),
                                                     node.Name());
            // Set even when info is null, which marks the node as having no existing folder;
            // counter 12 is bumped only on a match.
            node.SetExistingObjects(info);
            if (info != null) {
                logger.Debug("DoProcess() : found {0} existing folders for {1}", info.m_objectIDs.length, node.FullName());
                m_crawl.IncrementCounter(12);
            }
        }catch(Exception e){
            // If the lookup throws, SetExistingObjects is never reached, so the node keeps its
            // previous ExistingObjects.
            logger.Warn(e,"FindFolderForContainer failed for " + node.FullName());
            m_operation.WriteToJobLog(2, e+"FindFolderForContainer failed for " + node.FullName());
        }
        return node;
    }

    private IPTCrawlNode.ExistingObjects FindFolderForContainer(int parentFolderID, String name)
    {
        try {
            logger.Debug("FindFolderForContainer: folderId {0}, name {1}",parentFolderID,name);
            IPTCrawlNode.ExistingObjects info = null;
            int subfolderID = SubfolderByName(parentFolderID, name);
            // SubfolderByName returns 0 when nothing matches, so only a positive ID yields a
            // one-element ExistingObjects.
            if (subfolderID > 0) {
                info = new IPTCrawlNode.
                    ExistingObjects();
                info.m_objectIDs = new int[1];
                info.m_objectIDs[0] = subfolderID;
            }
            return info;
        } finally {
			logger.Debug("]FindFolderForContainer"); // NOI18N - tracing
        }
    }
    
    private int SubfolderByName(int folderID, String name)
    {
        int subfolderID = 0;
        IPTFolder folder = m_session.GetCatalog().OpenFolder(folderID, false);
        // The filter is column-wise with a single entry: rows 0 and 1 hold the values 16 and 1,
        // and row 2 holds the name to match.
        Object[][] filter = new Object[3][1];
        filter[0][0] = Integer.valueOf(16);
        filter[1][0] = Integer.valueOf(1);
        filter[2][0] = name;
        IPTQueryResult qr = folder.QuerySubfolders(1, 0,
            1, 0,
            -1,
            filter);
        // At most one match is expected; when there is one row, column 1 of row 0 is read as the
        // subfolder ID, and otherwise 0 is returned.
        OpenCode.Assert(qr.RowCount() <= 1, "Unexpected multiple subfolders with the same name");// NOI18N
        if (qr.RowCount() == 1) {
            subfolderID = qr.ItemAsInt(0, 1);
        }
        return subfolderID;
    }
}
