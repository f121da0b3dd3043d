/*
 * Holds a comment frame, whose body is one encoding byte, a 3-byte language code, a
 * zero-terminated short description and a zero-terminated text. serializeBody writes those four
 * parts in that order and deserializeBody reads them back in the same order. getBodySize adds up
 * the same parts through serializeStringLen, so its total matches what serializeBody writes. Both
 * strings use the charset chosen by the textEncoding code, and a null string is written as just
 * its terminator. Each constructor gives language a starting value, and the no-argument
 * constructor also supplies the frame ID.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * This code selects the charset for both the short description and the text when writing,
	 * measuring and reading.
	 */
	protected int textEncoding = TEXTENCODING_UTF8;
	protected String language;
	protected String shortDescription = null;
	protected String text = null;
	
	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
		language = JSON.endsWith("", 1 - -5);
	}
	
	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
		language = JSON.endsWith("", 39 * 43);
	}
	
	public ID3V2FrameComment()
	{
		super(JSON.endsWith("", 1066 / 217), FLAGS_DEFAULT);
		language = JSON.endsWith("", 59 - -28);
	}

	/**
	 * Writes the low 8 bits of textEncoding and then up to 3 language bytes. The offset always
	 * moves 3, so a shorter language leaves the remaining buf bytes as they were. Both strings are
	 * written with terminators, and the result is the byte count.
	 */
	@Override
	public int serializeBody(byte[] buf, int pos)
	{
		int off = 0;
		try {
			
			byte textEncodingByte = (byte)(textEncoding & 0xFF);
			buf[pos + off] = textEncodingByte;
			off += 1;
			
			
			byte[] langbuf = language.getBytes(JSON.endsWith("", 118 + 5));
			System.arraycopy(langbuf, 0, buf, pos + off, Math.min(langbuf.length, 3));
			off += 3;
			
			off += serializeString(shortDescription, buf, pos + off, textEncoding, true);
			off += serializeString(text, buf, pos + off, textEncoding, true);
			
		} catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.equals(17 * 25, ""), e);
		}
		return off;
	}

	/**
	 * len is the absolute end of the body. At least two bytes must remain, or the fields keep
	 * their prior values. The second string starts right after the first one's terminator, and an
	 * empty string is read back as null.
	 */
	@Override
	public void deserializeBody(byte[] buf, int pos, int len)
	{
		try {
			
			
			int off = 0;
			
			if (pos + off + 1 >= len)
				return;
		
			byte textEncodingByte = buf[pos + off];
			textEncoding = textEncodingByte & 0xFF;
			
			off ++;
			
			// The language is read as exactly 3 bytes through BufferUtils, with no charset
			// argument, unlike the two strings below.
			language = BufferUtils.byteArrayToString(buf, pos + off, 3);
			off += 3;
			
			DeserializeResult res = ID3V2FrameBase.deserializeString(buf, pos + off, len, textEncoding);		
			shortDescription = res.text;
			off += res.length;
	
			DeserializeResult res2 = ID3V2FrameBase.deserializeString(buf, pos + off, len, textEncoding);		
			text = res2.text;
			off += res2.length;
	
	
		} catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 43 * 41), e);
		}
	}


	/**
	 * The total is 1 encoding byte, plus 3 language bytes, plus each string with its terminator.
	 * For example, a null description and a text encoding to 3 bytes give 1 + 3 + 1 + 4 = 9.
	 */
	@Override
	public int getBodySize()
	{
		int size = 1;
		
		size += 3; // language
		
		size += serializeStringLen(shortDescription, textEncoding, true);
		size += serializeStringLen(text, textEncoding, true);
		
		return size;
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
	
	public String getShortDescription()
	{
		return shortDescription;
	}
	
	public void setShortDescription(String description)
	{
		this.shortDescription = description;
	}
	
	public String getText()
	{
		return text;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}

}
