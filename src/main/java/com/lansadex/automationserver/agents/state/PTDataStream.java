/*
 * Base for the state streams: it hands IPTStreamable objects to their own StreamState with this
 * stream, and prints the optional m_sbdebug trace to standard error in lines of at most 80
 * characters.
 */
package com.lansadex.automationserver.agents.state;

public abstract class PTDataStream implements IPTDataStream {
    public IPTStreamable stream(IPTStreamable x) throws Exception {
        if (x==null)
            throw new RuntimeException("Attempt to stream null IPTStreamable");
        x.StreamState(this);
        return x;
    }
    public void trace(String header) {
        System.err.println(header);
        String s = m_sbdebug.toString();
        for(int b = 0, e = 0, l = s.length() ; b < l ; b += 80) {
            e = b+80;
            if (e > l)
                e = l;
            System.err.println(s.substring(b,e));
        }
    }
    StringBuffer m_sbdebug = null;
}
