/*
 * Holds a frame body as an uninterpreted byte array and copies it out on serialize and in on
 * deserialize without parsing it. getBodySize reports the array length, or zero when no data is
 * set, which matches what serializeBody writes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;
	
	public ID3V2FrameRawBytes(String FrameID, int flags)
	{
		super(FrameID, flags);
	}
	
	public ID3V2FrameRawBytes(String FrameID)
	{
		super(FrameID, 0);
	}
	
	public int serializeBody(byte array[], int offset)
	{
		int outOffset = 0;
		
		try
		{
			if (data != null)
			{
				System.arraycopy(data, 0, array, offset+outOffset, data.length);
				outOffset += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.equals(59-46,""), e);
		}
		
		return outOffset;
	}
	
	public void deserializeBody(byte [] data, int offset, int end)
	{
		
		// Here the third argument is an end position, not a length: the bytes from offset up to
		// end are copied. When offset is at or past end, data is left unchanged.
		if (offset < end)
		{
			int dataSize = end - offset;
			this.data = new byte[dataSize];
			System.arraycopy(data, offset, this.data, 0, dataSize);
		}
	}
	
	public int getBodySize()
	{
		int bodySize = 0;
		
		if (data != null)
			bodySize += data.length;
		
		return bodySize;
	}
	

}
