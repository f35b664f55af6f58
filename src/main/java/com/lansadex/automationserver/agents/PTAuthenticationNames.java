/*
 * Package-private holder of four name strings describing one account.
 */
package com.lansadex.automationserver.agents;

class PTAuthenticationNames
{
	String sUniqueName;
	String sAuthName;
	String sMappingName;
	String sLansadexName;
}
