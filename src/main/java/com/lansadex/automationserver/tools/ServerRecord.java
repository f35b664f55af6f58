/*
 * Holds one server status snapshot and parses it from a reply with one value per line. The order
 * is state, start time, host, port, name, processed jobs, active jobs and bytes used. A null
 * reader gives null. A missing or non-numeric line for a numeric field throws
 * NumberFormatException, which is unchecked and not named in the throws clause. Missing text lines
 * just leave the field null.
 */
package com.lansadex.automationserver.tools;

import com.lansadex.automationserver.server.AutomationServerState;

import java.io.BufferedReader;
import java.io.IOException;

class ServerRecord
{
    public String serverName = "";
    public String serverHost = "";
    public int serverPort = -1;
    public String serverState = AutomationServerState.UNDEF.getMessage();
    public long startTime = 0;
    public long processedJobs = 0;
    public int activeJobs = 0;
    public long runtimeBytesUsed = 0;       
    
    public static ServerRecord ReadServerRecord (BufferedReader reader) throws IOException
    {
        if (reader == null)
            return null;
        
        ServerRecord record = new ServerRecord();
        String token = reader.readLine();
        record.serverState = token;
        
        token = reader.readLine();          
        record.startTime = Long.parseLong (token);
        
        record.serverHost = reader.readLine();                   
        record.serverPort = Integer.parseInt (reader.readLine());                           
        record.serverName = reader.readLine();
        
        token = reader.readLine();                   
        record.processedJobs = Long.parseLong (token);
        
        token = reader.readLine();                   
        record.activeJobs = Integer.parseInt (token);        
        
        token = reader.readLine();
        record.runtimeBytesUsed = Long.parseLong (token);
        return record;
    }    
}
