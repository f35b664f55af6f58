// Stand-in for the portal platform's XPCRC (the platform is absent).
package com.lansadex.openfoundation.util;

import java.nio.charset.StandardCharsets;

/**
 * 64-bit cyclic redundancy checks. GenerateCRC64 computes CRC-64/XZ (ECMA-182 polynomial,
 * reflected, initial value and final XOR all ones) over the UTF-8 bytes of a string.
 */
public class XPCRC
{
	private static final long POLY_REFLECTED = 0xC96C5795D7870F42L;
	private static final long[] TABLE = new long[256];

	static
	{
		for (int n = 0; n < 256; n++)
		{
			long crc = n;
			for (int k = 0; k < 8; k++)
				crc = ((crc & 1) != 0) ? (crc >>> 1) ^ POLY_REFLECTED : (crc >>> 1);
			TABLE[n] = crc;
		}
	}

	/** A 64-bit CRC as two 32-bit halves: m_crcA the high half, m_crcB the low half. */
	public static class XPCRCValue
	{
		public int m_crcA;
		public int m_crcB;

		public XPCRCValue(int crcA, int crcB)
		{
			m_crcA = crcA;
			m_crcB = crcB;
		}
	}

	/** The CRC-64 of the UTF-8 bytes of s; s must not be null. */
	public static XPCRCValue GenerateCRC64(String s)
	{
		XPAssert.AssertArgumentNotNull("GenerateCRC64: the string is null", s);
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		long crc = -1L;
		for (int i = 0; i < bytes.length; i++)
			crc = TABLE[(int) ((crc ^ bytes[i]) & 0xFF)] ^ (crc >>> 8);
		crc = ~crc;
		return new XPCRCValue((int) (crc >>> 32), (int) crc);
	}
}
