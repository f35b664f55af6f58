// Stand-in for the portal platform's IPTAuthSource (the platform is absent).
package com.lansadex.server;

import com.lansadex.openfoundation.util.IXPPropertyBag;

public interface IPTAuthSource
{
	/** The settings the source's provider reads. */
	IXPPropertyBag GetProviderInfo();
}
