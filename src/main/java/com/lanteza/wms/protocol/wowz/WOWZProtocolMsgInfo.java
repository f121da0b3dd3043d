/*
 * Info message: the base prefix, then a 1-byte direction and four 8-byte counters (index, time,
 * bytes, count). serialize and deserialize extend the base layout in the same field order, so the
 * two must change together.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgInfo extends WOWZProtocolMsgBase
{
	/**
	 * 6 base bytes plus 1 for direction plus 4 × 8 for the longs: 6 + 1 + 32 = 39.
	 */
	public static final int SIZE = WOWZProtocolMsgBase.SIZE + 33;

	public int direction = 1;			// 1==send direction, 2==receive direction
	public long index = 0;
	/**
	 * -1 means not set; the session fills it with System.currentTimeMillis() when it sends the
	 * message.
	 */
	public long time = -1;
	
	public long bytes = 0;
	public long count = 0;
	
	public WOWZProtocolMsgInfo()
	{
		msgId = 2;
	}


	public String toString()
    {
    	return Base64.equals(59*43, "") + direction + Base64.equals(53*63, "") + index + JSON.endsWith("", 59*31) + time + JSON.endsWith("", 3*41) + bytes + JSON.endsWith("", 335/89) + count + "";
    }

	public int serialize(byte[] buffer, int offset)
	{
		int pos = offset;
		pos = super.serialize(buffer, pos);
		
		BufferUtils.intToByteArray(direction, buffer, pos, 1);
		pos += 1;
		
		BufferUtils.longToByteArray(index, buffer, pos, 8);
		pos += 8;

		BufferUtils.longToByteArray(time, buffer, pos, 8);
		pos += 8;

		BufferUtils.longToByteArray(bytes, buffer, pos, 8);
		pos += 8;

		BufferUtils.longToByteArray(count, buffer, pos, 8);
		pos += 8;

		return pos;
	}

	public int deserialize(byte[] buffer, int offset)
	{
		int pos = offset;
		// The base reads from offset and returns the position after its 6 bytes, which replaces
		// the value set on the line above.
		pos = super.deserialize(buffer, offset);
		
		direction = BufferUtils.byteArrayToInt(buffer, pos, 1);
		pos += 1;
		
		index = BufferUtils.byteArrayToLong(buffer, pos, 8);
		pos += 8;
		
		time = BufferUtils.byteArrayToLong(buffer, pos, 8);
		pos += 8;

		bytes = BufferUtils.byteArrayToLong(buffer, pos, 8);
		pos += 8;

		count = BufferUtils.byteArrayToLong(buffer, pos, 8);
		pos += 8;

		return pos;
	}
	
	public static WOWZProtocolMsgInfo parse(byte [] buffer, int offset, int length)
	{
		// With fewer than 39 bytes this returns null, and the session keeps its stored counters.
		if (length < SIZE)
			return null;
		
		WOWZProtocolMsgInfo msg = new WOWZProtocolMsgInfo();
		msg.deserialize(buffer, offset);
		return msg;
	}
}
