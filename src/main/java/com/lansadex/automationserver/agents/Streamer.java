/*
 * A thread that reads one process output stream line by line until it ends. Each line gets an
 * "stdout>" or "stderr>" prefix and is written to both the job log and the console. Read errors go
 * to the logger, and the readers are closed when the thread ends.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.openfoundation.util.XPSystem;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.impl.core.InternalSession;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Used to read the output stream and error stream from the external
 * operation and output to the job log
 */
class Streamer extends Thread {
    InputStream  m_is;
    private int m_msgLevel = 0;
    private String m_type = null;
    private InternalSession m_internalSession = null;
    private IOKLogger m_logger = null;
    
    public static final String STD_OUT = "out";
    public static final String STD_ERR = "err";

    /**
     * Any type other than "out", ignoring case and including null, is treated as stderr and logged
     * at level 2.
     */
    Streamer(InputStream is, String type, InternalSession _internalSession, IOKLogger _logger) {
        super(new StringBuffer().append("ExtOpStreamer-").append(type).toString());
        
        m_is = is;
    	if (STD_OUT.equalsIgnoreCase(type))
    	{
    		m_msgLevel = 0;
    		m_type = "stdout>";
    	}
    	else
    	{
    		m_msgLevel = 2;
    		m_type = "stderr>";
    	}
    	
    	m_internalSession = _internalSession;
    	m_logger = _logger;
    }
    
    public void run() {
	    InputStreamReader isr = null;
	    BufferedReader br = null;
	    
        
        try {
            // No charset is given, so the platform default is used to decode the bytes.
            isr = new InputStreamReader(m_is);
            br = new BufferedReader(isr);
            String line = null;
            String output = null;
            
            // readLine blocks until a full line arrives and returns null only at end of stream.
            while ((line = br.readLine()) != null)
            {
				output = new StringBuffer().append(m_type).append(line).toString();
                m_internalSession.JobLogMsg(m_msgLevel, output);
                XPSystem.Out.WriteLine(output);
            }
        } catch (Exception e) {
        	// After an error the loop is left, so any output not yet read is never logged.
        	e.printStackTrace();
	        m_logger.Error(e, "");
        } finally {
        	// Closing br also closes isr and m_is, so the second close only repeats it.
        	if (br != null)
	        	try {br.close();} catch (Exception e) {m_logger.Error(e, "");}
	        
        	if (isr != null)
		        try {isr.close();} catch (Exception e) {m_logger.Error(e, "");}
        }
    }

}
