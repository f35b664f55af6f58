// Stand-in for the portal platform's community page interface (the platform is absent).
package com.lansadex.server;

public interface IPTPage
{
	void SetName(String name);

	void SetPageType(int pageType);

	void SetPageTemplateID(int pageTemplateID);

	void SetNotDeletable(boolean notDeletable);

	void Store();

	void UnlockObject();
}
