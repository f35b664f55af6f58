package com.lansadex.automationserver.server;

import com.lansadex.automationserver.util.ASConsoleLogger;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openkernel.cache.IOKCachingService;
import com.lansadex.openkernel.config.IOKContext;
import com.lansadex.openkernel.db.IOKDatabaseService;
import com.lansadex.openkernel.factory.OKCacheFactory;
import com.lansadex.openkernel.factory.OKDBFactory;
import com.lansadex.openkernel.factory.OKLogFactory;
import com.lansadex.openkernel.impl.search.SearchService;
import com.lansadex.openkernel.log.IOKLogComponent;
import com.lansadex.openkernel.log.IOKLogService;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.openkernel.search.ISearchService;
import com.lansadex.server.PortalObjectsFactory;

/**
 * AutomationServerServices manages <b>singleton</b> instances of service objects needed by the AutomationServer. 
 * It simplifies maintenance of service objects used by classes throughout the AutomationServer.
 */
public class AutomationServerServices {

	private static volatile AutomationServerServices services;
	private static IOKLogger defaultLogger;
	private AutomationServerConfig config;
	private IOKLogService logService = null;
	private IOKDatabaseService dbService = null;
	private IOKCachingService cacheService = null;
	private ISearchService searchService = null;
    private static Object initializationLock = new Object();
    private static boolean servicesInitialized = false;
    
    static {
		// Runs at class load so getDefaultLogger() is usable before any instance exists, as the
		// config constructor needs.
		initDefaultLogger();
	}
    
    /**
     * Return or create the singleton instance of this services. 
     * @param configPath the config path to use if creating an instance
     * @return The instance of this class. 
     */
	public static AutomationServerServices getInstance(String configPath) {
		// The config is built only when no instance exists; otherwise configPath is ignored.
		if (services == null){
			AutomationServerConfig config = new AutomationServerConfig(configPath);
			services = getInstance(config);
		}
		return services;
	}
	
    /**
     * Return or create the singleton instance of this services. 
     * @param config the AutomationServerConfig to use if creating an instance
     * @return The instance of this class. 
     */
	public static AutomationServerServices getInstance(AutomationServerConfig config) {
		// The flag, not the field, decides creation under the lock. shutdown() clears the flag but
		// not services, so later calls return the existing instance; call init() to re-initialize
		// it.
		if (services == null){
			synchronized (initializationLock) {
				if (!servicesInitialized) {
					services = new AutomationServerServices(config);
					servicesInitialized = true;
				}
				
			}
		}
		return services;
	}
	
	/**
	 * init() runs here, so any service failure surfaces from getInstance as an XPException.
	 */
	private AutomationServerServices(AutomationServerConfig config) {
		this.config = config;
		this.init();
	}
	
	/**
	 * Shutdown the services managed by this class. 
	 */
	public void shutdown() {
		// Only the search service is stopped; log, database and cache services are left as they
		// are.
		SearchService.ShutDown();
		servicesInitialized = false;
	}
	/**
	 * Initialize or re-initialize the services managed by this class.
	 */
	public void init() {
		try {
	        IOKContext configContext = config.getConfigContext();
			logService = OKLogFactory.getInstance(configContext);
			dbService = OKDBFactory.getInstance(configContext);
			// Each init() restarts the pool with the configured minimum and maximum sizes.
			dbService.RestartConnectionPool(config.getConnectionPoolID(), config.getMinPooledDBConnections(), config.getMaxPooledDBConnections());
	        cacheService = OKCacheFactory.getInstance(configContext);

	        // Initialized from logService, so this must follow the log factory call.
	        ASLogComponents.Init(logService);

	        PortalObjectsFactory.Init(configContext);
			
			searchService = SearchService.GetInstance();
			
	        IOKLogger logger = logService.GetLogger(ASLogComponents.AutomationServer, PTAutomationServer.class);
	        logger.Info("Logging initialized.");
		} catch (Throwable te) {
			String errorMessage = "Error initializing logging: ";
			getDefaultLogger().Fatal(errorMessage);
			throw new XPException(errorMessage + te.getMessage(), te);
		}
	}

	/**
	 * @return Returns the CacheService used by this AutomationServer
	 */
	public IOKCachingService getCacheService() {
		return cacheService;
	}

	/**
	 * @return Returns the DatabaseService used by this AutomationServer
	 */
	public IOKDatabaseService getDbService() {
		return dbService;
	}

	/**
	 * @return Returns the LogService used by this AutomationServer
	 */
	public IOKLogService getLogService() {
		return logService;
	}
	
	/**
	 * @return Returns the SearchService used by this AutomationServer
	 */
	public ISearchService getSearchService() {
		return searchService;
	}
	
	private static void initDefaultLogger() {
		IOKLogService defaultLogService = OKLogFactory.getInstance(AutomationServerConfig.DEFAULT_LOG_CONTEXT_NAME, false);
		IOKLogComponent asLogComponent = defaultLogService.GetComponent("AutomationServer");
		defaultLogger = defaultLogService.GetLogger(asLogComponent, PTAutomationServer.class);
		defaultLogger.AddSynchronousReceiver(new ASConsoleLogger());
	}
	
	/**
	 * The logger used before the logging service is initialized.
	 * @return An IOKLogger with no other receivers than an ASConsoleLogger.
	 */
	public static IOKLogger getDefaultLogger() {
		return defaultLogger;
	}
}
