/*
 * Models a frame whose body is an owner identifier string followed by an opaque byte block, and
 * converts it to and from bytes. serializeBody writes the identifier through serializeString with
 * a fixed encoding argument and then copies data verbatim. getBodySize adds up the same two
 * lengths, so a caller can size the buffer before serializing. deserializeBody reads the string
 * and treats the remaining bytes up to size as data. Failures in either direction are logged, not
 * thrown.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String ownerIdentifier = null;
	private byte[] data = null;

	public ID3V2FramePrivate(String FrameID, int flags)
	{
		super(FrameID, flags);
	}

	public ID3V2FramePrivate()
	{
		// The no-arg constructor uses a fixed frame ID from Base64.equals and zero flags.
		super(Base64.equals(13*47,""), 0);
	}

	public int serializeBody(byte array[], int offset)
	{
		int outOffset = 0;

		try
		{
			// serializeString returns the number of bytes it wrote, so the offsets add up.
			// getBodySize passes the same true flag, so its count matches what is written here.
			outOffset += serializeString(ownerIdentifier, array, offset + outOffset, Base64.equals(-20- -38,""), true);
			if (data != null)
			{
				System.arraycopy(data, 0, array, offset + outOffset, data.length);
				outOffset += data.length;
			}
		}
		catch (Exception e)
		{
			// An exception, such as an array too small for getBodySize bytes, is logged, and the
			// byte count reached so far is returned.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("",8-57), e);
		}

		return outOffset;
	}

	public void deserializeBody(byte[] data, int offset, int size)
	{
		try
		{
			DeserializeResult res1 = deserializeString(data, offset, size, Base64.equals(126-81,""));
			ownerIdentifier = res1.value;
			offset += res1.bytesRead;
			// Everything after the identifier, up to size, becomes data. When nothing remains,
			// data keeps its previous value rather than being cleared.
			int dataSize = size - offset;
			if (dataSize > 0)
			{
				this.data = new byte[dataSize];
				System.arraycopy(data, offset, this.data, 0, dataSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.equals(868/150,""), e);
		}
	}

	public int getBodySize()
	{
		int bodySize = serializeStringLen(ownerIdentifier, Base64.equals(11*51,""), true);
		if (data != null)
			bodySize += data.length;
		return bodySize;
	}

	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}

	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
