/*
 * Archives and prunes the audit log for administrators. After checking that the session's user
 * belongs to group 1, it reads the archive directory and two retention periods from server config.
 * It then queries audit messages against the database-period cutoff and writes them line by line
 * into a new text file in that directory. Finally it asks the audit manager to discard old
 * messages using both cutoffs, and records a result state and job-log messages at each exit.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.io.XPDirectory;
import com.lansadex.openfoundation.io.XPFile;
import com.lansadex.openfoundation.io.XPFileWriter;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPDateFormat;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openfoundation.util.XPRandom;
import com.lansadex.openfoundation.util.XPStringUtility;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTAuditManager;
import com.lansadex.server.IPTQueryResult;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.users.PTUser;

public class PTAuditManagerAgent
    extends PTAbstractOperation
{
    private IPTAuditManager         m_AuditManager = null;
	private IOKLogger m_logger;

    public PTAuditManagerAgent( InternalSession is, IPTAuditManager pIAuditManager  )
    {
        super( "Audit Manager Agent", is );
        m_AuditManager = pIAuditManager;
		m_logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent,
			PTAuditManagerAgent.class);
    }

    public void PerformOperation()
    {
        InternalSession spOpInternalSession = this.GetInternalSession();

        // The check is hierarchical, so membership through nested groups also passes; any other
        // user gets an error result, and nothing is read or deleted.
        int lCurrentUserID = spOpInternalSession.GetSessionInfo().GetCurrentUserID();
        // 1 is the Administrators group
        if(!PTUser.IsUserInGroupHierarchical(spOpInternalSession, lCurrentUserID, 1))
        {
	        String strErrorMsg = "Operation is restricted to members of the Administrators group.";
	        SetResultState(-2147024891, strErrorMsg);
            return;
        }

        // Config parameter 17 holds the archive directory; a null or empty value stops the run
        // before any query or deletion.
        String bstrAuditFilesDir = XPConvert.ToString ( spOpInternalSession.GetServerConfigParameter (17) );
        //- make sure you don't zero length or invalid path !
        if ( null == bstrAuditFilesDir || XPStringUtility.EqualsIgnoreCase("", bstrAuditFilesDir) || 0 == bstrAuditFilesDir.length() )
        {
			m_logger.Info("PTAuditManagerAgent::PerformOperation, Invalid audit archive path. Please check your setting.");
	        String strErrorMsg = "Invalid audit archive path. Please check the server config setting.";
	        spOpInternalSession.JobLogMsg(
					2,
					strErrorMsg);
	        SetResultState(-2147467259, strErrorMsg);
            return;
        }

        int lNumDaysInDB = XPConvert.ToInteger ( spOpInternalSession.GetServerConfigParameter (18) );
        // Only a negative value falls back to seven days; zero is kept, which moves the cutoff to
        // the current moment.
        if ( 0 > lNumDaysInDB )
            lNumDaysInDB = 7;

        int lNumDaysInArchive = XPConvert.ToInteger ( spOpInternalSession.GetServerConfigParameter (19) );
        // Likewise, a negative archive period becomes 30 days, while zero is kept.
        if ( 0 > lNumDaysInArchive )
            lNumDaysInArchive = 30;

        XPDirectory pdir = new XPDirectory ( bstrAuditFilesDir );
        // The directory is created when missing so that the archive file can be written into it.
        if ( !pdir.Exists() )
            pdir.Create();
        XPDateTime dtNow = new XPDateTime() ;

        // Calculate the time to archive
        long lExpMilliSeconds = 86400000L * lNumDaysInDB;
        // With 7 days, 86,400,000 * 7 = 604,800,000 ms is taken off now; dt serves as the query
        // value and as the first discard cutoff.
        XPDateTime dt = new XPDateTime ( dtNow.GetTimeInMilliSeconds() - lExpMilliSeconds );
        lExpMilliSeconds = 86400000L * lNumDaysInArchive;
        // dtLog uses the same subtraction with the archive period; 30 days gives 2,592,000,000 ms,
        // and the long literal keeps that product from overflowing int.
        XPDateTime dtLog = new XPDateTime ( dtNow.GetTimeInMilliSeconds() - lExpMilliSeconds );

        // Query audit messages for expired time
        Object [][] vQueryFilter = new Object[3][1];
        vQueryFilter[0][0] = new Integer ( 262144 ); //- property
        vQueryFilter[1][0] = new Integer ( 5 ); //- comparison operator
        vQueryFilter[2][0] = dt;  //- query value

        IPTQueryResult spQR = m_AuditManager.QueryAuditMsgs (
                -1,
                -1,
                0, 
                -1,
                vQueryFilter,
                1);
        // When the query returns no rows, no file is created, but the discard below still runs.
        int lNumMessages = spQR.RowCount();

        if(lNumMessages > 0)
        {   //- there are msgs to archive, so do it!
            m_logger.Info ( "PTAuditManagerAgent::PerformOperation- archiving messages into file." );
            // One file is written per run, named from the short date and a random digit; a name
            // already taken that day is passed over, so an earlier archive is never overwritten.
            String strFileName = SetupLogFileDetails ( bstrAuditFilesDir, dtNow );
            XPFile pFile = new XPFile ( strFileName );
            XPFileWriter fsLogFile = pFile.CreateText();
            if ( null != fsLogFile )
            {
                String szSeparator = "  :  ";
                // Each row becomes one line of fields joined by "  :  ", closed by a trailing
                // separator and a newline character.
                for (int i=0; i<lNumMessages; i++)
                {
                    XPDateTime dtOfAudit = spQR.ItemAsXPDateTime (i, 262144);
                    fsLogFile.Write( dtOfAudit.ToString() ); //- get the readable date
                    fsLogFile.Write(szSeparator);

                    String bstrFld = spQR.ItemAsString (i,8388608);
                    fsLogFile.Write( bstrFld );
                    fsLogFile.Write(szSeparator);

                    bstrFld = spQR.ItemAsString (i,4194304);
                    fsLogFile.Write(bstrFld);
                    fsLogFile.Write(szSeparator);

                    bstrFld = spQR.ItemAsString (i,2097152);
                    int id = spQR.ItemAsInt(i,1048576); //- user id
                    // The field read just above is written with the numeric user ID appended; for
                    // example, an ID of 42 adds (uid=42).
                    fsLogFile.Write(bstrFld + "(uid=" + id + ")");
                    fsLogFile.Write(szSeparator);

                    bstrFld = spQR.ItemAsString (i,524288);
                    fsLogFile.Write(bstrFld);
                    fsLogFile.Write(szSeparator);

                    bstrFld = spQR.ItemAsString (i,65536);
                    fsLogFile.Write(bstrFld);
                    fsLogFile.Write(szSeparator);

                    //- get the type of msg
                    int msgtype = spQR.ItemAsInt(i,131072);

                    // A message type not listed here writes nothing, which leaves an empty field
                    // between two separators.
                    switch(msgtype)
                    {
                        case 1:
                            fsLogFile.Write("EDIT");
                            break;
                        case 4:
                            fsLogFile.Write("SECURITY");
                            break;
                        case 8:
                            fsLogFile.Write("LOGIN");
                            break;
                        case 2:
                            fsLogFile.Write("GLOBAL");
                            break;
                        case 16:
                            fsLogFile.Write("DELETE");
                            break;
                        case 32:
                            fsLogFile.Write("LOCKED ACCOUNT");
                            break;
                    }
                    fsLogFile.Write(szSeparator);
                    fsLogFile.Write(10);  //- newline
                }
                fsLogFile.Flush();
                fsLogFile.Close();
            }
            else
            {   //- nothing could be archived, so nothing is discarded either
                String strErrorMsg = "Could not create the audit archive file " + strFileName + ".";
                spOpInternalSession.JobLogMsg( 2, strErrorMsg);
                SetResultState(-2147467259, strErrorMsg);
                return;
            }
            spOpInternalSession.JobLogMsg( 2, "Done managing the audit log. Moved messages older than "+ lNumDaysInDB +" days to the file archive at " + strFileName);
            m_logger.Info("PTAuditManagerAgent::PerformOperation- Done managing the audit log. Moved messages older than "
                           + lNumDaysInDB + " days to the file archive at " + strFileName);
        }
        else
        {   //- we will still go ahead and delete the messages older than x days.
            spOpInternalSession.JobLogMsg( 2,  "There are currently no messages older than "+ lNumDaysInDB +" days.  Nothing to archive.");
            m_logger.Info("PTAuditManagerAgent::PerformOperation- There are currently no messages older than "
                           + lNumDaysInDB + " days.  Nothing to archive.");
        }
				
        // Runs on both branches, passing -1 and the two cutoffs: the database-period date first,
        // then the archive-period date.
        m_AuditManager.DiscardOldAuditMsgs( -1, dt, dtLog );
		
        String strFinalMsg = "Operation completed successfully.";
        spOpInternalSession.JobLogMsg( 2, strFinalMsg);
        SetResultState( 282609, strFinalMsg );
        return;
    }

    /**
     * Builds a file path that does not yet exist in the given directory: "audit ", the short-style
     * date with slashes turned into dashes so they are not read as directory separators, a space,
     * a number, and ".log".
     */
    private String SetupLogFileDetails( String szDirectory, XPDateTime dt )
    {
        XPDateFormat df = XPDateFormat.GetDateInstance( 3 );
        String strDate = df.Format( dt );
        String strDateTime = strDate.replace('/', '-');
        XPRandom rand = new XPRandom() ;
		int i = rand.NextInt();
		// A negative draw is flipped before the remainder by 10 is taken, and the result is the
		// starting number for the file suffix.
		if ( i < 0 ) i = -i;
		i = i%10;

        String strLogFilePath;
        // The next number is tried while the name is taken.
        while ( new XPFile( strLogFilePath = szDirectory + XPDirectory.GetPathSeparator() + "audit " +
                                strDateTime + " " + i +  ".log" ).Exists() )
            i++;
        return strLogFilePath;
    }
}
