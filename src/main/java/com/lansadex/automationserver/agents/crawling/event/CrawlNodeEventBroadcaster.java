package com.lansadex.automationserver.agents.crawling.event;

import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeCreatedEvent;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeEvent;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeEventAdapter;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeProcessedEvent;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeTraversedEvent;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;

/**
 * Class reponsible for broadcasting crawl node events to interested listeners.
 * Exceptions thrown by a listener are logged and do not stop the broadcast
 * to the remaining listeners.
 */
public class CrawlNodeEventBroadcaster {
	
	/**
	 * Add and remove replace this array instead of changing it. It starts empty, so a broadcast
	 * with no listeners calls nothing.
	 */
	private ICrawlNodeEventAdapter[] nodeListeners = new ICrawlNodeEventAdapter[0];
	private IOKLogger logger;
	
	boolean modifying = false;
	
	/**
	 * Constructs a broadcaster with no listeners.
	 */
	public CrawlNodeEventBroadcaster() {
		logger = 
			PTAutomationServer.getLogService().GetLogger( 
					ASLogComponents.Agent, com.lansadex.automationserver.agents.crawling.event.CrawlNodeEventBroadcaster.class);
	}

	 	
	/**
	 * Adds a listener such that its interface methods are called back when
	 * an interesting event occurs.
	 * 
	 * @param listener - a <code>ICrawlNodeEventAdapter</code> instance to be added
	 */
  public void addNodeEventAdapter(ICrawlNodeEventAdapter listener) {
		synchronized (this) {
			try {
				modifying = true;
				if (listener != null) {
					// For example, with 2 listeners the new array has length 3 and the new
					// listener goes at index 2, keeping registration order. Adding the same
					// listener twice registers it twice, and it is then called twice per event.
					ICrawlNodeEventAdapter[] newArray = new ICrawlNodeEventAdapter[nodeListeners.length+1];
					System.arraycopy(nodeListeners,0,newArray,0,nodeListeners.length);
					newArray[nodeListeners.length] = listener;
					nodeListeners = newArray;
				} else {
					logger.Warn("addNodeEventListener(): listener is null. not added.");
				}
			} finally {
				modifying = false;
			}				
		}
	}
	
  /**
   * Remove listener from list of associated listeners.
   * 
   * @param listener - a <code>ICrawlNodeEventAdapter</code> instance to be removed
   */
  public void removeNodeEventAdapter(ICrawlNodeEventAdapter listener) {
    synchronized(this) {
      try {
        modifying = true;
        if(listener != null) {
          if (nodeListeners.length > 0) {
            // This array is allocated before the search and dropped if the listener is not found.
            ICrawlNodeEventAdapter[] newArray = new ICrawlNodeEventAdapter[nodeListeners.length-1];
            
            int indexToRemove = -1;
            // Matching uses equals() and stops at the first hit, so only one copy of a listener
            // registered twice is removed.
            for(int i=0;i< nodeListeners.length;i++) {
              if(nodeListeners[i].equals(listener)) {
                indexToRemove = i;
                break;
              }
            }
            
            if(indexToRemove != -1) {
              // For example, with length 4 and index 1: copy element 0, then copy the 2 elements
              // from index 2 into index 1.
              System.arraycopy(nodeListeners,0,newArray,0,indexToRemove);
              System.arraycopy(nodeListeners,indexToRemove+1,newArray,indexToRemove,nodeListeners.length - indexToRemove - 1);
              nodeListeners = newArray;
            }
            else {
              logger.Warn("removeNodeEventListener(): listener" + listener + " not in the list of listeners. Removing nothing.");
            }            
          } else {
            logger.Warn("removeNodeEventListener(): there are no listeners to remove.");
          }
        }
        else {
          logger.Warn("removeNodeEventListener(): listener is null. Removing nothing.");
        }
      }
      finally {
        modifying =false;
      }                     
    }
  }

	/**
	 * Passes the event to every registered listener in registration order.
	 * 
	 * @param event an ICrawlNodeCreatedEvent
	 */
  public void broadcast(ICrawlNodeCreatedEvent event) {	
		ICrawlNodeEventAdapter[] currentListeners = nodeListeners;
		for (int i=0;i<currentListeners.length;i++) {
			// Exception is caught per listener, so the remaining listeners still run. Errors are
			// not caught and end the broadcast.
			try {
				currentListeners[i].onNodeEvent(event);
			} catch (Exception e) {
				logger.Error(e, "Uncaught exception {0} occured in {1} when handling event {2} ",e.toString(),currentListeners[i].toString(),event.toString());
			}
		}
	}
		
	/**
	 * Passes the event to every registered listener in registration order.
	 * 
	 * @param event an ICrawlNodeTraversedEvent
	 */
  public void broadcast(ICrawlNodeTraversedEvent event) {
		ICrawlNodeEventAdapter[] currentListeners = nodeListeners;
		for (int i=0;i<currentListeners.length;i++) {			
			try {
				currentListeners[i].onNodeEvent(event);
			} catch (Exception e) {
				logger.Error(e, "Uncaught exception {0} occured in {1} when handling event {2} ",e.toString(),currentListeners[i].toString(),event.toString());
			}
		}
	}

	/**
	 * Passes the event to every registered listener in registration order.
	 * 
	 * @param event an ICrawlNodeProcessedEvent
	 */
  public void broadcast(ICrawlNodeProcessedEvent event) {
		ICrawlNodeEventAdapter[] currentListeners = nodeListeners;
		for (int i=0;i<currentListeners.length;i++) {			
			try {
				currentListeners[i].onNodeEvent(event);
			} catch (Exception e) {
				logger.Error(e, "Uncaught exception {0} occured in {1} when handling event {2} ",e.toString(),currentListeners[i].toString(),event.toString());
			}
		}
	}

	/**
	 * Passes the event to every registered listener in registration order.
	 * 
	 * @param event an ICrawlNodeEvent
	 */
  public void broadcast(ICrawlNodeEvent event) {
		// The argument's static type picks the overload. A created, traversed or processed event
		// passed as ICrawlNodeEvent reaches only onNodeEvent(ICrawlNodeEvent).
		ICrawlNodeEventAdapter[] currentListeners = nodeListeners;
		for (int i=0;i<currentListeners.length;i++) {			
			try {
				currentListeners[i].onNodeEvent(event);
			} catch (Exception e) {
				logger.Error(e, "Uncaught exception {0} occured in {1} when handling event {2} ",e.toString(),currentListeners[i].toString(),event.toString());
			}
		}
	}
}
