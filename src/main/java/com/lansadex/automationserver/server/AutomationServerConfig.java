package com.lansadex.automationserver.server;

import com.lansadex.openkernel.config.IOKComponent;
import com.lansadex.openkernel.config.IOKContext;
import com.lansadex.openkernel.factory.OKConfigFactory;

import java.net.InetAddress;

/**
 * Contains configurable settings for the AutomationServer
 */
public class AutomationServerConfig {
	public static final String AUTOMATION_SERVER_CONTEXT_NAME = "automationserver";
	public static final String AUTOMATION_SERVER_COMPONENT_TYPE = "http://www.lansadex.com/config/component/types/automation";

	/**
	 * Every setting key is built on this prefix, so SERVER_NAME reads as
	 * "automation-server:server-name" in the configuration.
	 */
	public static final String AUTOMATIONSERVER_NAMESPACE = "automation-server:";

	public static final String SERVER_NAME = AUTOMATIONSERVER_NAMESPACE + "server-name";
	public static final String DEFAULT_SERVER_NAME = "DefaultAutomationServer";

	/**
	 * Setting key as written; changing this string changes which configuration entry supplies the
	 * port.
	 */
	public final static String PORT_NUMBER = AUTOMATIONSERVER_NAMESPACE + "communcation-port";
	public final static int DEFAULT_PORT_NUMBER = 7771;

	public static final String DEFAULT_LOG_CONTEXT_NAME = "AutomationServer";

	public static final String JOB_JVM_CONFIG = AUTOMATIONSERVER_NAMESPACE + "job-jvm-config";
	/**
	 * This default is a setting key, not a JVM argument string: it names the entry that holds the
	 * job runner arguments.
	 */
	public static final String DEFAULT_JOB_JVM_CONFIG = AUTOMATIONSERVER_NAMESPACE + "jvm-safe";
	public static final String DEFAULT_JOB_JVM_ARGS = "-Xms32m -Xmx512m";

	public static final String CONNECTION_POOL_ID = AUTOMATIONSERVER_NAMESPACE + "connection-pool-id";
	public static final String DEFAULT_CONNECTION_POOL_ID = "AutomationServer";

	public static final String MIN_DB_CONNECTIONS = AUTOMATIONSERVER_NAMESPACE + "min-connections";
	public static final int DEFAULT_MIN_DB_CONNECTIONS = 2;

	public static final String MAX_DB_CONNECTIONS = AUTOMATIONSERVER_NAMESPACE + "max-connections";
	public static final int DEFAULT_MAX_DB_CONNECTIONS = 7;

	public static final String MAX_CONCURRENT_JOBS = AUTOMATIONSERVER_NAMESPACE + "max-concurrent-jobs";
	public static final int DEFAULT_MAX_CONCURRENT_JOBS = 5;
	/**
	 * Bounds applied only in the constructor; setMaxConcurrentJobs stores its argument without
	 * this range.
	 */
	public static final int DEFAULT_MAX_CONCURRENT_JOBS_MAX = 100;
	public static final int DEFAULT_MAX_CONCURRENT_JOBS_MIN = 1;

	public static final String MAX_PULSE_TIMEOUT = AUTOMATIONSERVER_NAMESPACE + "max-pulse-timeout";
	public static final int DEFAULT_MAX_PULSE_TIMEOUT = 1800;

    private String configPath;
    private IOKContext configContext;
	private IOKComponent automationServerComponent;
    private String serverName;
	private int portNumber;
	private String connectionPoolID;
	private int minPooledDBConnections;
	private int maxPooledDBConnections;
	private int maxConcurrentJobs;
	private int maxPulseTimeout;
	private String jobJVMConfig;
	private String jobJVMArgs;

