// Stand-in for the portal platform's XPRandom (the platform is absent).
package com.lansadex.openfoundation.util;

import java.util.Random;

/** A pseudo-random number generator. */
public class XPRandom
{
	private final Random m_Random = new Random();

	/** The next pseudo-random int, any value of the int range. */
	public int NextInt()
	{
		return m_Random.nextInt();
	}
}
