// Stand-in for the portal platform's IXPPropertyBag (the platform is absent).
package com.lansadex.openfoundation.util;

/** Named values. Writing a name again replaces its value. */
public interface IXPPropertyBag
{
	void Write(String name, String value);

	void Write(String name, int value);

	void Write(String name, Object value);

	/** The value as it was written, or null when the name is absent. */
	Object ReadAsObject(String name);

	/** The value as text, or null when the name is absent. */
	String ReadAsString(String name);

	/** The value as an int (numbers, numeric text, booleans as 1/0), or 0 when the name is absent; throws XPException otherwise. */
	int ReadAsInt(String name);

	int GetCount();

	/** Enumerates the names, in the order they were first written. */
	IXPEnumerator GetEnumerator();

	void RemoveAll();

	/** Writes the bag to a text file, one "name=value" line per entry; throws XPException on I/O failure. */
	void SaveToFile(String path);
}
