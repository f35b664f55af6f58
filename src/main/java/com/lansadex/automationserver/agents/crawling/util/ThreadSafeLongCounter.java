/*
 * Keeps a long net count for concurrent use. Additions and subtractions go into two totals under
 * separate locks, and get returns their difference while holding both.
 */
package com.lansadex.automationserver.agents.crawling.util;

public class ThreadSafeLongCounter {

    private long numIncremented;
    private long numDecremented;
    private final Object incrementLock = new Object();
    private final Object decrementLock = new Object();

    /**
     * The amount is added as given, so decrementBy(5) and then incrementBy(2) leaves get() at -3.
     */
    public void incrementBy(long increment) {
        synchronized (incrementLock) {
            numIncremented += increment;
        }
    }

    public void increment() {
        incrementBy(1);
    }

    public void decrementBy(long increment) {
        synchronized (decrementLock) {
            numDecremented += increment;
        }
    }

    public void decrement() {
        decrementBy(1);
    }

    public long get() {
        synchronized (incrementLock) {
            synchronized (decrementLock) {
                return numIncremented - numDecremented;
            }
        }
    }

    @Override
    public String toString() {
        return Long.toString(this.get());
    }
}
