package com.lansadex.automationserver.util;

import com.lansadex.automationserver.agents.PTCommunityTemplateAgent;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.openkernel.cache.IOKCache;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.openlog.OpenLogService;
import com.lansadex.server.IPTDataSource;
import com.lansadex.server.IPTObjectManager;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.core.PTBase;
import com.lansadex.server.impl.core.PortalLogComponents;
import com.lansadex.server.marshalers.PTException;

/**
 * Per-job cache of data sources keyed by ID, created with a size of 500.
 */
public class PTDataSourceIncrementalCache extends PTBase {
	
	/**
	 * The logger is named after PTCommunityTemplateAgent, not this class.
	 */
	private static final IOKLogger logger = OpenLogService.GetLogger(PortalLogComponents.Directory,
                                                                     PTCommunityTemplateAgent.class);
    
	protected IOKCache m_DataSourceCache;
	private final static int DEFAULT_CACHE_SIZE = 500;
	
    private IPTObjectManager m_DataSourceOM = null;
    
    /*
     * Constructor function
     * 
     * @param    		ptSession			the PTSession object for this job
     * */
    public PTDataSourceIncrementalCache(IPTSession ptSession) {
        m_DataSourceOM = ptSession.GetDataSources();
        m_DataSourceCache = PTAutomationServer.getCachingService().CreateCache(DEFAULT_CACHE_SIZE, "IncrementalDataSourceCache");
    }
    
    public IPTDataSource FindOrCreateDataSource(int nDataSourceID) {
        Object objFound = m_DataSourceCache.Find(nDataSourceID);
        // A null from Find is treated as a miss, so an ID whose open failed is opened again on
        // every lookup.
        if (null != objFound) {
        	return (IPTDataSource) objFound;
        }
        
        return AddDataSourceToCache(nDataSourceID);
    }
    
    //Adds the datasource associated with the given id to the datasource cache.
    //@param     nDataSourceID       the id of the data source we'd like to add.
    //@return    ptDataSource        the datasource associated with the nDataSourceID, or null if it could not be opened
    
    private IPTDataSource AddDataSourceToCache(int nDataSourceID) {
    	IPTDataSource ptDataSource;
    	try {
    		ptDataSource = (IPTDataSource)m_DataSourceOM.Open(nDataSourceID, false);
    	} catch (PTException pte) {
    		// A failed open is logged, and the caller gets null.
    		logger.Warn(pte, "Unable to open data source " + nDataSourceID);
    		ptDataSource = null;
    	}
    	m_DataSourceCache.InsertNew(nDataSourceID, ptDataSource);
    	return ptDataSource;
    }
}
