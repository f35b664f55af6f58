/*
 * Groups the crawl's shared counters as public SynchronizedInt fields. Each counter is created at
 * zero, so any thread can read or update it. Counters are reachable directly as fields or through
 * getters, and the setters replace the counter object itself. A thread holding the previous
 * reference keeps changing the old object. toString renders a multi-line summary of most of the
 * counters.
 */
package com.lansadex.automationserver.agents.crawling;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedInt;

/**
 * Holder object for a lot of pieces of information in regard to the crawler.
 * This object is volatile, i.e. its content may change at any time depending
 * on the internal operations of the crawler.
 */
public class CrawlRuntimeInfo {

    /**
     * The number of currently active node fetchers
     */
    public SynchronizedInt numActiveNodeCrawlers = new SynchronizedInt(0);
    public SynchronizedInt numActiveProcessors = new SynchronizedInt(0);
    public SynchronizedInt numNodesCreated = new SynchronizedInt(0);
    /**
     * This counter is not included in the toString summary.
     */
    public SynchronizedInt numNodesFullyHandled = new SynchronizedInt(0);
    public SynchronizedInt numNodesBeingTraversed = new SynchronizedInt(0);
    /**
     * Unlike its neighbours, this is created in the constructor rather than at declaration. It
     * still starts at 0 before the object is returned.
     */
    public SynchronizedInt numNodesBeingProcessed;
    public SynchronizedInt numNodesBeingBatched = new SynchronizedInt(0);
    public SynchronizedInt  numUnhandledNodes;


    /**
     * Field initializers run after super() and before the constructor body, so all eight counters
     * are at 0 once the constructor finishes.
     */
    public CrawlRuntimeInfo() {
        super();
        numNodesBeingProcessed = new SynchronizedInt(0);
        numUnhandledNodes = new SynchronizedInt(0);
    }
    
    public String toString(){

        // Each counter is appended through its own toString, which reads it separately. The
        // summary is therefore not a single consistent snapshot while other threads are updating
        // the counters.
        StringBuffer sb = new StringBuffer();
        sb.append("\n Number of active node fetchers ").append(numActiveNodeCrawlers)
        .append("\n Active Processors ").append(numActiveProcessors)
        .append("\n Total Nodes Created ").append(numNodesCreated)
        .append("\n Number of nodes being pulled by node source ").append(numNodesBeingTraversed)
        .append("\n Number of nodes being batched by the main thread ").append(numNodesBeingBatched)
        .append("\n Number of nodes being processed by processor chains ").append(numNodesBeingProcessed)
        .append("\n Number of nodes not yet fully handled by this crawl ").append(numUnhandledNodes);

        return sb.toString();
    }

    public SynchronizedInt getNumActiveNodeCrawlers() {
        return numActiveNodeCrawlers;
    }

    /**
     * Swaps the whole counter object rather than setting its value. Code that has already cached
     * the old instance will not see the new one.
     */
    public void setNumActiveNodeCrawlers(SynchronizedInt activePullers) {
        this.numActiveNodeCrawlers = activePullers;
    }

    public SynchronizedInt getNumActiveProcessors() {
        return numActiveProcessors;
    }

    public void setNumActiveProcessors(SynchronizedInt activeProcessors) {
        this.numActiveProcessors = activeProcessors;
    }

    public SynchronizedInt getNumNodesBeingTraversed() {
        return numNodesBeingTraversed;
    }

    public void setNumNodesBeingTraversed(SynchronizedInt nodesBeingTraversed) {
        this.numNodesBeingTraversed = nodesBeingTraversed;
    }

    public SynchronizedInt getNumNodesCreated() {
        return numNodesCreated;
    }

    public void setNumNodesCreated(SynchronizedInt nodesCreated) {
        this.numNodesCreated = nodesCreated;
    }

    public SynchronizedInt getNumNodesFullyHandled() {
        return numNodesFullyHandled;
    }

    public void setNumNodesFullyHandled(SynchronizedInt numNodesProcessed) {
        this.numNodesFullyHandled = numNodesProcessed;
    }

    public SynchronizedInt getNumUnhandledNodes() {
        return numUnhandledNodes;
    }

    public void setNumUnhandledNodes(SynchronizedInt totalNodesNotDone) {
        this.numUnhandledNodes = totalNodesNotDone;
    }

    public SynchronizedInt getNumNodesBeingBatched() {
        return numNodesBeingBatched;
    }

    public void setNumNodesBeingBatched(SynchronizedInt nodeBatchCount) {
        this.numNodesBeingBatched = nodeBatchCount;
    }
    
    public SynchronizedInt getNumNodesBeingProcessed() {
        return numNodesBeingProcessed;
    }
    
    public void setNumNodesBeingProcessed(SynchronizedInt nodesBeingProcessed) {
        this.numNodesBeingProcessed = nodesBeingProcessed;
    }

}
