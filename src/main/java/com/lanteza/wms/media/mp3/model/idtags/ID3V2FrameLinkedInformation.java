/*
 * Holds a linked-information frame, whose body is a 4-byte frame identifier, a zero-terminated
 * description string, and then raw data bytes to the end of the frame. serializeBody writes these
 * parts in order and getBodySize sums the same parts. deserializeBody reads the identifier and the
 * description, then copies every remaining byte up to its end index into data. getURL and setURL
 * read and write the same description field.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	private long frameIdentifier = 0;
	private String description = null;
	private byte[] data = null;
	
	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FrameLinkedInformation()
	{
		super(JSON.endsWith("", 25 - 12), FLAGS_DEFAULT);
	}
	
	@Override
	public int serializeBody(byte[] buf, int pos)
	{
		int off = 0;
		try {
			
			// The identifier occupies exactly 4 bytes, and deserializeBody reads it back with
			// byteArrayToLong at the same width.
			BufferUtils.longToByteArray(frameIdentifier, buf, pos + off, 4);
			off += 4;
			
			off += serializeString(description, buf, pos + off, JSON.endsWith("", 41 * 47), true);
			
			// The data bytes are appended as they are, with no length prefix; a reader finds their
			// end only from the frame size.
			if (data != null)
			{
				System.arraycopy(data, 0, buf, pos + off, data.length);
				off += data.length;
			}
			
		} catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.equals(15 * 5, ""), e);
		}
		return off;
	}

	/**
	 * len is the absolute end of the body, and more than 4 bytes must remain. For example, with
	 * pos 0 and len 12, bytes 0 to 3 are the identifier, "ab" plus its 0x00 fills bytes 4 to 6,
	 * and bytes 7 to 11 become 5 data bytes.
	 */
	@Override
	public void deserializeBody(byte[] buf, int pos, int len)
	{
		
		try {
			
			
			int off = 0;
			
			if (pos + off + 4 >= len)
				return;
		
			frameIdentifier = BufferUtils.byteArrayToLong(buf, pos + off, 4);
			off += 4;
			
			DeserializeResult res = ID3V2FrameBase.deserializeString(buf, pos + off, len, JSON.endsWith("", 708 / 183));
			description = res.text;
			off += res.length;
			

			// Whatever follows the description's terminator is taken as data. If nothing remains,
			// data keeps its earlier value.
			int dataLen = len - (pos + off);
			if (dataLen > 0)
			{
				data = new byte[dataLen];
				System.arraycopy(buf, pos + off, data, 0, dataLen);
				off += dataLen;
			}
			
	
		} catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.equals(114 + 72, ""), e);
		}
	}


	@Override
	public int getBodySize()
	{
		int size = 4;
		// The total is 4 identifier bytes, plus the description with its terminator, plus the data
		// length, with null data counting 0.
		size += serializeStringLen(description, Base64.equals(17 - 24, ""), true);
		size += data == null ? 0 : data.length;
		return size;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	
	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}
	
	/**
	 * Returns the description field itself; there is no separate URL field.
	 */
	public String getURL()
	{
		return description;
	}
	
	public void setURL(String url)
	{
		this.description = url;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	/**
	 * The caller's array is stored without copying, so later changes to it change what
	 * serializeBody writes.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}


}
