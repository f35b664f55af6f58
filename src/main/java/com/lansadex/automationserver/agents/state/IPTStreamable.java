/*
 * Objects that move their own fields through an IPTDataStream.
 */
package com.lansadex.automationserver.agents.state;

public interface IPTStreamable {
	public boolean StreamState(IPTDataStream data) throws Exception;
}
