package com.lansadex.automationserver.server;

/**
 * AutomationServerState is a little enum class used to track the state of the AutomationServer.
 *
 */
public class AutomationServerState {
	/**
	 * The constructor is private, so these are the only instances and states can be compared with
	 * ==.
	 */
	public static AutomationServerState START = new AutomationServerState("START", "Starting ");
	public static AutomationServerState INITIALIZING = new AutomationServerState("INITIALIZING", "Initializing");
	public static AutomationServerState TERMINATING = new AutomationServerState("TERMINATING", "Terminating");
	public static AutomationServerState RUNNING = new AutomationServerState("RUNNING", "Running");
	public static AutomationServerState UNDEF = new AutomationServerState("UNDEF", "State Undefined");

	private String name = "ILLEGAL_VALUE";
	private String message = "Illegal State";
	
	private AutomationServerState(String name, String message) {
		this.name = name;
		this.message = message;
	}
	
	/**
	 * @return the message describing the current state of the automation server.
	 */
	public String getMessage() {
		return this.message;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
	    // Returns the short name; getMessage() gives the display text, which for START ends with a
	    // space.
	    return this.name;
	}
}
