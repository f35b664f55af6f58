/*
 * Carries out the pending operation recorded in a folder's STATUS row. Status 5 merges the
 * folder's ACL into every folder beneath it, 6 clears each descendant's ACL before merging, and 7
 * deletes the folder with its contents. A missing session or any other status is reported through
 * SetResultState as an error. When one of the three handled cases returns normally, the success
 * result is set after the lock is released.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.util.OpenCode;
import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTCatalog;
import com.lansadex.server.IPTFolder;
import com.lansadex.server.IPTQueryResult;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTBase;
import com.lansadex.server.impl.directory.PTCatalog;

public class PTFolderAgent extends PTAbstractOperation
{
	private IPTFolder m_Folder = null;

	public PTFolderAgent(InternalSession _is, IPTFolder _folder) {
		super("Folder Agent", _is);
		m_Folder = _folder;
	}

	public void PerformOperation()
	{
		// The whole lookup and action run under this agent's monitor, so two calls on the same
		// agent cannot interleave.
		synchronized (this)
		{
			IPTSession spSession;

			try
			{
				spSession = super.GetSession();
				if ( null == spSession)
				{
					SetResultState(
							-2147024809,
							"Error in PTFolderAgent::PerformOperation: received a null session.");
					return;
				}
			}
			catch ( Exception e )
			{
				SetResultState(
						-2147467259,
						"Error in PTFolderAgent::PerformOperation: generic error occurrerd");
				return;
			}

			IPTServerContext ptSCFolder = m_Folder;

			int lObjectID = ptSCFolder.GetObjectID();

			String strQuery = AgentsPkgSQL.GetQuery("SELECT_FOLDER_STATUS");

			IOKDBCursor spCursor = super.GetInternalSession().CreateCursor(strQuery);
			spCursor.SetInt(0, lObjectID);


			IOKDBResultSet spResultSet = spCursor.Open(-1);

			IOKDBRow spRow = spResultSet.GetRow(0);

			// The first row of the cursor is taken as the folder's status. The ACL below is read
			// before the switch, so cases 5 and 6 propagate the folder's current ACL.
			int lStatus = spRow.GetInt("STATUS");

			IPTAccessList spACL = ((PTCatalog) spSession.GetCatalog()).GetACL(17, lObjectID);

			switch (lStatus)
			{
				case 5: /* propagate existing ACL to sub folders */
					PropagateFolderACLRecursive(m_Folder, spACL, false);
					break;
				case 6: /* replace sub folder ACLs with the existing ACL */
					PropagateFolderACLRecursive(m_Folder, spACL, true);
					break;
				case 7: /* delete this folder and its contents */
					spSession.GetCatalog().DeleteFolder(-lObjectID, true);
					break;
				default :
					SetResultState(
							-2147467259,
							"PTFolderAgent::PerformOperation No scheduled operations discovered for folder");
					return;
			}
		}

		SetResultState( 282609, "Operation completed successfully.");
		return;

	}

    /// <summary>
    /// recurses into all sub-folders and sub-folders of these, and appeds the ACL
    /// </summary>
    /// <param name="spFolder">Folder to recurse</param>
    /// <param name="spACL">ACL to append</param>
    /// <param name="bClear">clear each sub folder's ACL before appending</param>
    public void PropagateFolderACLRecursive(IPTFolder spFolder, IPTAccessList spACL, boolean bClear)
    {
        OpenCode.Assert(null != spFolder);
        OpenCode.Assert(null != spACL );

        // Returns only direct subfolders. Deeper levels are reached by the recursive call made for
        // each one, and column 1 of each row holds the subfolder's object ID.
        IPTQueryResult spSubFolders = spFolder.QuerySubfolders(1, 0, null, 0, -1, null);
        int nItems = spSubFolders.RowCount();

        IPTCatalog spCatalog = spFolder.GetCatalog();

        for (int i = 0; i < nItems; i++)
        {
             IPTFolder spSubFolder = spCatalog.OpenFolder(spSubFolders.ItemAsInt(i, 1), true);
             if( spSubFolder == null )
             {
                throw PTBase.ThrowExceptionStatic( "Unable to open Folder.", -2147467259 );
             }

             IPTServerContext spSC = spSubFolder;

             if( null == spSC )
             {
                throw PTBase.ThrowExceptionStatic( "Unable to retrieve ServerContext of Folder.",
                                                    -2147467259 );
             }

             if ( bClear )
             {
                 // Clearing first makes the subfolder's ACL equal to the merged one instead of a
                 // union with its old entries.
                 spSC.GetACL().Clear();
             }

             spSC.GetACL().Merge(spACL);
             // Each subfolder is stored and unlocked before the recursion descends, so its
             // children are handled only after its own ACL is saved.
             spSC.Store();
             spSC.UnlockObject();

             // recurse downwards
             PropagateFolderACLRecursive(spSubFolder, spACL, bClear);

        }
    }
}
