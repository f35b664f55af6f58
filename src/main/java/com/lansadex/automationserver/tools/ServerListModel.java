/*
 * Shows the state of the automation server reached through the inherited client as a one-row,
 * eight-column table. GetData asks for the server state, reads one ServerRecord from the reply and
 * installs it. When anything fails it installs a placeholder record instead, so after the first
 * call the table always has exactly one row. The port column shows the port this model was built
 * with rather than the one in the reply.
 */
package com.lansadex.automationserver.tools;

import com.lansadex.automationserver.server.AutomationServerState;
import com.lansadex.openfoundation.util.XPConvert;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

class ServerListModel extends AbstractTableModelEx 
{
    public static final int COLID_SERVER_NAME = 0;
    public static final int COLID_HOST = 1;
    public static final int COLID_PORT = 2;
    public static final int COLID_STATE = 3;
    public static final int COLID_ACTIVE_JOBS = 4;
    public static final int COLID_START_TIME = 5;
    public static final int COLID_JOBS_PROCESSED = 6;
    public static final int COLID_BYTES_USED = 7;
    
    final String[] columnNames = { "Server Name", "Host", "Port", "State", "Active Jobs", "Start Time", "Jobs Processed", "Bytes Used"};
    ServerRecord[] data = null;
    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd HH:mm:ss");
    /**
     * Copied from the constructor argument, so it stays the same across polls.
     */
    int m_nPort;

    public ServerListModel (String host, int port)
    {
        super(host, port);
        m_nPort = port;
    }
    
    /**
     * A null reply fails in the StringReader constructor and takes the same path as a malformed
     * one.
     */
    public boolean GetData ()
    {
        String rawData = m_Client.QueryAutomationServer ("server-state");
                
        ServerRecord[] newData = new ServerRecord[1];
        try
        {
            BufferedReader is = new BufferedReader (new StringReader (rawData));
            newData[0] = ServerRecord.ReadServerRecord(is);
            data = newData;
            return true;
        }
        catch(Exception ex)
        {
            // Negative job counts and a zero start time make those cells show N/A, and the name
            // itself is N/A. The bytes column shows 0, since only -1 maps to N/A there. The method
            // still returns false.
            ServerRecord record = new ServerRecord();
            record.activeJobs = -1;
            record.processedJobs = -1;
            record.serverHost = "localhost";
            record.serverName = "N/A";
            record.serverPort = -1;
            record.serverState = AutomationServerState.UNDEF.getMessage();
            record.startTime = 0;
            record.runtimeBytesUsed = 0;
            
            newData[0] = record;
            data = newData;
            return false;
        }
    }
    
    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount()
    {
        if (data == null)
            return 0;
        
        return data.length;
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    public Object getValueAt(int row, int col)
    {
        if (data == null)
            return "";
        
        if (row >= data.length)
            return "";
        
        ServerRecord serverRecord = data[row];        
        return getValueAtFromRecord(serverRecord, col);
    }

    public String getValueAtFromRecord(ServerRecord serverRecord, int col)
    {
        Date date = null;
        
        if (col == COLID_SERVER_NAME)
            return serverRecord.serverName;
    
        if (col == COLID_HOST)
            return serverRecord.serverHost;
        
        if (col == COLID_PORT)
            return XPConvert.ToString(m_nPort);
        
        if (col == COLID_STATE)
            return serverRecord.serverState;
        
        if (col == COLID_ACTIVE_JOBS)
        {
            // Any negative count shows N/A, whereas the bytes column below treats only exactly -1
            // that way.
            if (serverRecord.activeJobs < 0)
                return new String("N/A");
            else
                return XPConvert.ToString(serverRecord.activeJobs);
        }
        
        if (col == COLID_START_TIME)
        {
            if (serverRecord.startTime == 0)
                return new String("N/A");
            else
            {
                date = new Date(serverRecord.startTime);
                return formatter.format(date);
            }
        }
        
        if (col == COLID_JOBS_PROCESSED)
        {
            if (serverRecord.processedJobs < 0)
                return new String("N/A");
            else
                return XPConvert.ToString(serverRecord.processedJobs);
        }
        
        if (col == COLID_BYTES_USED)
        {
            long lRunTimeBytesUsed = serverRecord.runtimeBytesUsed;
            if ((-1 == lRunTimeBytesUsed))
                return "N/A";

            return XPConvert.ToString (serverRecord.runtimeBytesUsed);
        }

        return "";
    }
}
