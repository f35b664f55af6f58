package com.lansadex.automationserver.agents.crawling.util;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.state.IPTDataStream;
import com.lansadex.automationserver.agents.state.IPTStreamable;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPCRC;
import com.lansadex.openkernel.log.IOKLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is a wrapper for a {@link HashMap} that will keep track of
 * all the nodes visited during a crawl. This class will generate a unique
 * 64-bit key for every crawl node associated with a BacklinkMap and then
 * use this key to store the node in the HashMap in order to track all the
 * nodes visited so far during the crawl.
 */

public class BacklinkMap implements IPTStreamable
{
	/**
	 * HashMap rounds the 10000 up to 16384 buckets; at load factor .5 the first resize happens
	 * once the map holds more than 8192 keys.
	 */
	private static int INITIAL_CAPACITY = 10000;
	private static float LOAD_FACTOR = .5f;
	
	private Map visitedNodes;
	private IOKLogger logger;
	
	// guards the check-then-put in addVisited()
	private Object visitedNodesModifyLock = new Object();
	
	// stores whether URIs have to be normalized during this crawl;
	// it is determined once, from the first node's bag format
	private boolean shouldNormalize = false;
	/**
	 * Once set, the bag format of later nodes is never read again, so every node of the crawl is
	 * keyed the same way.
	 */
	private boolean normalizeFlagIsSet = false;
	
	public BacklinkMap()
	{
		// the map gets wrapped in synchronize to prevent concurrency issues
		visitedNodes = Collections.synchronizedMap( new HashMap(INITIAL_CAPACITY, LOAD_FACTOR));
		logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, BacklinkMap.class);
	}
	
	public boolean contains(IPTCrawlNode node)
	{
	    // The key is the decimal text of m_crcA followed directly by m_crcB. It must be built
	    // exactly as in addVisited(), or lookups would miss stored nodes.
	    XPCRC.XPCRCValue val = GenerateKeyFromNode(node);
	    StringBuffer buff = new StringBuffer();
        buff.append("");
        buff.append(val.m_crcA);
        buff.append(val.m_crcB);
        String key = buff.toString();
        
	    // Only the key's presence is checked; the stored value equals the key.
	    if(visitedNodes.get(key) != null)
	        return true;
	    else
	        return false;
	}

	/**
	 * Computes the 64-bit CRC of the node's unique name, normalizing it first
	 * (lower case, no fragment, no trailing slashes) when required.
	 * 
	 * @param _node the node to compute the key for
	 * @return the 64-bit key of the node
	 */
	XPCRC.XPCRCValue GenerateKeyFromNode(IPTCrawlNode _node)
	{
		String uniqueString = _node.Bag().ReadAsString("PTC_UNIQUE");
		if(shouldNormalizeUrl(_node))
		{
		    uniqueString = uniqueString.toLowerCase();
		    int pos = uniqueString.indexOf('#');
		    if(-1 != pos)
		    {
		        uniqueString = uniqueString.substring(0, pos);
		    }
		    // After the loop, length is the index of the last character that is not '/' (-1 if
		    // there is none). The substring is only taken when there were trailing slashes.
		    int length = uniqueString.length();
		    while(--length >= 0 && '/' == uniqueString.charAt(length));
		    if(uniqueString.length() != length + 1)
		    {
		        uniqueString = uniqueString.substring(0, length + 1);
		    }
		}
		return XPCRC.GenerateCRC64(uniqueString);
	}
	
	private boolean shouldNormalizeUrl(IPTCrawlNode _node)
	{
	    // A null bag returns false without setting the flag, so the next node decides again.
	    // Otherwise the flag is set before the format is read, so even a failed read fixes the
	    // decision.
	    if(normalizeFlagIsSet)
	        return shouldNormalize;
	    
	    int pBagFormat = Integer.MIN_VALUE;
	    IXPPropertyBag bag = null;
	    
	    try
	    {
	        bag = _node.Bag();
	        if(null == bag)
	            return false;
	        normalizeFlagIsSet = true;
	        pBagFormat = bag.ReadAsInt("PTC_PBAGFORMAT");	            
	    }
	    catch(Exception e)
	    {
	        // the bag format may also be stored as a string
	        String format = bag.ReadAsString("PTC_PBAGFORMAT");
	        try
	        {
	            pBagFormat = Integer.parseInt(format);
	        }
	        catch(NumberFormatException nfe)
	        {
	            logger.Warn(nfe, "shouldNormalize(): could not get the \"bag format\" property");
	        }
	    }
	    finally
	    {
	        // Runs after both the int read and the string fallback. Only bag formats 3002 and 2002
	        // turn normalization on.
	        if(pBagFormat == 3002 || pBagFormat == 2002)
	            shouldNormalize = true;
	    }
	    return shouldNormalize;
	}
	
	/**
	 * @param _node the #IPTCrawlNode to add to the cache
	 * @return true if this node has not been cached yet
	 */
	public boolean addVisited(IPTCrawlNode _node)
	{
		XPCRC.XPCRCValue val = GenerateKeyFromNode(_node);
		
		StringBuffer buff = new StringBuffer();
		buff.append("");
		buff.append(val.m_crcA);
		buff.append(val.m_crcB);
    
        String key = buff.toString();      
        boolean result = true;
        
        // Without this lock, two threads adding the same node could both see it as absent and both
        // return true.
        synchronized(visitedNodesModifyLock)
        {
            if(visitedNodes.get(key) == null)
            {
                visitedNodes.put(key, key);
            }
            else
            {
                result = false;
            }
        }
        return result;
	}
	
	public boolean StreamState(IPTDataStream io) throws Exception
    {
		visitedNodes = io.stream(visitedNodes);
        return true;
    }

}
