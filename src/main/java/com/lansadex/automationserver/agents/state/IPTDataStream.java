/*
 * Defines one call sequence for moving an object's state through a stream. Each overload takes a
 * value of its type and returns one of that type, and IsInputStream tells which direction the
 * stream runs. In PTDataInputStream the returned value is what was read, and the argument mostly
 * just picks the overload. Containers passed in are cleared and refilled.
 */
package com.lansadex.automationserver.agents.state;

import java.util.Map;
import java.util.Set;

public interface IPTDataStream {

	public boolean IsInputStream();

	// stream the state object in or out
	
	public PTEndOfState stream						(PTEndOfState x) throws Exception;
	public boolean stream							(boolean x) throws Exception;
	public byte stream								(byte x) throws Exception;
	public char stream								(char x) throws Exception;
	public short stream								(short x) throws Exception;
	public int stream								(int x) throws Exception;
	public long stream								(long x) throws Exception;
	public float stream								(float x) throws Exception;
	public double stream							(double x) throws Exception;
	public String stream							(String x) throws Exception;
	public java.util.Date stream					(java.util.Date x) throws Exception;
	public com.lansadex.openfoundation.util.XPDateTime stream			(com.lansadex.openfoundation.util.XPDateTime x) throws Exception;
	public boolean[] stream							(boolean[] x) throws Exception;
	public byte[] stream							(byte[] x) throws Exception;
	public char[] stream							(char[] x) throws Exception;
	public short[] stream							(short[] x) throws Exception;
	public int[] stream								(int[] x) throws Exception;
	public long[] stream							(long[] x) throws Exception;
	public float[] stream							(float[] x) throws Exception;
	public double[] stream							(double[] x) throws Exception;
	public com.lansadex.openfoundation.util.IXPPropertyBag stream	(com.lansadex.openfoundation.util.IXPPropertyBag x) throws Exception;
	public Map stream								(Map x) throws Exception;
	public Set stream								(Set x) throws Exception;
	public IPTStreamable stream						(IPTStreamable x) throws Exception;
	/**
	 * The reading implementation accepts either an instance or a Class object here and dispatches
	 * on that type; for a null argument it reads nothing and returns null.
	 */
	public Object stream							(Object x) throws Exception;
}
