package com.lansadex.automationserver.agents.state;

/**
 * Streaming an instance closes the output stream.
 */
public class PTEndOfState {
    /*
     * Sentinel indicator of end of state
     */
};
