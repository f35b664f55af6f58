package com.lansadex.automationserver.agents.crawling.util;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedFloat;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores information regarding the performance statistics for the
 * <code>ICrawlNodeProcessor</code>s components.
 */
public class CrawlNodeProcessorPerfInfo
{
        private Map processorTotals;
	//since the actions are performed in multiple threads we need thread safe counters
	private final Object mapEditLock = new Object();
	private int numInstanciatedCounters;

        public CrawlNodeProcessorPerfInfo()
        {
                processorTotals=new ConcurrentHashMap();
        }
        
    public void addToTotalTime(String name, long elapsedTime)
	{

		SynchronizedFloat currentTotal = getCounter(name);
		
		// An elapsed time of 0 is recorded as 1, so every call adds something to the total.
		float time = elapsedTime;
		
		//if for some reason we get a zero then just increment it by one
		if(time==0) time++;
		
		//add the time that it took to process the current node
		//to the previous total for that action
		currentTotal.add(time);
	}

	private SynchronizedFloat getCounter(String name)
	{
		// The first lookup skips the lock, which the concurrent map allows. The second, under the
		// lock, stops two threads from creating two counters for one name.
		SynchronizedFloat counter = (SynchronizedFloat)processorTotals.get(name);
	
		if(counter == null)
		{
			synchronized(mapEditLock)
			{
				counter = (SynchronizedFloat)processorTotals.get(name);
				if(counter == null)
				{
					counter = new SynchronizedFloat(0f);
					processorTotals.put(name, counter);
					numInstanciatedCounters++;
				}
			}
		}
		return counter;
	}
	
	/**
	 * Builds a report of the total time accumulated by each counter
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\n Total Counters Created = ").append(numInstanciatedCounters);
		// Counters are only added under mapEditLock, so holding it keeps the key set fixed while
		// iterating.
		synchronized(mapEditLock)
		{
			Set keys = processorTotals.keySet();
			Iterator keyIter = keys.iterator();
			while(keyIter.hasNext() )
			{
				Object currentKey = keyIter.next();
				SynchronizedFloat currentCounter = (SynchronizedFloat)processorTotals.get(currentKey);
				sb.append("\n ").append(currentKey).append(" took a total of  ").append(currentCounter.get()).append(" ms ");
			}
		}
		return sb.toString();
	}
}
