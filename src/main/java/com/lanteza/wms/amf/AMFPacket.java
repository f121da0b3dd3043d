package com.lanteza.wms.amf;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * One media or data message (FLV tag body): its type (8 audio, 9 video, 18/15 data), message stream id (src),
 * timecodes, the body bytes (filled up to size as they arrive) and optional extra data keyed by name.
 */
public class AMFPacket
{
	public static final int FLV_AUDIODATA = 8;
	public static final int FLV_VIDEODATA = 9;
	public static final int FLV_DATA_AMF0 = 18;
	public static final int FLV_DATA_AMF3 = 15;

	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	/**
	 * May be longer than size once truncatePacket or setSize lowers size.
	 */
	private byte[] data = new byte[0];
	/**
	 * Bytes added so far, kept no greater than size.
	 */
	private int filled = 0;
	private Map<String, IAMFPacketExtraData> extraData = null;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	/**
	 * Appends body bytes (no more than the packet still misses).
	 *
	 * @return the number of bytes the packet still misses (0 once it is complete; LiveReceiver handles it then)
	 */
	public int addData(byte[] buf, int start, int count)
	{
		// With size 100 and filled 90, a count of 30 copies 10 and returns 0.
		int len = Math.min(count, size - filled);
		if (len <= 0 || buf == null)
			return Math.max(0, size - filled);
		// The default constructor leaves data empty, and setSize does not grow it.
		ensureCapacity(size);
		System.arraycopy(buf, start, data, filled, len);
		filled += len;
		return size - filled;
	}

	/**
	 * Copies body bytes to a given place of the body (for bodies whose header bytes were written through getData()).
	 *
	 * @return the number of bytes copied
	 */
	public int addDataEx(byte[] buf, int srcOffset, int dstOffset, int length)
	{
		if (buf == null || length <= 0)
			return 0;
		// Bytes past size are dropped; a dstOffset at or past size copies nothing.
		int len = Math.min(length, size - dstOffset);
		if (len <= 0)
			return 0;
		ensureCapacity(size);
		System.arraycopy(buf, srcOffset, data, dstOffset, len);
		// filled moves to the end of the copy even if earlier bytes were never written: dstOffset
		// 5 with length 10 gives filled 15.
		if (dstOffset + len > filled)
			filled = dstOffset + len;
		return len;
	}

	private void ensureCapacity(int capacity)
	{
		if (data.length < capacity)
		{
			byte[] newData = new byte[capacity];
			System.arraycopy(data, 0, newData, 0, filled);
			data = newData;
		}
	}

	@Override
	public AMFPacket clone()
	{
		return clone(true);
	}

	/**
	 * A copy of the packet. With copyData the body is copied, else the copy shares this packet's body array.
	 */
	public AMFPacket clone(boolean copyData)
	{
		AMFPacket ret = new AMFPacket();
		ret.type = type;
		ret.src = src;
		ret.size = size;
		ret.timecode = timecode;
		ret.absTimecode = absTimecode;
		ret.seq = seq;
		ret.filled = filled;
		// Copies the whole array, including bytes past filled.
		ret.data = copyData ? data.clone() : data;
		ret.extraData = extraDataClone(extraData);
		return ret;
	}

	public static Map<String, IAMFPacketExtraData> extraDataClone(Map<String, IAMFPacketExtraData> frameExtraData)
	{
		if (frameExtraData == null)
			return null;
		// A new map holding the same value objects.
		return new HashMap<String, IAMFPacketExtraData>(frameExtraData);
	}

	@SuppressWarnings("rawtypes")
	public Map extraDataClone()
	{
		return extraDataClone(extraData);
	}

	public boolean isExtraData()
	{
		return extraData != null && !extraData.isEmpty();
	}

	public Map<String, IAMFPacketExtraData> getExtraData()
	{
		return extraData;
	}

	public IAMFPacketExtraData getExtraData(String name)
	{
		return extraData == null ? null : extraData.get(name);
	}

	public void putExtraData(String name, IAMFPacketExtraData value)
	{
		if (extraData == null)
			extraData = new HashMap<String, IAMFPacketExtraData>();
		extraData.put(name, value);
	}

