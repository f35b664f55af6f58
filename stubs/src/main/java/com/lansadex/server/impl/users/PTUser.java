// Stand-in for the portal platform's user (the platform is absent). Stored passwords are the
// Base64 of the password's UTF-8 bytes each XORed with the login name's, in turn.
package com.lansadex.server.impl.users;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PTUser
{
	public static String DecryptPassword(String encrypted, String loginName)
	{
		if (encrypted == null)
			return "";
		byte[] b = Base64.getDecoder().decode(encrypted);
		byte[] key = loginName.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length && key.length > 0; i++)
			b[i] ^= key[i % key.length];
		return new String(b, StandardCharsets.UTF_8);
	}
}
