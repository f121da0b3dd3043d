package com.lanteza.wms.amf;

/**
 * A slice of bytes belonging to one RTMP message (one chunk's payload).
 */
public class AMFObjChunk
{
	public byte[] buffer = null;
	public int offset = 0;
	/**
	 * The bytes are buffer[offset] through buffer[offset + len - 1].
	 */
	public int len = 0;

	public AMFObjChunk()
	{
	}

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
