/*
 * Start message: the base prefix, then four 4-byte intervals that tell the other side how often
 * this side sends, and expects, progress info. The field order in serialize must match
 * deserialize. The defaults of 250 messages and 2500 ms match WOWZSession's own interval defaults.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgStart extends WOWZProtocolMsgBase
{
	/**
	 * 6 base bytes plus four 4-byte ints: 6 + 16 = 22.
	 */
	public static final int SIZE = WOWZProtocolMsgBase.SIZE + 16;

	public int sendMsgInterval = 250;		// message count interval when sending data messages
	public int sendTimeInterval = 2500;	// time interval (ms) when sending data messages
	public int recvMsgInterval = 250;	// message count interval when receiving data messages
	public int recvTimeInterval = 2500;	// time interval (ms) when receiving data messages

	public WOWZProtocolMsgStart()
	{
		// Sets the id that WOWZSession.parseProtocolMsg switches on to pick this class.
		msgId = 1;
	}

	public String toString()
    {
    	return JSON.endsWith("", -19-45) + sendMsgInterval + Base64.equals(-58-(-46), "") + sendTimeInterval + Base64.equals(55+70, "") + recvMsgInterval + Base64.equals(55-(-48), "") + recvTimeInterval + "";
    }

	public int serialize(byte[] buffer, int offset)
	{
		int pos = offset;
		// Version, flags and msgId are written first, so the receiver can read msgId with the base
		// parse before it parses this type.
		pos = super.serialize(buffer, pos);
		
		BufferUtils.intToByteArray(sendMsgInterval, buffer, pos, 4);
		pos += 4;
		
		BufferUtils.intToByteArray(sendTimeInterval, buffer, pos, 4);
		pos += 4;

		BufferUtils.intToByteArray(recvMsgInterval, buffer, pos, 4);
		pos += 4;

		BufferUtils.intToByteArray(recvTimeInterval, buffer, pos, 4);
		pos += 4;
		
		return pos;
	}

	public int deserialize(byte[] buffer, int offset)
	{
		int pos = offset;
		pos = super.deserialize(buffer, pos);
		
		sendMsgInterval = BufferUtils.byteArrayToInt(buffer, pos, 4);
		pos += 4;

		sendTimeInterval = BufferUtils.byteArrayToInt(buffer, pos, 4);
		pos += 4;

		recvMsgInterval = BufferUtils.byteArrayToInt(buffer, pos, 4);
		pos += 4;

		recvTimeInterval = BufferUtils.byteArrayToInt(buffer, pos, 4);
		pos += 4;

		return pos;
	}
	
	public static WOWZProtocolMsgStart parse(byte [] buffer, int offset, int length)
	{
		// With fewer than 22 bytes this returns null, and the session keeps its previous otherSide
		// values.
		if (length < SIZE)
			return null;
		
		WOWZProtocolMsgStart msg = new WOWZProtocolMsgStart();
		msg.deserialize(buffer, offset);
		return msg;
	}
}
