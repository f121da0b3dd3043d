package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample description of a data track: one sample entry (of 8 bytes after its header:
 * reserved and data reference index) for each data type.
 */
public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	/** atom header (8), reserved (6), data reference index (2) */
	public static final int ENTRY_HEADER_SIZE = 16;

	private final List<String> dataTypes = new ArrayList<String>();
	private int dataReferenceIndex = 1;

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	/** reads a data sample entry atom; returns the bytes read or 0 */
	public int parse(byte[] buf)
	{
		// Null or short input returns 0 and keeps the index at its default of 1.
		if (buf == null || buf.length < ENTRY_HEADER_SIZE)
			return 0;
		// The index is the last two bytes of the 16-byte header: after the 8-byte atom header and
		// 6 reserved bytes, at offsets 14 and 15.
		dataReferenceIndex = BufferUtils.byteArrayToInt(buf, 14, 2);
		return ENTRY_HEADER_SIZE;
	}

	public int getDataReferenceIndex()
	{
		return dataReferenceIndex;
	}
}
