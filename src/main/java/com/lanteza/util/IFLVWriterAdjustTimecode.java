/*
 * A hook taking an output buffer, packet type and timecode, returning a ByteBuffer.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	ByteBuffer adjustDataTimecode(ByteBuffer outputBuff, byte outputPacketType, long outTC);
}
