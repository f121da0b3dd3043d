/*
 * Models a user-defined text frame body: one encoding byte, then a description string and a value
 * string, both encoded with that code. serializeBody writes the three parts in that order, and
 * getBodySize adds the same three sizes. deserializeBody reads them back in the same order, each
 * string starting where the previous one ended. Exceptions are logged, and the partial result is
 * kept.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformationUserDefined extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String description=null;
	private String value=null;

	public ID3V2FrameTextInformationUserDefined(String FrameID, int flags)
	{
		super(FrameID, flags);
	}

	public ID3V2FrameTextInformationUserDefined(String FrameID)
	{
		super(FrameID, 0);
	}

	public ID3V2FrameTextInformationUserDefined()
	{
		// The no-arg constructor uses a fixed frame ID from Base64.equals and zero flags. The
		// other two constructors take the ID from the caller.
		super(Base64.equals(62-41,""), 0);
	}

	public int serializeBody(byte array[], int offset)
	{
		int outOffset = 0;
		
		try
		{
			array[offset + outOffset] = (byte) (textEncoding & 0xFF);
			outOffset++;
			// The description comes before the value because that is the order deserializeBody
			// expects.
			outOffset += serializeString(description, array, offset + outOffset, textEncoding, true);
			outOffset += serializeString(value, array, offset + outOffset, textEncoding, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("",7*31), e);
		}

		return outOffset;
	}

	public void deserializeBody(byte[] data, int offset, int size)
	{
		try
		{
			// Bodies of one byte or less are ignored, so encoding, description and value stay
			// unchanged.
			if (offset + 1 < size)
			{
				textEncoding = data[offset] & 0xFF;
				offset++;
	
				DeserializeResult res1 = deserializeString(data, offset, size, textEncoding);
				description = res1.value;
				offset += res1.bytesRead;
	
				// The value string starts just past the description, at the offset advanced by
				// bytesRead.
				DeserializeResult res2 = deserializeString(data, offset, size, textEncoding);
				value = res2.value;
				offset += res2.bytesRead;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.equals(-1-40,""), e);
		}
	}

	public int getBodySize()
	{
		// Counts the encoding byte plus both strings, sized with the same encoding and flag that
		// serializeBody uses.
		int bodySize = 1;
		bodySize += serializeStringLen(description, textEncoding, true);
		bodySize += serializeStringLen(value, textEncoding, true);

		return bodySize;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
