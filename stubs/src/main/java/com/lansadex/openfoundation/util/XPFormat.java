// Stand-in for the portal platform's XPFormat (the platform is absent).
package com.lansadex.openfoundation.util;

/** Fills numbered placeholders into a text. */
public class XPFormat
{
	/**
	 * Replaces each {n} in pattern with args[n], in one pass (inserted text is not scanned
	 * again). Everything else, including quotes and placeholders without a matching argument,
	 * is copied unchanged.
	 */
	public static String Format(String pattern, String[] args)
	{
		StringBuffer out = new StringBuffer(pattern.length());
		int i = 0;
		while (i < pattern.length())
		{
			char c = pattern.charAt(i);
			if (c == '{')
			{
				int j = i + 1;
				while (j < pattern.length() && Character.isDigit(pattern.charAt(j)) && j - i <= 9)
					j++;
				if (j > i + 1 && j < pattern.length() && pattern.charAt(j) == '}')
				{
					int index = Integer.parseInt(pattern.substring(i + 1, j));
					if (args != null && index < args.length)
					{
						out.append(args[index]);
						i = j + 1;
						continue;
					}
				}
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}
}
