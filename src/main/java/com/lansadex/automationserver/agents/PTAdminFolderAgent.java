/*
 * Runs one queued job on an admin folder. It reads the folder's job type and, through the folder's
 * admin catalog, either deletes the folder with its contents or propagates security in one of two
 * modes. The outcome is stored as the operation's result state: the success code unless a catalog
 * call throws.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTAdminCatalog;
import com.lansadex.server.IPTAdminFolder;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.impl.core.InternalSession;

public class PTAdminFolderAgent
    extends PTAbstractOperation
{
    private IPTAdminFolder         m_AdminFolder = null;
	private IOKLogger m_logger;

    public PTAdminFolderAgent( InternalSession is, IPTAdminFolder pIAdminFolder )
    {
        super( "Admin Folder Agent", is );
        m_AdminFolder = pIAdminFolder;
		m_logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent,
			PTAdminFolderAgent.class);
    }

    public void PerformOperation()
    {
        IPTAdminCatalog pIAdmCatalog = m_AdminFolder.GetAdminCatalog();
        // The admin folder is also used as a server context, and the folder's object ID is read
        // through that view.
        IPTServerContext pSC = m_AdminFolder;

        int lFolderID = pSC.GetObjectID();
        int lJobType;

        try 
        {
            // Reading the job type sits inside the try, so a failure there is reported the same
            // way as a failed job.
            lJobType = m_AdminFolder.GetJobType(); 

            switch (lJobType)
            {
                case 2: // delete folder
                    m_logger.Info("PTAdminFolderAgent::PerformOperation- About to delete folder id = "+lFolderID+" and all its subfolders and objects.");
                    pIAdmCatalog.DeleteAdminFolder(lFolderID);
                    m_logger.Info("PTAdminFolderAgent::PerformOperation- Deletion job on folder id = "+lFolderID+" completed successfully.");
                    break;
                case 3: // propagate admin-only ACLs
                    m_logger.Info("PTAdminFolderAgent::PerformOperation- About to propagate admin acls on folder id = "+lFolderID+".");
                    // Job type 3 passes mode 2 and job type 1 passes mode 1 to the same
                    // propagation call, both with the final flag set to true.
                    pIAdmCatalog.PropagateAdminFoldersSecurity(lFolderID,
                                                               2,
                                                               true);
                    m_logger.Info("PTAdminFolderAgent::PerformOperation- Propagate Admin only ACLs on folder id = "+lFolderID+" completed successfully.");
                    break;
                case 1: // propagate security via replace
                    m_logger.Info("PTAdminFolderAgent::PerformOperation- About to propagate security on folder id = "+lFolderID+" via Replace.");
                    pIAdmCatalog.PropagateAdminFoldersSecurity(lFolderID,
                                                               1,
                                                               true);
                    m_logger.Info("PTAdminFolderAgent::PerformOperation- Propagate ACL via Replace on folder id = "+lFolderID+" completed successfully.");
                    break;
                // An unknown job type only logs, and still ends with the success result below.
                default:
                    m_logger.Info("PTAdminFolderAgent::PerformOperation- There is currently no job to be done on folder id = "+lFolderID+".");
                    break;
            }
        }
        catch (Exception ex)
        {
            // Any exception is logged at info level with only its message, then the error code is
            // set and the success line is skipped.
            m_logger.Info("PTAdminFolderAgent::PerformOperation- Error encountered: "+ex.getMessage());
            SetResultState(282610,"Error encountered");
            return;
        }
        SetResultState(282609,"Operation completed successfully.");
    }
}
