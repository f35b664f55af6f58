// Stand-in for the portal platform's PTAuthSource (the platform is absent): an authentication
// source, a row of PTAUTHSOURCES holding its synchronization settings. Its provider reads the text
// file the row names.
package com.lansadex.server.impl.users;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPPropertyBag;
import com.lansadex.openkernel.db.IOKDBCommand;
import com.lansadex.openkernel.impl.db.OKDBStoredProcedureCommand;
import com.lansadex.openkernel.impl.db.OKDBTransaction;
import com.lansadex.openkernel.impl.db.OKDatabaseService;
import com.lansadex.server.IPTAuthSource;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;
import com.lansadex.server.impl.users.providers.IAuthProvider;
import com.lansadex.server.impl.users.providers.PTFileSyncProvider;

public class PTAuthSource extends PTServerObject implements IPTAuthSource
{
	public static final int CLASS_ID = 3;

	// PTPSYNC(job instance, job, auth source): the groups of the auth source get the groups in them
	// that its synchronization queued in PTSYNCLINKS.
	static
	{
		OKDBStoredProcedureCommand.Register("PTPSYNC", new OKDBStoredProcedureCommand.Procedure()
		{
			public void Run(OKDatabaseService db, Object[] params)
			{
				OKDBTransaction transaction = db.BeginTransaction();
				try
				{
					IOKDBCommand command = db.CreatePTCommand("DELETE FROM PTGROUPLINKS WHERE PARENTID IN (SELECT OBJECTID FROM PTUSERGROUPS WHERE AUTHSOURCEID = ?)");
					command.SetInt(0, ((Number) params[2]).intValue());
					command.Execute(transaction);
					command = db.CreatePTCommand("INSERT INTO PTGROUPLINKS (CHILDID, PARENTID) SELECT DISTINCT CHILDID, PARENTID FROM PTSYNCLINKS WHERE AUTHSOURCEID = ?");
					command.SetInt(0, ((Number) params[2]).intValue());
					command.Execute(transaction);
					transaction.Commit();
				}
				catch (RuntimeException e)
				{
					transaction.Abort();
					throw e;
				}
			}
		});
	}

	public PTAuthSource(PTSession session, int objectID)
	{
		super(session, CLASS_ID, "PTAUTHSOURCES", objectID);
	}

	/** "File": the provider's input file; "BatchSize": entries handed out per call. */
	public IXPPropertyBag GetProviderInfo()
	{
		IXPPropertyBag bag = new XPPropertyBag();
		bag.Write("File", Str("PROVIDERFILE"));
		bag.Write("BatchSize", Int("PROVIDERBATCHSIZE"));
		return bag;
	}

	/** A sync provider over the row's file; throws when the file does not exist. */
	public IAuthProvider GetProvider()
	{
		return new PTFileSyncProvider(Str("PROVIDERFILE"), Int("PROVIDERBATCHSIZE"));
	}

	public int GetSupportsSync()
	{
		return Int("SUPPORTSSYNC");
	}

	public int GetSyncType()
	{
		return Int("SYNCTYPE");
	}

	public String GetPrefixString()
	{
		return Str("PREFIX");
	}

	public int GetEveryoneGroupID()
	{
		return Int("EVERYONEGROUPID");
	}

	public void SetEveryoneGroupID(int groupID)
	{
		Set("EVERYONEGROUPID", Integer.valueOf(groupID));
	}

	public int GetNewUserFolderID()
	{
		return Int("NEWUSERFOLDERID");
	}

	public int GetNewGroupFolderID()
	{
		return Int("NEWGROUPFOLDERID");
	}

	public int GetDeletedUserFolderID()
	{
		return Int("DELETEDUSERFOLDERID");
	}

	public int GetDeletedGroupFolderID()
	{
		return Int("DELETEDGROUPFOLDERID");
	}

	public int GetDefaultProfileForNewUsers()
	{
		return Int("DEFAULTPROFILEUSERID");
	}

	public int GetBulkCopyNum()
	{
		return Int("BULKCOPYNUM");
	}

	public boolean GetUseDefaultProfilesMap()
	{
		return Int("USEDEFAULTPROFILESMAP") != 0;
	}

	public Object[] GetDefaultProfilesMap_GroupIDs()
	{
		return IDs("PROFILESMAPGROUPIDS");
	}

	public Object[] GetDefaultProfilesMap_UserIDs()
	{
		return IDs("PROFILESMAPUSERIDS");
	}

	public Object[] GetDefaultProfilesMap_FolderIDs()
	{
		return IDs("PROFILESMAPFOLDERIDS");
	}

	public Object[] GetFullSyncGroups()
	{
		return IDs("FULLSYNCGROUPS");
	}

	public boolean GetImportCrossASMembers()
	{
		return Int("IMPORTCROSSASMEMBERS") != 0;
	}

	/** A column of comma-separated ids as Integers. */
	private Object[] IDs(String column)
	{
		return PTProfileSource.ParseIDs(Str(column));
	}
}
