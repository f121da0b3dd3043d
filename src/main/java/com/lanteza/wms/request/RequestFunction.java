package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;

import java.nio.ByteBuffer;

/**
 * One incoming RTMP message (command, data or shared-object message) gathered from its chunks.
 * The message is partial until as many bytes as its header announced have been added.
 */
public class RequestFunction
{
	private int type = 0;
	private int size = 0;
	private int src = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = null;
	private int dataLen = 0;
	private AMFDataList message = null;

	public RequestFunction()
	{
	}

	/**
	 * Appends bytes of the message body.
	 *
	 * @return the number of bytes taken (never more than the message still misses)
	 */
	public int addData(byte[] buf, int offset, int len)
	{
		if (buf == null || len <= 0)
			return 0;
		if (data == null)
			data = new byte[Math.max(size, 0)];
		int count = Math.min(len, data.length - dataLen);
		if (count <= 0)
			return 0;
		System.arraycopy(buf, offset, data, dataLen, count);
		dataLen += count;
		// New bytes invalidate any decoded message.
		message = null;
		return count;
	}

	public byte[] getData()
	{
		if (data == null)
			return new byte[0];
		// A complete body returns the internal array itself; only a partial one is copied.
		if (dataLen == data.length)
			return data;
		byte[] ret = new byte[dataLen];
		System.arraycopy(data, 0, ret, 0, dataLen);
		return ret;
	}

	/**
	 * The body decoded as AMF values. AMF3 commands (0x11) and AMF3 data (0x0F) begin with one format byte that is skipped.
	 */
	public AMFDataList getMessage()
	{
		// Only a complete body is decoded; the result is cached until more data arrives.
		if (message == null && data != null && !isPartial())
		{
			int offset = 0;
			// The format byte is skipped only when it is zero.
			if ((type == 0x11 || type == 0x0F) && dataLen > 0 && data[0] == 0)
				offset = 1;
			AMFDataContextDeserialize cntx = new AMFDataContextDeserialize();
			if (type == 0x11 || type == 0x0F)
				cntx.setObjectEncoding(0);
			message = new AMFDataList(ByteBuffer.wrap(data, offset, dataLen - offset), cntx);
		}
		return message;
	}

	public int getSize()
	{
		return size;
	}

	public int getSrc()
	{
		return src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public boolean isPartial()
	{
		// A negative size never counts as partial.
		return dataLen < size;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}
}
