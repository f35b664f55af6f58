// Stand-in for the portal platform's IProfileProvider (the platform is absent).
package com.lansadex.server.impl.users.providers;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.server.IPTSession;

/** A provider of user attributes and their signatures. */
public interface IProfileProvider
{
	void Initialize(IPTSession session, String[] attributes, IXPPropertyBag providerInfo, IXPPropertyBag authSourceInfo, int webServiceID);

	String GetGlobalSignature();

	/** Selects the user whose signature and properties are read next; returns a message. */
	String AttachToUser(int userID, String loginName, String uniqueKey, String lastSignature);

	String GetUserSignature();

	/** Row 0 the attribute names, row 1 their values. */
	Object[][] GetUserProperties();

	void Shutdown();
}
