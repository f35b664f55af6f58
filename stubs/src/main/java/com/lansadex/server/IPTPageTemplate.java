// Stand-in for the portal platform's page template interface (the platform is absent).
package com.lansadex.server;

public interface IPTPageTemplate
{
	Object GetInterfaces(String name);

	/** The job pending on the template: 1 propagate its page type, 2 delete it. */
	int GetJobType();

	int GetPageType();
}
