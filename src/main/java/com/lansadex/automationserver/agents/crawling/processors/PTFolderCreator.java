/*
 * Creates a catalog folder for a container node that has neither existing objects nor a folder
 * yet, placing it under the node's parent folder ID and storing it on the node.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.server.IPTFolder;

/**
 * A node processor that creates a folder for the node
 * for which is is processing.
 */
public class PTFolderCreator extends PTCrawlNodeProcessor 
    implements IPTCrawlNodeProcessor 
{
    public PTFolderCreator(IPTCrawl crawl) {
        // call the superclass constructors
        super(crawl, "PTFolderCreator");
    }
                                                                                                                          
  protected boolean ShallProcess(IPTCrawlNode node, Object isNewCache) 
      throws  java.lang.Exception
  {
      // A node with existing objects or an already set folder is left alone, so this creates at
      // most one folder per node and none when ExistingObjects is set.
      return (node.Kind() == IPTCrawlNode.CONTAINER) &&
             (node.ExistingObjects() == null) &&
             (node.Folder() == null);
  }
                                                                                            
  protected IPTCrawlNode DoProcess(IPTCrawlNode node, Object isNewCache) 
      throws  java.lang.Exception
  {
      logger.Debug("PTFolderCreator.Process " + node.FullName());
      IPTFolder folder = m_session.GetCatalog().CreateFolder(node.ParentFolderID());
      // The folder is only attached here; its name is set by PTFolderFiller, whose check requires
      // a folder and no existing objects.
      node.SetFolder(folder);
      return node;
  }
}