	public void putAllExtraData(Map<String, IAMFPacketExtraData> values)
	{
		if (values == null || values.isEmpty())
			return;
		if (extraData == null)
			extraData = new HashMap<String, IAMFPacketExtraData>();
		extraData.putAll(values);
	}

	/**
	 * The body array (at least size bytes long; bytes past what was added are zero).
	 */
	public byte[] getData()
	{
		ensureCapacity(size);
		return data;
	}

	/**
	 * The body bytes added so far, from position 0.
	 */
	public ByteBuffer getDataBuffer()
	{
		// Wraps without copying, so writes through the buffer change this packet.
		return ByteBuffer.wrap(data, 0, filled);
	}

	public void setDataBuffer(byte[] buf)
	{
		if (buf == null)
			buf = new byte[0];
		// The array is kept as is, not copied, and all of it counts as body.
		data = buf;
		size = buf.length;
		filled = buf.length;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		if (buffer == null)
		{
			setDataBuffer((byte[])null);
			return;
		}
		// A duplicate, so the caller's position stays put; the bytes from position to limit are
		// copied.
		ByteBuffer dup = buffer.duplicate();
		byte[] buf = new byte[dup.remaining()];
		dup.get(buf);
		setDataBuffer(buf);
	}

	public int getFirstByte()
	{
		// Returns -1 when that byte has not been added.
		return filled > 0 ? (data[0] & 0xff) : -1;
	}

	public int getSecondByte()
	{
		return filled > 1 ? (data[1] & 0xff) : -1;
	}

	public int getMissing()
	{
		return size - filled;
	}

	public boolean isComplete()
	{
		return filled >= size;
	}

	public void truncatePacket(int length)
	{
		if (length < 0)
			length = 0;
		// Only shrinks; the array keeps its length.
		if (length < size)
			size = length;
		if (filled > size)
			filled = size;
	}

	public boolean isAudio()
	{
		return type == FLV_AUDIODATA;
	}

	public boolean isVideo()
	{
		return type == FLV_VIDEODATA;
	}

	public boolean isData()
	{
		return type == FLV_DATA_AMF0 || type == FLV_DATA_AMF3;
	}

	/**
	 * Flat form used to hand a packet between servers: type(1) src(4) timecode(8) absTimecode(8) seq(8) size(4) body.
	 */
	public byte[] serializePacket()
	{
		// 33 header bytes: 1 + 4 + 8 + 8 + 8 + 4. The size written is filled, so 10 added bytes
		// give 43 bytes in all.
		ByteBuffer buf = ByteBuffer.allocate(33 + filled);
		// Only the low 8 bits of type are kept; deserializePacket reads them back as 0 to 255.
		buf.put((byte)type);
		buf.putInt(src);
		buf.putLong(timecode);
		buf.putLong(absTimecode);
		buf.putLong(seq);
		buf.putInt(filled);
		buf.put(data, 0, filled);
		return buf.array();
	}

	public static AMFPacket deserializePacket(byte[] packetbytes)
	{
		if (packetbytes == null || packetbytes.length < 33)
			return null;
		ByteBuffer buf = ByteBuffer.wrap(packetbytes);
		int type = buf.get() & 0xff;
		int src = buf.getInt();
		long timecode = buf.getLong();
		long absTimecode = buf.getLong();
		long seq = buf.getLong();
		int size = buf.getInt();
		// A size larger than the bytes left gives null; bytes past size are ignored.
		if (size < 0 || size > buf.remaining())
			return null;
		AMFPacket packet = new AMFPacket(type, src, size);
		packet.setTimecodes(timecode, absTimecode);
		packet.setSeq(seq);
		buf.get(packet.data, 0, size);
		packet.filled = size;
		return packet;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
		// A larger size does not grow the array; getData, addData and addDataEx do.
		if (filled > size)
			filled = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		return "AMFPacket{type:" + type + ", src:" + src + ", size:" + size + ", timecode:" + timecode + ", absTimecode:" + absTimecode + ", seq:" + seq + "}";
	}
}
