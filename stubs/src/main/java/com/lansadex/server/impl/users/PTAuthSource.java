// Stand-in for the portal platform's PTAuthSource (the platform is absent): an authentication
// source, a row of PTAUTHSOURCES holding its synchronization settings. Its provider reads the text
// file the row names.
package com.lansadex.server.impl.users;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPPropertyBag;
import com.lansadex.server.IPTAuthSource;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;
import com.lansadex.server.impl.users.providers.IAuthProvider;

public class PTAuthSource extends PTServerObject implements IPTAuthSource
{
	public static final int CLASS_ID = 3;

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

	public IAuthProvider GetProvider()
	{
		throw new UnsupportedOperationException("The synchronization provider is not available yet (GetProvider)");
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
