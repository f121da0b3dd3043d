/*
 * Encodes and decodes Base64 through java.util.Base64, with option bit flags selecting the
 * variant.
 */
package com.lanteza.util;

public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;

	public static String equals(int key, String value)
	{
		return value;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] part = new byte[len];
		System.arraycopy(source, off, part, 0, len);
		if ((options & DONT_BREAK_LINES) != 0)
			return java.util.Base64.getEncoder().encodeToString(part);
		// Without DONT_BREAK_LINES, the output is broken into lines of 76 characters separated by
		// '\n'; encoding works on a copy of the off/len range.
		return java.util.Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(part);
	}

	public static final int URL_SAFE = 16;

	public static byte[] decode(String source)
	{
		return decode(source, NO_OPTIONS);
	}

	public static byte[] decode(String source, int options)
	{
		// URL_SAFE decodes the '-' and '_' alphabet after trimming; otherwise the MIME decoder
		// skips line breaks.
		if ((options & URL_SAFE) != 0)
			return java.util.Base64.getUrlDecoder().decode(source.trim());
		return java.util.Base64.getMimeDecoder().decode(source);
	}
}
