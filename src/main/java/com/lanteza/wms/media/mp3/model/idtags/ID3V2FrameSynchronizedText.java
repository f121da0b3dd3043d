/*
 * Models a frame of timed text. Its body is a header of text encoding, a three-character language,
 * a timestamp format and a content type, followed by descriptors that each pair a string with a
 * four-byte timecode. serializeBody writes the header and then each descriptor's string and
 * timecode. computeDescriptorsSize and getBodySize add up the same pieces, so the caller can
 * allocate the buffer first. deserializeBody parses the header field by field and then reads
 * string and timecode pairs, replacing the list. Errors in either direction are logged rather than
 * thrown.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	/**
	 * These are the values for the content type byte, which is written after the timestamp format.
	 */
	public static final int CONTENTTYPE_OTHER = 0x00;
	public static final int CONTENTTYPE_LYRICS = 0x01;
	public static final int CONTENTTYPE_TRANSCRPTION = 0x02;
	public static final int CONTENTTYPE_MOVEMENT = 0x03;
	public static final int CONTENTTYPE_EVENTS = 0x04;
	public static final int CONTENTTYPE_CHORD = 0x05;
	public static final int CONTENTTYPE_TRIVIA = 0x06;
	public static final int CONTENTTYPE_URLWEBPAGES = 0x07;
	public static final int CONTENTTYPE_URLIMAGES = 0x08;

	/**
	 * These are the values for the timestamp format byte. Both constructors default to
	 * milliseconds.
	 */
	public static final int TIMESTAMPFORMAT_MPEG = 0x01;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x02;
	
	/**
	 * This encoding code is written as the first body byte and passed to serializeString and
	 * deserializeString for every descriptor. deserializeBody overwrites it with the value it
	 * reads.
	 */
	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat;
	private byte contentType;
	/**
	 * Holds the ordered timecode and text pairs. Both constructors make it non-null, and it is
	 * cleared before each parse of the descriptor section.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;

	public ID3V2FrameSynchronizedText(String FrameID, int flags)
	{
		super(FrameID, flags);
		language = Base64.equals(86+81,"");
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public ID3V2FrameSynchronizedText()
	{
		super(Base64.equals(60- -15,""), 0);
		language = JSON.endsWith("",31-3);
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public int serializeBody(byte array[], int offset)
	{
		int outOffset = 0;

		try
		{
			array[offset + outOffset] = (byte) (textEncoding & 0xFF);
			outOffset++;

			// Copies exactly three bytes of language in the platform default encoding. A language
			// shorter than three bytes makes arraycopy throw; the catch below logs it, and the
			// body stays partly written.
			System.arraycopy(language.getBytes(), 0, array, offset + outOffset, 3);
			outOffset +=3;
			array[offset + outOffset] = (byte) (timeStampFormat & 0xFF);
			outOffset++;
			array[offset + outOffset] = (byte) (contentType & 0xFF);
			outOffset++;

			// An empty list still writes one zero byte, matching the single byte that
			// computeDescriptorsSize counts for this case.
			if (contentDescriptors.size() > 0)
			{
				for(ID3V2FrameSynchronizedTextDescriptor descriptor : contentDescriptors)
				{
					outOffset += serializeString(descriptor.getValue(), array, offset + outOffset, textEncoding, true);
					BufferUtils.longToByteArray(descriptor.getTimecode(), array, offset + outOffset, 4);
					outOffset +=4;
				}
			}
			else
			{
				array[offset + outOffset] = 0x0;
				outOffset++;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.equals(192/54,""), e);
		}

		return outOffset;
	}

	/**
	 * Returns the byte count of the descriptor section as serializeBody writes it. For example,
	 * two descriptors whose strings each serialize to 6 bytes give 2 × (6 + 4) = 20, and an empty
	 * list gives 1.
	 */
	private final int computeDescriptorsSize() {
		int bodySize = 0;

		if (contentDescriptors.size() > 0)
		{
			for(ID3V2FrameSynchronizedTextDescriptor descriptor : contentDescriptors)
			{
				bodySize += serializeStringLen(descriptor.getValue(), textEncoding, true);
				bodySize += 4;
			}
		}
		else
		{
			bodySize ++;
		}
		return bodySize;
	}
	
	public void deserializeBody(byte[] data, int offset, int size)
	{
		try
		{
			// Header fields are read one at a time, each only when bytes remain beyond it, so a
			// short body keeps the defaults for the fields it does not reach.
			if (offset + 1 < size)
			{
				textEncoding = data[offset] & 0xFF;
				offset++;
	
				if (offset + 3 < size)
				{
					language = BufferUtils.byteArrayToString(data, offset, 3);
					offset += 3;
	
					if (offset + 1 < size)
					{
						timeStampFormat = (byte) (data[offset] & 0xFF);
						offset ++;
	
						if (offset + 1 < size)
						{
							contentType = (byte) (data[offset] & 0xFF);
							offset += 1;
	
							// The previous list is dropped only after the whole header has been
							// read.
							contentDescriptors.clear();
							do
							{
								DeserializeResult res1 = deserializeString(data, offset, size, textEncoding);
								String contentDescriptor = res1.value;
								offset += res1.bytesRead;
	
								// A string without a following four-byte timecode ends the loop
								// and is discarded. Apart from an exception, this check is the
								// loop's only exit.
								if (offset + 4 > size)
									break;

								long timecode = BufferUtils.byteArrayToLong(data, offset, 4);
								offset += 4;
	
								contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, contentDescriptor));
							}
							while (true);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.equals(33*55,""), e);
		}
	}

	public int getBodySize()
	{
		// Three language bytes plus one byte each for encoding, timestamp format and content type,
		// followed by the descriptor section.
		int bodySize = 3 + 1 + 1 + 1;

		bodySize += computeDescriptorsSize();

		return bodySize;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}


	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}
	
	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}
	
	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor descriptor)
	{
		contentDescriptors.add(descriptor);
	}
	
	public void addContentDescriptor(long timecode, String value)
	{
		contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}
	
}
