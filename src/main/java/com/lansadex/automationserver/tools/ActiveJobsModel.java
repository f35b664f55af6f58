/*
 * Keeps the active jobs that the automation server reports and shows them as an eleven-column
 * table, one row per job. GetData sends the active-jobs query through the inherited client. It
 * parses a row count followed by that many job records, swaps in the new array and then passes the
 * rows to the change logger. The logger compares each job's formatted progress percent and message
 * with the text it last wrote for that job ID. It appends a tab-separated line to
 * ActiveJobsLog.txt in the working directory only when one of them differs. After every pass the
 * log file is closed and reopened, so written lines reach the disk between polls.
 */
package com.lansadex.automationserver.tools;

import com.lansadex.automationserver.server.PTJobRecord;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPHashtable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class ActiveJobsModel extends AbstractTableModelEx 
{
    public static final int COLID_JOBID = 0;
    public static final int COLID_NAME = 1;
    public static final int COLID_STATE = 2;
    public static final int COLID_CURRENT_OPERATION = 3;
    public static final int COLID_OP_CLASSID = 4;
    public static final int COLID_OP_OBJECTID = 5;
    public static final int COLID_START_TIME = 6;
    public static final int COLID_LAST_PING = 7;
    public static final int COLID_BYTES_USED = 8;
    public static final int COLID_PROGRESS_PERCENT = 9;
    public static final int COLID_PROGRESS_MESSAGE = 10;
   
    /**
     * Index i holds the heading for column ID i. getValueAtFromRecord, the log rows and the log
     * header all use the COLID constants as positions in this array, so the constants and this
     * array must change together.
     */
    final String[] columnNames = { "JobID", "Name", "State", "Current Operation", "Op Class ID", "Op Object ID", "Start Time", "Last Ping", "Bytes Used", "Progress%", "Message"};
    /**
     * Replaced as a whole by GetData and never edited in place. It is null until the first
     * successful poll, and getRowCount reads that as zero rows.
     */
    PTJobRecord[] data = null;
    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd HH:mm:ss");
    
    /**
     * Maps a job ID, boxed as Integer, to the ProgressObject holding the progress percent and
     * message text last written to the log for that job.
     */
    protected XPHashtable m_xpActiveJobsPrevious = null;
    /**
     * Null while logging is off or when the file could not be opened; LogActiveJobRecord checks
     * this and writes nothing then.
     */
    BufferedWriter m_fileActiveLogsLog = null;
    
    public ActiveJobsModel (String host, int port)
    {
        super(host, port);        
        Init();
    }
    
    /**
     * Uses the base class's no-argument Client, then starts logging the same way as the other
     * constructor.
     */
    public ActiveJobsModel ()
    {
        Init();
    }
    
    /**
     * Must run before the first GetData, because LogChangedActiveJobsRecords reads the map without
     * a null check; both constructors call it.
     */
    public void Init()
    {
        m_xpActiveJobsPrevious = new XPHashtable();
        TurnOnLogging();
    }
    
    /**
     * Returns false, leaving the previous rows and log untouched, when any record fails to read.
     * An unreadable or missing count line instead yields zero rows and true, and a null reply also
     * empties the table. For a reply whose first line is 2, exactly two records are read from the
     * lines after it.
     */
    public boolean GetData ()
    {
        String rawData = m_Client.QueryAutomationServer ("active-jobs");
        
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
        catch(java.io.IOException ex)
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
            // The reader is null only when the reply was null, and numRows is then 0, so the loop
            // never uses it.
            if (numRows > 0)
            {
                for (int i=0; i<numRows; i++)
                {
                    newData[i] = PTJobRecord.ReadJobRecord(is);
                }
            }
            data = newData;
            // Logging runs only after data holds the new rows, because it walks the data field
            // rather than newData.
            LogChangedActiveJobsRecords();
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
        
        // Rows past the end of the current array read as empty cells rather than throwing.
        if (row >= data.length)
            return "";
        
        PTJobRecord jobRecord = data[row];
        
        return getValueAtFromRecord (jobRecord, col);
    }

    /**
     * Turns one field of a record into the text shown in the table and written to the log; column
     * IDs outside 0 to 10 give an empty string.
     */
    public String getValueAtFromRecord (PTJobRecord jobRecord, int col)
    {
        Date date = null;
        if (col == COLID_JOBID)
            return XPConvert.ToString(jobRecord.jobID);
    
        if (col == COLID_NAME)
            return jobRecord.name;
        
        if (col == COLID_STATE)
            return PTJobRecord.getStateString(jobRecord.jobStatus);
        
        if (col == COLID_CURRENT_OPERATION)
        {
            int i = jobRecord.numberOfJobOperations;
            // A count of 0 or -1 is shown as N/A; otherwise a job on operation 3 of 5 shows "3 of
            // 5".
            if ((i == 0)||(i == -1))
                return "N/A";
            else
                return new StringBuffer().append (jobRecord.currentOperationNumber).append(" of ").append(i).toString();
        }
        
        if (col == COLID_OP_CLASSID)
        {
            int i = jobRecord.currentOperationClassID;
            if ((i == 0)||(i == -1))
                return "N/A";
            else
                return String.valueOf(i);
        }
        
        if (col == COLID_OP_OBJECTID)
        {
            int i = jobRecord.currentOperationObjectID;
            if ((i == 0)||(i == -1))
                return "N/A";
            else
                return String.valueOf(i);
        }
        
        if (col == COLID_START_TIME)
        {
            date = new Date(jobRecord.startTime);
            return formatter.format(date);
        }
        
        if (col == COLID_LAST_PING)
        {
            // A zero ping time shows N/A, while a zero start time above is still formatted as a
            // date.
            if (jobRecord.lastPing == 0)
                return "N/A";
            else
            {
                date = new Date(jobRecord.lastPing);
                return formatter.format(date);
            }
        }
        
        if (col == COLID_BYTES_USED)
        {
            long lRunTimeBytesUsed = jobRecord.runtimeBytesUsed;
            if ((-1 == lRunTimeBytesUsed))
                return "N/A";

            return XPConvert.ToString (jobRecord.runtimeBytesUsed);
        }

        if (col == COLID_PROGRESS_PERCENT)
        {
            double progress = jobRecord.currentOperationProgress;            
            // Negative progress shows N/A. Otherwise at most two decimals are kept in the default
            // locale's number format, so 42.567 becomes 42.57%.
            if (progress < 0)
            {
                return "N/A";
            }
            else
            {
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(2);
                return new StringBuffer().append(nf.format(progress)).append("%").toString();
            }
        }
        
        if (col == COLID_PROGRESS_MESSAGE)
        {
            return jobRecord.currentOperationProgressMessage;
        }
        
        return "";
    }
    
    
    /**
     * Snapshot of the two strings last logged for a job, so the next poll compares displayed text
     * rather than raw numbers.
     */
    private class ProgressObject
    {
        public String m_strProgressPercent = "";
        public String m_strProgressMessage = "";
        
        public ProgressObject (String _strPercent, String _strMessage)
        {
            m_strProgressPercent = _strPercent;
            m_strProgressMessage = _strMessage;
        }
    }
    
    /**
     * A job ID not yet in the map always counts as changed, so each job gets at least one log line
     * when first seen. Because the formatted strings are compared, a progress change smaller than
     * the two shown decimals writes no line. Entries are only added or replaced here, never
     * removed.
     */
    public void LogChangedActiveJobsRecords()
    {
        int nNumActiveJobs = data.length;
        
        for (int i=0; i<nNumActiveJobs; i++)
        {
            PTJobRecord recordNew = data[i];
                                  
            String newProgressValue =  getValueAtFromRecord(recordNew, COLID_PROGRESS_PERCENT);
            String newProgressMessageValue =  getValueAtFromRecord(recordNew, COLID_PROGRESS_MESSAGE);
            
            int nJobID = recordNew.jobID;
            boolean bChanged = false;
            if (m_xpActiveJobsPrevious.ContainsKey(new Integer(nJobID)))
            {                 
                ProgressObject pObjectOld = (ProgressObject)m_xpActiveJobsPrevious.GetElement(new Integer(nJobID));
                
                String oldProgressValue = pObjectOld.m_strProgressPercent;
                String oldProgressMessageValue = pObjectOld.m_strProgressMessage;
                
                if ((!oldProgressValue.equals(newProgressValue))||(!oldProgressMessageValue.equals(newProgressMessageValue)))
                    bChanged = true;
            }
            else
            {
                bChanged = true;
            }
            
            if (bChanged)
            {     
                LogActiveJobRecord (recordNew);
                
                ProgressObject pObjectNew = new ProgressObject (newProgressValue, newProgressMessageValue);
                
                m_xpActiveJobsPrevious.PutElement(new Integer(nJobID), pObjectNew);
            }
        }
        
        // Closing flushes the buffered writer, and this runs once per pass even when no line was
        // logged.
        BounceLogging();
    }
        
    /**
     * Each column is converted separately, and an exception for one column leaves that cell empty
     * instead of dropping the row. The row starts with the current date tag and a tab, matching
     * the Time column of the header. Embedded newlines are split into separate file lines.
     */
    public void LogActiveJobRecord(PTJobRecord record)
    {
        if (null == m_fileActiveLogsLog)
            return;
        
        String strRow = "";
        int nNumColumns = columnNames.length;
        for (int j=0; j<nNumColumns; j++)
        {
            String strRowItem = "";
            try
            {
                strRowItem = XPConvert.ToString (getValueAtFromRecord (record, j));
            }
            catch (Exception ex)
            {
            }
            
            strRow = new StringBuffer().append(strRow).append(strRowItem).toString();
            
            // A tab goes between cells only, so a row of 11 values has 10 separators.
            if (j != (nNumColumns - 1))
            {
                strRow = new StringBuffer().append(strRow).append("\t").toString();
            }            
        }
        
        AutoServerSpyUtils.WriteLine(m_fileActiveLogsLog, new StringBuffer().append(AutoServerSpyUtils.GetCurrentDateTag()).append("\t").append (strRow).toString(), true); 
    }
    
    public void BounceLogging()
    {
        TurnOffLogging();
        TurnOnLogging();
    }
    
    /**
     * Does nothing when a writer is already open. The file is opened for appending, and the header
     * is written only when the file did not exist just before, so restarts add rows under the
     * existing header. On failure the stack trace is printed and logging stays off until the next
     * call.
     */
    public void TurnOnLogging()
    {        
        if (null != m_fileActiveLogsLog)
            return;
                
        try
        {
            String strDirPath = new StringBuffer().append(System.getProperty("user.dir")).append(AutoServerSpyUtils.GetPathSeparator()).append("ActiveJobsLog.txt").toString();
            File f = new File(strDirPath);
            // Checked before opening, because opening in append mode creates the file.
            boolean bNewFile = !f.exists();
            
            m_fileActiveLogsLog = new BufferedWriter(new FileWriter(strDirPath, true));            
           
            if (bNewFile)
                WriteHeadertoLogFile();
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }        
    }
    
    public void TurnOffLogging()
    {        
        if (null == m_fileActiveLogsLog)
            return;
        
        try
        {           
            m_fileActiveLogsLog.close();
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
        // Cleared even when close fails, so TurnOnLogging opens the file again.
        m_fileActiveLogsLog = null;
    }
    
    /**
     * Writes Time and then the column headings, tab separated and without newline splitting; the
     * writer must already be open.
     */
    public void WriteHeadertoLogFile()
    {
        String strHeader = "Time\t";
        int nNumColumns = columnNames.length;
        
        for (int j=0; j<nNumColumns; j++)
        {
            String strColumnHeader = columnNames[j];                    
            strHeader = new StringBuffer().append(strHeader).append(strColumnHeader).toString();
            
            if (j != (nNumColumns - 1))
            {
                strHeader = new StringBuffer().append(strHeader).append("\t").toString();
            }    
        }        
        
        AutoServerSpyUtils.WriteLine(m_fileActiveLogsLog, strHeader);
    }
    
    
}
