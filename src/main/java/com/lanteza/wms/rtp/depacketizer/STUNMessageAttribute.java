package com.lanteza.wms.rtp.depacketizer;

// a STUN attribute (RFC 5389): type, length, value padded to a multiple of 4 bytes
public class STUNMessageAttribute
{
	private int type = 0;
	private byte[] value = null;

	public STUNMessageAttribute(int attribType)
	{
		this(attribType, null);
	}

	public STUNMessageAttribute(int attribType, byte[] value)
	{
		this.type = attribType;
		// A null value becomes empty, so getLength and serialize need no null checks.
		this.value = value == null ? new byte[0] : value;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getValue()
	{
		return value;
	}

	// bytes the attribute takes in a message: header and padded value
	public int getLength()
	{
		// The value is padded to 4 bytes. For example, a 5 byte value takes 4 + 8 = 12 bytes.
		return 4 + ((value.length + 3) & ~3);
	}

	// writes the attribute at off; returns the offset after it
	public int serialize(byte[] res, int off)
	{
		res[off] = (byte)(type >> 8);
		res[off + 1] = (byte)type;
		res[off + 2] = (byte)(value.length >> 8);
		res[off + 3] = (byte)value.length;
		System.arraycopy(value, 0, res, off + 4, value.length);
		int end = off + getLength();
		for (int i = off + 4 + value.length; i < end; i++)
			res[i] = 0;
		return end;
	}
}
