package com.lansadex.automationserver.agents.crawling.config;

import com.lansadex.automationserver.agents.crawling.CrawlConfig;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.config.IOKComponent;
import com.lansadex.openkernel.config.IOKSetting;
import com.lansadex.openkernel.exceptions.OKConfigItemNotFoundException;
import com.lansadex.openkernel.log.IOKLogger;

/**
 * Provides a simple, high-level interface to the Config framework.
 */
public class ConfigHelper {
  /** The configComponent. */
  private IOKComponent configComponent;
  /** The Logger. */
  private IOKLogger logger;
  /** The namespace to be looked up.*/
  private String namespace = "";

  /**
   * Constructor that takes the namespace of the key passed in for lookup.
   * @param namespace the namespace to be looked up
   */
  public ConfigHelper(String namespace) {
    // The namespace must not be null, since both getters call its length(). The default
    // constructor leaves it as "", so keys are looked up unprefixed.
    this.namespace = namespace;
    logger = 
      PTAutomationServer.getLogService().GetLogger( 
          ASLogComponents.Agent, CrawlConfig.class);
    configComponent = PTAutomationServer.getComponent();
  }
  
  /**
   * Default Constructor.
   */
  public ConfigHelper() {
      logger = 
        PTAutomationServer.getLogService().GetLogger( 
            ASLogComponents.Agent, CrawlConfig.class);
      configComponent = PTAutomationServer.getComponent();
  }  

  /**
   * Get the string setting from configuration.
   *
   * @param key The key name of the setting to get.
   * @param defaultValue The default value of the setting to return if key
   * is not found.
   *
   * @return The requested setting from configuration if found, 
   *  otherwise defaultValue.
   */
  public String getStringValue(String key, String defaultValue) {
    
    // Only a namespace longer than one character is prefixed. For example, namespace "crawl" and
    // key "timeout" look up "crawl.timeout".
    if(namespace.length() > 1) {
      key = namespace + '.' + key;
    }
    
    IOKSetting setting = null;

    // Only a missing key falls back to the default. Anything else thrown by the lookup propagates
    // to the caller.
    try {
      setting = configComponent.getSetting(key);
    } catch (OKConfigItemNotFoundException cinfe) {
      // The logged key is the prefixed one, which is the name actually looked up.
      logger.Warn("Found null for key - \"{0}\". Using the provided default value - \"{1}\"", 
          key, defaultValue);
      return defaultValue;
    }
    
    return setting.getStringValue();
  }
  
  /**
   * Get the integer setting from configuration.
   *
   * @param key The key name of the setting to get.
   * @param defaultValue The default value of the setting to return if key
   * is not found.
   *
   * @return The requested setting from configuration if found, 
   *  otherwise defaultValue.
   */
  public int getIntValue(String key, int defaultValue) {
    
    if(namespace.length() > 1) {
      key = namespace + '.' + key;
    }
    
    IOKSetting setting = null;
    
    try {
      setting = configComponent.getSetting(key);
    } 
    catch (OKConfigItemNotFoundException cinfe) {
      // Unlike getStringValue, this warning carries the exception but not the key.
      logger.Warn(cinfe, "Using the provided default value - \"{0}\"", new Integer(defaultValue));
      return defaultValue; 
    }
    // Any exception from reading the value as an int propagates; the default is used only for a
    // missing key.
    return setting.getIntValue();
  }
  
}
