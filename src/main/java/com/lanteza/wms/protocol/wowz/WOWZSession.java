/*
 * Frames messages for one connection and keeps the counters that each side reports to the other.
 * Each outgoing message gets a variable-width header; its flags byte, built by
 * WOWZHeader.updateFlags, sets the width of each field, and parseHeader and getHeaderSize read the
 * same widths back. wrapWrite turns a buffer of fixed 12-byte-headed messages into this framing.
 * It wraps each message between sendStart, which sends a one-time start message and periodic
 * receive info, and sendStop, which sends periodic send info. Parsed protocol messages fill the
 * otherSide and LastProtocol fields.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.OutputStream;

public class WOWZSession
{
	public int version = 0;
	public int type = 0;
	
	public long startTime = -1;
	
	/**
	 * These stay -1 until a start message from the other side is parsed.
	 */
	public int otherSideSendMsgInterval = -1;		// message count interval when sending data messages
	public int otherSideSendTimeInterval = -1;		// time interval (ms) when sending data messages
	public int otherSideRecvMsgInterval = -1;		// message count interval when receiving data messages
	public int otherSideRecvTimeInterval = -1;		// time interval (ms) when receiving data messages
	
	public int sendMsgInterval = 250;	
	public int sendTimeInterval = 2500;
	/**
	 * -1 means no send-info cycle has begun; the first sendStop only records the time here.
	 */
	public long sendLastSentTime = -1;
	public long sendLastSentCount = 0;

	/**
	 * Copied from the last received info message with direction 1; -1 until one arrives.
	 */
	public long sendLastProtocolIndex = -1;
	public long sendLastProtocolTime = -1;
	public long sendLastProtocolCount = -1;
	public long sendLastProtocolBytes = -1;
	
	/**
	 * sendTotalIndex numbers the outgoing send-info messages from 1. The count and byte totals
	 * include data messages only, never protocol messages.
	 */
	public long sendTotalIndex = 0;
	public long sendTotalCount = 0;
	public long sendTotalBytes = 0;
	
	public int recvMsgInterval = 250;		// message count interval when receiving data messages
	public int recvTimeInterval = 2500;		// time interval (ms) when receiving data messages
	public long recvLastSentTime = -1;
	public long recvLastSentCount = 0;

	public long recvLastProtocolIndex = -1;
	public long recvLastProtocolTime = -1;
	public long recvLastProtocolCount = -1;
	public long recvLastProtocolBytes = -1;

	public long recvTotalIndex = 0;
	public long recvTotalCount = 0;
	public long recvTotalBytes = 0;
	
	/**
	 * Cleared on the first sendStart, so the start message goes out at most once per session.
	 */
	public boolean sendStartMessage = true;
	
	public WOWZSession(int version, int type)
	{
		this.type = type;
		this.version = version;
		startTime = System.currentTimeMillis();
	}
	
	public WOWZHeader parseHeader(byte buffer[], int offset, int length)
	{
		// make sure we have enough for the flags byte and the full header
		int pos = 0;
		// pos is relative to offset and length is the number of bytes available from offset, so
		// this checks that the flags byte exists before getHeaderSize uses it.
		if ((pos+1) > length)
			return null;
		
		// The signed byte is widened to int, but only bits 0 to 5 are tested later, so the sign
		// changes no width choice.
		int flags = (int) buffer[offset+pos]; 
		
		int hsize = getHeaderSize(flags);
		// Checking the full header length here lets every read below skip its own bounds check.
		// For example, flags 0 needs 7 bytes, and flags 0x2B (bits 0, 1, 3, 5) needs 7 + 2 + 1 + 3
		// = 13.
		if ((pos+hsize) > length)
			return null;

		WOWZHeader hdr = new WOWZHeader();
		hdr.flags = (byte) flags;
		
		pos++;
		hdr.type = buffer[offset+pos];
		pos++;
		
		if ((flags&0x01) == 1)
		{
			hdr.cid = BufferUtils.byteArrayToInt(buffer, offset+pos, 3);
			pos += 3;			
		}
		else
		{
			hdr.cid = ((int)buffer[offset+pos])&0xff;
			pos += 1;
		}

		// size
		if (((flags>>1)&0x01) == 1)
		{
			hdr.size = BufferUtils.byteArrayToInt(buffer, offset+pos, 3);
			pos += 3;			
		}
		else
		{
			hdr.size = BufferUtils.byteArrayToInt(buffer, offset+pos, 2);
			pos += 2;
		}
		
		// timecode
		int fval = (flags>>2)&0x03;
		// Bits 2-3 pick the timecode form: 0 and 1 are relative (1 or 3 bytes), 2 and 3 are
		// absolute (4 or 8 bytes); two bits cover all four cases.
		switch (fval)
		{
			case 0:
				hdr.isTimecodeAbs = false;
				hdr.timecode = ((int)buffer[offset+pos])&0xff;
				pos += 1;
				break;
				
			case 1:
				hdr.isTimecodeAbs = false;
				hdr.timecode = BufferUtils.byteArrayToLong(buffer, offset+pos, 3);
				pos += 3;
				break;
				
			case 2:
				hdr.isTimecodeAbs = true;
				hdr.timecode = BufferUtils.byteArrayToLong(buffer, offset+pos, 4);
				pos += 4;
				break;
				
			case 3:
				hdr.isTimecodeAbs = true;
				hdr.timecode = BufferUtils.byteArrayToLong(buffer, offset+pos, 8);
				pos += 8;
				break;
		}
		
		// src
		if (((flags>>4)&0x01) == 1)
		{
			hdr.src = BufferUtils.byteArrayToInt(buffer, offset+pos, 4);
			pos += 4;			
		}
		else
		{
			hdr.src = ((int)buffer[offset+pos])&0xff;
			pos += 1;
		}
		
		// Bit 5 adds no bytes; it only marks the header as a protocol message.
		if (((flags>>5)&0x01) == 1)
			hdr.isProtocol = true;
		
		return hdr;
	}
	
	/**
	 * Must use the same widths as parseHeader and serializeHeader. The largest header, with bits
	 * 0, 1 and 4 set and timecode form 3, is 7 + 2 + 1 + 7 + 3 = 20 bytes, which is why the write
	 * paths allocate 20-byte header buffers.
	 */
	public int getHeaderSize(int flags)
	{
		// start with minimum
		int size = 7;	// flags(1)+type(1)+cid(1)+size(2)+timecode(1)+src(1)
		
		// add sizes for optional bits set in the flag
		if ((flags&0x01) == 1)
		{
			size += 2;					// 1 byte -> 3 bytes (2 more)
		}

		if (((flags>>1)&0x01) == 1)
		{
			size += 1;					// 2 bytes -> 3 bytes (1 more)
		}

		// timecode
		int fval = (flags>>2)&0x03;
		switch (fval)
		{
			case 0:
				break;				// 1 byte -> 1 byte
				
			case 1:
				size += 2;				// 1 byte -> 3 bytes (2 more)
				break;
				
			case 2:
				size += 3;				// 1 byte -> 4 bytes (3 more)
				break;
				
			case 3:
				size += 7;				// 1 byte -> 8 bytes (7 more)
				break;
		}

		if (((flags>>4)&0x01) == 1)
		{
			size += 3;					// 1 byte -> 4 bytes (3 more)
		}
		
		return size;
	}
	
	public int writeData(OutputStream out, WOWZHeader hdr, byte[] buffer, int offset, int length) throws IOException
	{
		byte[] sbuffer = new byte[20];
		
		// Protocol messages are kept out of the send totals, so info messages report data traffic
		// only. hdr.size is counted rather than length, so the two are expected to match.
		if (!hdr.isProtocol)
		{
			sendTotalCount += 1;
			sendTotalBytes += hdr.size;
		}

		// hdr.flags must already match the fields, normally through updateFlags, because
		// serializeHeader picks every width from flags alone.
		int size = serializeHeader(hdr, sbuffer, 0);
		out.write(sbuffer, 0, size);
		out.write(buffer, offset, length);
		size += length;

		return size;
	}

	public int writeHeader(OutputStream out, WOWZHeader hdr) throws IOException
	{
		byte[] buffer = new byte[20];
		
		if (!hdr.isProtocol)
		{
			sendTotalCount += 1;
			sendTotalBytes += hdr.size;
		}

		int size = serializeHeader(hdr, buffer, 0);
		out.write(buffer, 0, size);
		
		return size;
	}

	public int wrapWrite(OutputStream out, byte buffer[], int offset, int length) throws IOException
	{
		int size = 0;
		int pos = 0;
		// Each input message starts with a fixed 12-byte header: cid (1 byte, low 6 bits kept),
		// timecode (3), size (3), type (1) and src (4), followed by size payload bytes.
		while((pos+12) <= length)
		{
			WOWZHeader hdr = new WOWZHeader();
			
			hdr.cid = ((int)buffer[offset+pos])&0x3f;
			pos += 1;
			
			hdr.timecode = BufferUtils.byteArrayToLong(buffer, offset+pos, 3);
			// A 3-byte value never exceeds 4294967295, so updateFlags always picks the 4-byte
			// absolute timecode form here.
			hdr.isTimecodeAbs = true;
			pos += 3;
			
			hdr.size = BufferUtils.byteArrayToInt(buffer, offset+pos, 3);
			pos += 3;
			
			hdr.type = ((int)buffer[offset+pos])&0xff;
			pos += 1;
			
			hdr.src = BufferUtils.byteArrayToInt(buffer, offset+pos, 4);
			pos += 4;
			
			// An incomplete trailing message is not written, and nothing reports how many input
			// bytes were used. For example, with length 30 and a first size of 10, the first
			// message ends at 22, and the loop stops because 22 + 12 > 30.
			if ((pos + hdr.size) > length)
				break;
			
			hdr.updateFlags();

			// sendStart runs before each message and sendStop after it, so sendStop sees a
			// sendTotalCount that already includes this message.
			size += sendStart(out);
			size += writeData(out, hdr, buffer, offset+pos, hdr.size);
			size += sendStop(out);
			
			pos += hdr.size;
			if (pos >= length)
				break;
		}
		
		return size;
	}
	
	
	/**
	 * Mirrors parseHeader field by field. offset is where writing starts, the return value is the
	 * header length, and the buffer needs up to 20 bytes from offset.
	 */
	private final int serializeHeader(WOWZHeader hdr, byte buffer[], int offset)
	{
		int pos = 0;
		
		buffer[offset+pos] = (byte) (hdr.flags&0xff);
		pos += 1;
		buffer[offset+pos] = (byte) (hdr.type&0xff);
		pos += 1;
		if ((hdr.flags&0x01) == 1)
		{
			BufferUtils.intToByteArray(hdr.cid, buffer, offset+pos, 3);
			pos += 3;
		}
		else
		{
			buffer[offset+pos] = (byte) (hdr.cid&0xff);
			pos += 1;
		}

		// size
		if (((hdr.flags>>1)&0x01) == 1)
		{
			BufferUtils.intToByteArray(hdr.size, buffer, offset+pos, 3);
			pos += 3;			
		}
		else
		{
			BufferUtils.intToByteArray(hdr.size, buffer, offset+pos, 2);
			pos += 2;
		}

		
		// timecode
		int fval = (hdr.flags>>2)&0x03;
		switch (fval)
		{
			case 0:
				buffer[offset+pos] = (byte) (hdr.timecode&0xff);
				pos += 1;
				break;
				
			case 1:
				BufferUtils.longToByteArray(hdr.timecode, buffer, offset+pos, 3);
				pos += 3;				
				break;
				
			case 2:
				BufferUtils.longToByteArray(hdr.timecode, buffer, offset+pos, 4);
				pos += 4;				
				break;
				
			case 3:
				BufferUtils.longToByteArray(hdr.timecode, buffer, offset+pos, 8);
				pos += 8;				
				break;
		}
		
		// src
		if (((hdr.flags>>4)&0x01) == 1)
		{
			BufferUtils.intToByteArray(hdr.src, buffer, offset+pos, 4);
			pos += 4;
		}
		else
		{
			buffer[offset+pos] = (byte) (hdr.src&0xff);
			pos += 1;
		}
		
		return pos;
	}
	
	public WOWZProtocolMsgResponse parseProtocolMsg(byte buffer[], int offset, int length)
	{
		WOWZProtocolMsgResponse resp = new WOWZProtocolMsgResponse();
		
		// The base is parsed only to read msgId; the chosen subtype then reads the same bytes
		// again from offset.
		WOWZProtocolMsgBase msg = WOWZProtocolMsgBase.parse(buffer, offset, length);
		if (msg == null)
			return resp;

		// Unknown ids, and buffers too short for their subtype, leave every session field
		// unchanged.
		switch (msg.msgId)
		{
			case 1:
			{
				WOWZProtocolMsgStart m = WOWZProtocolMsgStart.parse(buffer, offset, length);
				if (m != null)
				{
					otherSideSendMsgInterval = m.sendMsgInterval;
					otherSideSendTimeInterval = m.sendTimeInterval;
					otherSideRecvMsgInterval = m.recvMsgInterval;
					otherSideRecvTimeInterval = m.recvTimeInterval;
				}
			}
			break;
			
			case 2:
			{
				WOWZProtocolMsgInfo m = WOWZProtocolMsgInfo.parse(buffer, offset, length);
				if (m != null)
				{
					// send direction info
					if (m.direction == 1)
					{
						sendLastProtocolIndex = m.index;
						sendLastProtocolTime = m.time;
						sendLastProtocolCount = m.count;
						sendLastProtocolBytes = m.bytes;
					}
					// receive direction info
					else if (m.direction == 2)
					{
						recvLastProtocolIndex = m.index;
						recvLastProtocolTime = m.time;
						recvLastProtocolCount = m.count;
						recvLastProtocolBytes = m.bytes;
					}
				}
			}
			break;
		}
		
		// resp is returned as created in every case; parsing only updates session fields.
		return resp;
	}
	
	public WOWZProtocolMsgResponse handleMessage(WOWZHeader hdr, byte buffer[], int offset, int length)
	{
		WOWZProtocolMsgResponse resp = new WOWZProtocolMsgResponse();
		
		recvTotalCount++;
		recvTotalBytes += hdr.size;

		return resp;
	}
	
	public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader hdr, byte buffer[], int offset, int length)
	{
		// Protocol messages go straight to parsing and are not added to the receive totals.
		return parseProtocolMsg(buffer, offset, length);
	}
	
	public int sendStart(OutputStream out)
	{
		int size = 0;
		
		long now = System.currentTimeMillis();
		if (sendStartMessage)
		{
			// Cleared before the try, so a failed write is logged and not retried on later calls.
			sendStartMessage = false;
			try
			{
				// send start protocol message to other side
				WOWZProtocolMsgStart startMsg = new WOWZProtocolMsgStart();
				startMsg.sendMsgInterval = sendMsgInterval;
				startMsg.sendTimeInterval = sendTimeInterval;
				startMsg.recvMsgInterval = recvMsgInterval;
				startMsg.recvTimeInterval = recvTimeInterval;
				
				byte[] buffer = new byte[WOWZProtocolMsgStart.SIZE];
				startMsg.serialize(buffer, 0);
	
				WOWZHeader hdr = new WOWZHeader();
				hdr.cid = 0;
				hdr.timecode = 0;
				hdr.isTimecodeAbs = true;
				hdr.size = buffer.length;
				hdr.type = 0;
				hdr.src = 0;
				hdr.isProtocol = true;
				hdr.updateFlags();
				
				size += this.writeData(out, hdr, buffer, 0, buffer.length);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(WOWZSession.class).error(JSON.endsWith("", 15*21), e);
			}
		}
		
		try
		{
			// The first call only records the time. A later call sends receive info once
			// recvTimeInterval ms have passed or recvMsgInterval messages have arrived since the
			// last one. For example, with an interval of 250 and a count that rose from 300 to
			// 550, 550 - 300 >= 250 sends one.
			if (recvLastSentTime >= 0) 
			{
				if ((now-recvLastSentTime)>=recvTimeInterval || (recvTotalCount-recvLastSentCount) >= recvMsgInterval)
				{
					recvLastSentTime = now;
					recvLastSentCount = recvTotalCount;
					
					// local receive info (direction==2)
					WOWZProtocolMsgInfo infoMsg = new WOWZProtocolMsgInfo();
					infoMsg.direction = 2;
					infoMsg.index = ++recvTotalIndex;
					infoMsg.time = now;
					infoMsg.bytes = recvTotalBytes;
					infoMsg.count = recvTotalCount;
					
					byte[] buffer = new byte[WOWZProtocolMsgInfo.SIZE];
					infoMsg.serialize(buffer, 0);
		
					WOWZHeader hdr = new WOWZHeader();
					hdr.cid = 0;
					hdr.timecode = 0;
					hdr.isTimecodeAbs = true;
					hdr.size = buffer.length;
					hdr.type = 0;
					hdr.src = 0;
					hdr.isProtocol = true;
					hdr.updateFlags();
	
					
					// Goes through writeData with isProtocol set, so it adds nothing to the send
					// totals that sendStop reports.
					size += this.writeData(out, hdr, buffer, 0, buffer.length);
				}
			}
			else
			{
				recvLastSentTime = now;
			}
		}
		catch(Exception e)
		{
			// Errors are logged and swallowed. size counts only writes that returned, so the bytes
			// of a failed write are left out.
			WMSLoggerFactory.getLogger(WOWZSession.class).error(JSON.endsWith("", -29-45), e);
		}
		return size;
	}

	public int sendStop(OutputStream out)
	{
		int size = 0;
		long now = System.currentTimeMillis();
		
		try
		{
			// Same schedule as the receive side in sendStart, but driven by the send totals and
			// the send intervals.
			if (sendLastSentTime >= 0) 
			{
				if ((now-sendLastSentTime)>=sendTimeInterval || (sendTotalCount-sendLastSentCount) >= sendMsgInterval)
				{
					sendLastSentTime = now;
					sendLastSentCount = sendTotalCount;
					
					// local send data (direction==1)
					WOWZProtocolMsgInfo infoMsg = new WOWZProtocolMsgInfo();
					infoMsg.direction = 1;
					infoMsg.index = ++sendTotalIndex;
					infoMsg.time = now;
					infoMsg.bytes = sendTotalBytes;
					infoMsg.count = sendTotalCount;
					
					byte[] buffer = new byte[WOWZProtocolMsgInfo.SIZE];
					infoMsg.serialize(buffer, 0);
		
					WOWZHeader hdr = new WOWZHeader();
					hdr.cid = 0;
					hdr.timecode = 0;
					hdr.isTimecodeAbs = true;
					hdr.size = buffer.length;
					hdr.type = 0;
					hdr.src = 0;
					hdr.isProtocol = true;
					hdr.updateFlags();
					
					size += this.writeData(out, hdr, buffer, 0, buffer.length);
				}
			}
			else
			{
				sendLastSentTime = now;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WOWZSession.class).error(Base64.equals(7*19, ""), e);
		}
		
		return size;
	}
}
