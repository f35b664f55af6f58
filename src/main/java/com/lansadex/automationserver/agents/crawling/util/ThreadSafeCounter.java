/*
 * Tracks a net count across threads; increments and decrements use separate locks so they never
 * contend, and get returns their difference.
 */
package com.lansadex.automationserver.agents.crawling.util;

public class ThreadSafeCounter {

    private int numIncremented;
    private int numDecremented;
    private final Object incrementLock = new Object();
    private final Object decrementLock = new Object();

    public void increment() {
        synchronized (incrementLock) {
            numIncremented ++;
        }
    }

    public void decrement() {
        synchronized (decrementLock) {
            numDecremented ++;
        }
    }

    public int get() {
        // Holding both locks, always in this order, reads a consistent pair; the other methods
        // take only one lock each, so no lock cycle can form.
        synchronized (incrementLock) {
            synchronized (decrementLock) {
                return numIncremented - numDecremented;
            }
        }
    }

    @Override
    public String toString() {
        return Integer.toString(this.get());
    }
}