    /**
     * Create a new AutomationServerConfig, using settings from the given configuration
     * @param configPath The location of the configuration file to use (can be relative path)
     */
	public AutomationServerConfig(String configPath) {
    	// Uses the default logger because the services, and their logging, may not exist yet while
    	// the config is being built.
    	AutomationServerServices.getDefaultLogger().Debug("Creating a config object from path: \"{0}\"", configPath);

		try {
	        this.configPath = configPath;
	        // The context and component must be obtained before any setting is read, since every
	        // lookup below goes through the component.
	        this.configContext = OKConfigFactory.createInstance(configPath, AUTOMATION_SERVER_CONTEXT_NAME);
	        this.automationServerComponent = configContext.getComponentByType(AUTOMATION_SERVER_COMPONENT_TYPE);

	        // createDefaultServerName() is evaluated before the lookup, so the host name is
	        // resolved on every construction even when server-name is configured.
	        this.serverName = automationServerComponent.getSettingValue(SERVER_NAME, createDefaultServerName());
	        this.portNumber = automationServerComponent.getSettingValue(PORT_NUMBER, DEFAULT_PORT_NUMBER);
	        this.connectionPoolID = automationServerComponent.getSettingValue(CONNECTION_POOL_ID, DEFAULT_CONNECTION_POOL_ID);
	        // Pool sizes, port and pulse timeout are taken as read, with no range checks.
	        this.minPooledDBConnections = automationServerComponent.getSettingValue(MIN_DB_CONNECTIONS, DEFAULT_MIN_DB_CONNECTIONS);
	        this.maxPooledDBConnections = automationServerComponent.getSettingValue(MAX_DB_CONNECTIONS, DEFAULT_MAX_DB_CONNECTIONS);
	        this.maxPulseTimeout = automationServerComponent.getSettingValue(MAX_PULSE_TIMEOUT, DEFAULT_MAX_PULSE_TIMEOUT);

	        this.maxConcurrentJobs = automationServerComponent.getSettingValue(MAX_CONCURRENT_JOBS, DEFAULT_MAX_CONCURRENT_JOBS);
			// Clamps the configured value to 1..100, e.g. 0 becomes 1 and 250 becomes 100.
			if (maxConcurrentJobs > DEFAULT_MAX_CONCURRENT_JOBS_MAX) {
				maxConcurrentJobs = DEFAULT_MAX_CONCURRENT_JOBS_MAX;
			} else if (maxConcurrentJobs < DEFAULT_MAX_CONCURRENT_JOBS_MIN) {
				maxConcurrentJobs = DEFAULT_MAX_CONCURRENT_JOBS_MIN;
			}

	        // Determine which JVM config to use for job runners, and what settings to launch the job runner with
	        this.jobJVMConfig = automationServerComponent.getSettingValue(JOB_JVM_CONFIG, DEFAULT_JOB_JVM_CONFIG);
	        // Two-step lookup: the value of jobJVMConfig is itself used as a key. With defaults
	        // this reads "automation-server:jvm-safe" and falls back to "-Xms32m -Xmx512m". Must
	        // follow the line above.
	        this.jobJVMArgs = automationServerComponent.getSettingValue(jobJVMConfig, DEFAULT_JOB_JVM_ARGS);
		} catch (Exception e) {
			// Any failure while loading is logged with the path and rethrown unchecked, with the
			// original as cause, so no instance is returned.
			AutomationServerServices.getDefaultLogger().Error(e, "Error Reading configuration settings. Make sure " + configPath+ " is a valid path.");
			throw new RuntimeException(e);
		}
    }

    /**
     * @return Returns the argument to use when creating the config component for this server
     */
    public String getConfigPath() {
        return configPath;
    }

    /**
     * Set the path to use when finding config information for the server
     * @param configPath a valid configuration file
     */
    public void setConfigPath(String configPath) {
        // Only stores the path; the context and settings already loaded are not reread.
        this.configPath = configPath;
    }

    /**
     * @return Returns the server name used to identify this server.
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Set the server name this server should use.
     * @param defaultServerName A valid server name.
     */
    public void setServerName(String defaultServerName) {
        this.serverName = defaultServerName;
    }

	/*
	 * Returns the local host name if available, otherwise
	 * DefaultAutomationServer.
	 */
	private String createDefaultServerName() {
		// Stays DEFAULT_SERVER_NAME when the host lookup throws, or returns null or an empty name;
		// exceptions are swallowed.
		String defaultName = DEFAULT_SERVER_NAME;
	    try {
		    InetAddress addr = InetAddress.getLocalHost();
		    String hostName = addr.getHostName();
		    if (hostName != null && (hostName.length() > 0)) {
		    	defaultName = hostName;
		    }
		} catch (Exception e) {
		}
		return defaultName;
	}
	
