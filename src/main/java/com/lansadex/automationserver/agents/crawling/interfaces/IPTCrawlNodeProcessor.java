package com.lansadex.automationserver.agents.crawling.interfaces;

/**
 * This interface defines a single processing operation of a crawler.<br>
 * Instances of this class are added to each crawler operation and should be thread safe (create all needed instances in the process() method).
 * Crawler comes with several built in processors includes:<br>
 * <ul>
 * <li>PTCardACLRefresher - refreshes document's ACL</li>
 * <li>PTCardFiller - add document's content</li>
 * <li> PTCardCreator - create a new card for the crawled document </li></ul>
 *
 */
public interface IPTCrawlNodeProcessor {

	/**
	 * @param nodes,  node list to be processed
	 */
	public void Process(IPTCrawlNode[] nodes);   
	
	/**
	 * @return the processor's name
	 */
	public String name();
	
}
