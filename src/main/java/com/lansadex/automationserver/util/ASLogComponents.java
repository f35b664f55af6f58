/*
 * Defines the log component names used by the automation server and keeps static handles to the
 * matching components. The handles stay null until Init fetches them from a log service, so Init
 * must run before any handle is used. A second Init call replaces every handle with whatever that
 * service returns.
 */
package com.lansadex.automationserver.util;

import com.lansadex.openkernel.log.IOKLogComponent;
import com.lansadex.openkernel.log.IOKLogService;

public class ASLogComponents {

    public static final String CRAWL_SUBMIT       = "Crawl.Submit";
    public static final String CRAWL_FETCH        = "Crawl.Fetch" ;
    public static final String CRAWL              = "Crawl";
    public static final String AUTOMATIONSERVERTEST  = "AutomationServerTest";
    public static final String AGENT              = "Agent";
    public static final String JOBSHELL           = "JobShell";
    public static final String AUTOMATIONSERVER   ="AutomationServer";

    /**
     * These handles are public and non-final, so any code can read them before Init or overwrite
     * them.
     */
    public static IOKLogComponent AutomationServer;
    public static IOKLogComponent JobShell;
    public static IOKLogComponent Agent;
    public static IOKLogComponent AutomationServerTest;
    public static IOKLogComponent CrawlMain;
    public static IOKLogComponent CrawlFetch;
    public static IOKLogComponent CrawlSubmit;


    
    /**
     * A null logservice throws NullPointerException on the first lookup, before any handle is
     * assigned.
     */
    public static void Init(IOKLogService logservice)
    {
        AutomationServer    = logservice.GetComponent(AUTOMATIONSERVER);
        JobShell            = logservice.GetComponent(JOBSHELL);
        Agent               = logservice.GetComponent(AGENT); 
        AutomationServerTest  = logservice.GetComponent(AUTOMATIONSERVERTEST); 
        CrawlMain             = logservice.GetComponent(CRAWL);
        CrawlFetch          = logservice.GetComponent(CRAWL_FETCH);
        CrawlSubmit         = logservice.GetComponent(CRAWL_SUBMIT);


    }
    

}
