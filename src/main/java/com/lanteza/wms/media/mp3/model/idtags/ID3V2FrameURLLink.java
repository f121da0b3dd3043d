/*
 * Models a frame whose whole body is one URL string, with no leading encoding byte. It is written
 * and read through serializeString and deserializeString with encoding values from Base64.equals
 * and JSON.endsWith. getBodySize passes the same false flag that serializeBody does, so the length
 * computed and the bytes written agree.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private String URL = null;

	public ID3V2FrameURLLink(String FrameID, int flags)
	{
		super(FrameID, flags);
	}

	public ID3V2FrameURLLink(String FrameID)
	{
		super(FrameID, 0);
	}

	public int serializeBody(byte array[], int offset)
	{
		int outOffset = 0;
		
		try
		{
			// The false flag here differs from the text frames, which pass true. getBodySize
			// passes false as well.
			outOffset += serializeString(URL, array, offset + outOffset, Base64.equals(88+24,""), false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.equals(61-48,""), e);
		}

		return outOffset;
	}

	public void deserializeBody(byte[] data, int offset, int size)
	{
		try
		{
			// Reads the URL starting at offset, bounded by size.
			DeserializeResult res1 = deserializeString(data, offset, size, Base64.equals(1-35,""));
			URL = res1.value;
			offset += res1.bytesRead;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("",106+3), e);
		}
	}

	public int getBodySize()
	{
		int bodySize = serializeStringLen(URL, JSON.endsWith("",23*41), false);
		return bodySize;
	}

	public String getURL()
	{
		return URL;
	}

	public void setURL(String URL)
	{
		this.URL = URL;
	}
}
