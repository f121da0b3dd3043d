/*
 * Packs and unpacks integers as byte runs of any length, big-endian unless littleEndian is set,
 * and converts bytes to and from strings and hex text. The int and long forms share the same
 * loops: most int variants call the long ones and cast, and the longToByteArray forms call
 * intToByteArray.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Byte array helpers: big-endian (network order) integer packing unless littleEndian is given,
 * hex strings and raw byte strings.
 */
public class BufferUtils
{
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	public static int byteArrayToInt(byte[] buf, int pos, int len, boolean littleEndian)
	{
		// The value is read as a long and then cast, so a len above 4 keeps only the low 32 bits.
		return (int)byteArrayToLong(buf, pos, len, littleEndian);
	}

	public static int byteArrayToInt(byte[] buf)
	{
		return byteArrayToInt(buf, 0, 4);
	}

	public static int byteArrayToInt(byte[] buf, int pos)
	{
		return byteArrayToInt(buf, pos, 4);
	}

	public static int byteArrayToInt(byte[] buf, int pos, int len)
	{
		// Big-endian: bytes 01 02 give 0x0102 = 258, and with len 4 a first byte of 0x80 or more
		// makes the result negative.
		int ret = 0;
		for (int i = 0; i < len; i++)
			ret = (ret << 8) | (buf[pos + i] & 0xff);
		return ret;
	}

	public static long byteArrayToLong(byte[] buf)
	{
		// Reads at most the first 8 bytes, so longer arrays are cut off and shorter ones are read
		// whole.
		return byteArrayToLong(buf, 0, Math.min(buf.length, 8));
	}

	public static long byteArrayToLong(byte[] buf, int pos, int len)
	{
		long ret = 0;
		for (int i = 0; i < len; i++)
			ret = (ret << 8) | (buf[pos + i] & 0xffL);
		return ret;
	}

	public static long byteArrayToLong(byte[] buf, int pos, int len, boolean littleEndian)
	{
		if (!littleEndian)
			return byteArrayToLong(buf, pos, len);

		long ret = 0;
		// Runs from the last byte down, so buf[pos] ends up lowest: 01 02 gives 0x0201 = 513.
		for (int i = len - 1; i >= 0; i--)
			ret = (ret << 8) | (buf[pos + i] & 0xffL);
		return ret;
	}

	public static short byteArrayToShort(byte[] buf, int pos)
	{
		// The cast keeps the sign, so ff fe gives -2.
		return (short)byteArrayToInt(buf, pos, 2);
	}

	public static int byteArrayToShort(byte[] buf, int pos, int len)
	{
		return byteArrayToInt(buf, pos, len);
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int pos, int len)
	{
		// ISO-8859-1 maps each byte to the char of the same value 0 to 255, one for one.
		return new String(buf, pos, len, StandardCharsets.ISO_8859_1);
	}

	public static String byteArrayToString(byte[] buf, int pos, int len, String encoding)
	{
		try
		{
			return new String(buf, pos, len, Charset.forName(encoding));
		}
		catch (Exception e)
		{
			// An unknown or invalid encoding name falls back to ISO-8859-1 instead of throwing.
			return byteArrayToString(buf, pos, len);
		}
	}

	public static byte[] decodeHexString(String hexStr)
	{
		if (hexStr == null)
			return null;
		String str = hexStr.trim();
		// Two digits make one byte, so "0aFf" gives {0x0a, 0xff}, with either case accepted; with
		// an odd digit count the last digit is not read.
		int len = str.length() / 2;
		byte[] ret = new byte[len];
		for (int i = 0; i < len; i++)
		{
			int hi = Character.digit(str.charAt(i * 2), 16);
			int lo = Character.digit(str.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("Invalid hex string: " + hexStr);
			ret[i] = (byte)((hi << 4) | lo);
		}
		return ret;
	}

	public static String encodeHexString(byte[] data)
	{
		if (data == null)
			return null;
		return encodeHexString(data, 0, data.length);
	}

	public static String encodeHexString(byte[] data, int offset, int len)
	{
		if (data == null)
			return null;
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++)
		{
			// The high nibble comes first and is masked after the shift, so the sign of a negative
			// byte does not matter: 0xab gives "ab".
			sb.append(HEX_DIGITS[(data[i] >> 4) & 0x0f]);
			sb.append(HEX_DIGITS[data[i] & 0x0f]);
		}
		return sb.toString();
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// The mask turns the signed short into 0 to 65535.
		return buffer.getShort() & 0xffff;
	}

	public static void intToByteArray(long value, byte[] buf, int pos, int len, boolean littleEndian)
	{
		if (!littleEndian)
		{
			intToByteArray(value, buf, pos, len);
			return;
		}
		// Lowest byte first: 0x0102 with len 2 gives 02 01.
		for (int i = 0; i < len; i++)
			buf[pos + i] = (byte)((value >> (8 * i)) & 0xff);
	}

	public static byte[] intToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		intToByteArray(value, buf, 0, len);
		return buf;
	}

	public static byte[] intToByteArray(long value)
	{
		return intToByteArray(value, 4);
	}

	public static void intToByteArray(long value, byte[] buf, int pos, int len)
	{
		// Fills from the end while shifting the value right, so bytes above len are dropped:
		// 0x010203 with len 2 gives 02 03.
		for (int i = len - 1; i >= 0; i--)
		{
			buf[pos + i] = (byte)(value & 0xff);
			value >>= 8;
		}
	}

	public static byte[] longToByteArray(long value)
	{
		return intToByteArray(value, 8);
	}

	public static void longToByteArray(long value, byte[] buf, int pos, int len)
	{
		intToByteArray(value, buf, pos, len);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		return intToByteArray(value, len);
	}

	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		// A null on either side is false, and an empty prefix matches any non-null data.
		if (data == null || prefix == null || data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}
}
