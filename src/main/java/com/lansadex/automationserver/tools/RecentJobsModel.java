/*
 * Shows the recently finished jobs that the automation server reports as a six-column table.
 * GetData reads the same reply layout as the active-jobs model, a count line followed by that many
 * job records, but keeps no history and writes no log. Cells are formatted on demand from the
 * stored records.
 */
package com.lansadex.automationserver.tools;

import com.lansadex.automationserver.server.PTJobRecord;
import com.lansadex.openfoundation.util.XPConvert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

class RecentJobsModel extends AbstractTableModelEx 
{
    public static final int COLID_JOBID = 0;
    public static final int COLID_NAME = 1;
    public static final int COLID_STATE = 2;
    public static final int COLID_START_TIME = 3;
    public static final int COLID_END_TIME = 4;
    public static final int COLID_EXEC_TIME = 5;
    
    /**
     * Positions match the COLID constants used by getValueAtFromRecord.
     */
    final String[] columnNames = { "JobID", "Name", "State", "Start Time", "End Time", "Exec Time"};
    PTJobRecord[] data = null;
    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd HH:mm:ss");

    public RecentJobsModel (String host, int port)
    {
        super(host, port);
    }
    
    /**
     * Returns false and keeps the old rows when a record cannot be read. A missing, empty or
     * non-numeric count line, or a null reply, gives an empty table and true.
     */
    public boolean GetData ()
    {
        String rawData = m_Client.QueryAutomationServer ("recent-jobs");
        
        int numRows = 0;        
        BufferedReader is = null;
        try
        {
            if (rawData != null)
            {
                is = new BufferedReader (new StringReader (rawData));            
                                
                String token = is.readLine();
                if ((token != null)&&(token.length() > 0))
                {
                    numRows = Integer.parseInt(token);
                }
            }
        }
        catch(IOException ex)
        {
            // row count stays 0
        }
        catch(java.lang.NumberFormatException ex)
        {
            // row count stays 0
        }
        
        PTJobRecord[] newData = new PTJobRecord[numRows];
        
        try
        {
            if (numRows > 0)
            {
                // The reader is null only when numRows is 0, so this loop never reaches it then.
                for (int i=0; i<numRows; i++)
                {
                    newData[i] = PTJobRecord.ReadJobRecord(is);
                }
            }
            data = newData;
            return true;
        }
        catch(Exception ex)
        {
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
        
        PTJobRecord jobRecord = data[row];
        return getValueAtFromRecord(jobRecord, col);
    }

    public String getValueAtFromRecord(PTJobRecord jobRecord, int col)
    {
        Date date = null;
        
        if (col == COLID_JOBID)
            return XPConvert.ToString(jobRecord.jobID);
    
        if (col == COLID_NAME)
            return jobRecord.name;
        
        if (col == COLID_STATE)
            return PTJobRecord.getStateString(jobRecord.jobStatus);
        
        // Start and end times have no N/A case, so a zero value is also formatted as a date.
        if (col == COLID_START_TIME)
        {
            date = new Date(jobRecord.startTime);
            return formatter.format(date);
        }
        
        if (col == COLID_END_TIME)
        {
            date = new Date(jobRecord.endTime);
            return formatter.format(date);
        }
        
        if (col == COLID_EXEC_TIME)
        {
            // Milliseconds are truncated to whole seconds and shown as hours:minutes.seconds
            // without zero padding. 3,725,000 ms gives 3725 s, which is 1 hour, 2 minutes and 5
            // seconds, shown as 1:2.5.
            long t = (jobRecord.endTime - jobRecord.startTime)/1000;
            long secs = t%60;
            long mins = (t/60)%60;
            long hours = t/3600;
            return new StringBuffer().append(hours).append(":").append(mins).append(".").append(secs).toString();
        }

        return "";
    }
    
  
    
}