	/**
	 * @return Returns the jobJVMArgs.
	 */
	public String getJobJVMArgs() {
		return jobJVMArgs;
	}
	
	/**
	 * @param jobJVMArgs The jobJVMArgs to set.
	 */
	public void setJobJVMArgs(String jobJVMArgs) {
		this.jobJVMArgs = jobJVMArgs;
	}
	
	/**
	 * @return Returns the jobJVMConfig.
	 */
	public String getJobJVMConfig() {
		return jobJVMConfig;
	}
	
	/**
	 * @param jobJVMConfig The jobJVMConfig to set.
	 */
	public void setJobJVMConfig(String jobJVMConfig) {
		this.jobJVMConfig = jobJVMConfig;
	}
	
	/**
	 * @return Returns the maxConcurrentJobs.
	 */
	public int getMaxConcurrentJobs() {
		return maxConcurrentJobs;
	}
	
	/**
	 * @param maxConcurrentJobs The maxConcurrentJobs to set.
	 */
	public void setMaxConcurrentJobs(int maxConcurrentJobs) {
		this.maxConcurrentJobs = maxConcurrentJobs;
	}
	
	/**
	 * @return Returns the maxPooledDBConnections.
	 */
	public int getMaxPooledDBConnections() {
		return maxPooledDBConnections;
	}
	
	/**
	 * @param maxPooledDBConnections The maxPooledDBConnections to set.
	 */
	public void setMaxPooledDBConnections(int maxPooledDBConnections) {
		this.maxPooledDBConnections = maxPooledDBConnections;
	}
	
	/**
	 * @return Returns the minPooledDBConnections.
	 */
	public int getMinPooledDBConnections() {
		return minPooledDBConnections;
	}
	
	/**
	 * @param minPooledDBConnections The minPooledDBConnections to set.
	 */
	public void setMinPooledDBConnections(int minPooledDBConnections) {
		this.minPooledDBConnections = minPooledDBConnections;
	}
	
	/**
	 * @return Returns the connectionPoolID.
	 */
	public String getConnectionPoolID() {
		return connectionPoolID;
	}
	
	/**
	 * @param strConnectionPoolID The connectionPoolID to set.
	 */
	public void setConnectionPoolID(String strConnectionPoolID) {
		connectionPoolID = strConnectionPoolID;
	}
	
	/**
	 * @return Returns the portNumber.
	 */
	public int getPortNumber() {
		return portNumber;
	}
	
	/**
	 * @return Returns the port of the named server instance: its own setting
	 *         "automation-server:communcation-port:&lt;server name&gt;", else the portNumber.
	 */
	public int getPortNumber(String serverName) {
		return automationServerComponent.getSettingValue(PORT_NUMBER + ":" + serverName, portNumber);
	}
	
	/**
	 * @param portNumber The portNumber to set.
	 */
	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}
	
	/**
	 * @return Returns the automationServerComponent.
	 */
	public IOKComponent getAutomationServerComponent() {
		return automationServerComponent;
	}
	
	/**
	 * @param automationServerComponent The automationServerComponent to set.
	 */
	public void setAutomationServerComponent(IOKComponent automationServerComponent) {
		this.automationServerComponent = automationServerComponent;
	}
	
	/**
	 * @return Returns the configContext.
	 */
	public IOKContext getConfigContext() {
		return configContext;
	}
	
	/**
	 * @param configContext The configContext to set.
	 */
	public void setConfigContext(IOKContext configContext) {
		this.configContext = configContext;
	}

	/**
	 * @return Returns the maxPulseTimeout.
	 */
	public int getMaxPulseTimeout() {
		return maxPulseTimeout;
	}

	/**
	 * @param maxPulseTimeout The maxPulseTimeout to set.
	 */
	public void setMaxPulseTimeout(int maxPulseTimeout) {
		this.maxPulseTimeout = maxPulseTimeout;
	}
}
