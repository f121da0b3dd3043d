package com.lanteza.wms.protocol.wowz;

/**
 * Marks and recognises handshake blocks of peers that speak the WOWZ framing: the four bytes "WOWZ" at offset 8 of
 * the C1/S1 block followed by the framing version at offset 12 (a plain handshake leaves these bytes random).
 */
public class WOWZUtils
{
	private static final byte[] MARKER = {'W', 'O', 'W', 'Z'};
	private static final int MARKER_OFFSET = 8;

	/**
	 * Writes the marker at off+8 to off+11 and the version at off+12, so the block must hold at
	 * least off+13 bytes. The version keeps only its low byte.
	 */
	public static void markHandshake(byte[] block, int off, int version)
	{
		System.arraycopy(MARKER, 0, block, off + MARKER_OFFSET, MARKER.length);
		block[off + MARKER_OFFSET + MARKER.length] = (byte)version;
	}

	private static int getVersion(byte[] block, int off)
	{
		// A null or too short block counts as unmarked.
		if (block == null || block.length < off + MARKER_OFFSET + MARKER.length + 1)
			return 0;
		// a marked block is a plain one (version bytes 4..7 zero)
		for (int i = 4; i < 8; i++)
		{
			if (block[off + i] != 0)
				return 0;
		}
		// Every marker byte must match; any difference means a plain handshake.
		for (int i = 0; i < MARKER.length; i++)
		{
			if (block[off + MARKER_OFFSET + i] != MARKER[i])
				return 0;
		}
		// Unsigned, 0 to 255. A marked block with version 0 reads the same as an unmarked one.
		return block[off + MARKER_OFFSET + MARKER.length] & 0xff;
	}

	/**
	 * The WOWZ version a client offers in its C1 (starting at off), or 0.
	 */
	public static int getWOWZClientVersion(byte[] handshakeBytes, int off)
	{
		return getVersion(handshakeBytes, off);
	}

	/**
	 * The WOWZ version a server accepted in its S1 (starting at off), or 0.
	 */
	public static int getWOWZServerVersion(byte[] data, int off)
	{
		return getVersion(data, off);
	}
}
