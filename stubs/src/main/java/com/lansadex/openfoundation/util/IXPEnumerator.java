// Stand-in for the portal platform's IXPEnumerator (the platform is absent).
package com.lansadex.openfoundation.util;

/** Walks a sequence: MoveNext() steps to the next item and tells whether there is one; GetCurrent() returns it. */
public interface IXPEnumerator
{
	boolean MoveNext();

	Object GetCurrent();
}
