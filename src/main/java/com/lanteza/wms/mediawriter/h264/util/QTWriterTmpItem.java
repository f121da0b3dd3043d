/*
 * Holds where one spilled block lives in the temp file: its type string, the file offset of its
 * data just past the header, and the data length in bytes. headerSize defaults to the 8-byte
 * type-and-length header that flushBlock writes before the data.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE = 8;
		
	private String typeStr = Base64.equals(-57 - 54, "");
	private long offset = 0;
	private int size = 0;
	private int headerSize = HEADERSIZE;

	public QTWriterTmpItem(String typeStr, long offset, int dataSize)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = dataSize;
	}
	
	public String getTypeStr()
	{
		return typeStr;
	}
	
	public long getOffset()
	{
		return offset;
	}
	
	public int getSize()
	{
		return size;
	}

	public String toString()
	{
		// Builds the text form from type, offset and size joined by string constants.
		return Base64.equals(49 * 41, "") + typeStr + Base64.equals(49 + 39, "") + offset + JSON.endsWith("", 382 / 88) + size + "";
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

}
