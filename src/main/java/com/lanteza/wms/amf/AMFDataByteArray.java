/*
 * Holds AMF3 byte-array content inside an item of byte-array type and delegates value access,
 * writing and printing to that item. In an AMF0 context, the item writes it behind the 0x11
 * switch.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * An AMF3 byte array. In an AMF0 stream it is written behind an AMF3 switch marker.
 */
public class AMFDataByteArray extends AMFData
{
	private AMFDataItem item = null;

	public AMFDataByteArray(byte[] data)
	{
		this.type = DATA_TYPE_AMF3_BYTEARRAY;
		this.item = new AMFDataItem(data == null ? new byte[0] : data);
	}

	public byte[] getBytes()
	{
		return (byte[])item.getValue();
	}

	@Override
	public Object getValue()
	{
		return item.getValue();
	}

	@Override
	public void deserialize(ByteBuffer bufferWrapper, AMFDataContextDeserialize cntx)
	{
		AMFData data = deserializeInnerObject(bufferWrapper, cntx);
		// Only a decoded value whose content is a byte[] replaces the held bytes. Anything else
		// leaves them as they were.
		if (data != null && data.getValue() instanceof byte[])
			item = new AMFDataItem((byte[])data.getValue());
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize cntx)
	{
		item.serialize(out, cntx);
	}

	@Override
	public String toString()
	{
		return item.toString();
	}
}
