/*
 * Represents a fixed eight-byte frame body: a three-byte buffer size, one flag byte and a
 * four-byte offset value, written and read in that order through BufferUtils. getBodySize always
 * reports 8, matching serializeBody. deserializeBody reads each field only while enough bytes
 * remain, so a short body keeps the defaults or the earlier values of the unread fields.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	/**
	 * This is the default buffer size, used when no value is set or when the body is too short to
	 * supply one.
	 */
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0;

	public ID3V2FrameRecommendedBufferSize(String FrameID, int flags)
	{
		super(FrameID, flags);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(JSON.endsWith("",654/113), 0);
	}

	public int serializeBody(byte array[], int offset)
	{
		int outOffset = 0;

		try
		{
			// Three bytes hold values up to 16777215, which is 2^24 - 1. Larger values are not
			// checked here before conversion.
			BufferUtils.intToByteArray(bufferSize, array, offset + outOffset, 3);
			outOffset +=3;
			array[offset + outOffset] = (byte) (embeddedFlag & 0xFF);
			outOffset++;
			BufferUtils.longToByteArray(offsetToNextTag, array, offset + outOffset, 4);
			outOffset +=4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.equals(39-7,""), e);
		}

		return outOffset;
	}

	public void deserializeBody(byte[] data, int offset, int size)
	{
		try
		{
			// Each nested test guards the next field, so parsing stops at the first field that
			// would run past size.
			if (offset + 3 < size)
			{
				bufferSize = BufferUtils.byteArrayToInt(data, offset, 3);
				offset += 3;
	
				if (offset + 1 <= size)
				{
					embeddedFlag = (byte) (data[offset] & 0xFF); 
					offset +=1;
	
					if (offset + 4 <= size)
					{
						offsetToNextTag = BufferUtils.byteArrayToLong(data, offset, 4);
						offset +=4;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.equals(604/174,""), e);
		}
	}

	public int getBodySize()
	{
		// The sum 3 + 1 + 4 mirrors the three fields that serializeBody writes.
		int bodySize = 3 + 1 + 4;
		return bodySize;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}
}
