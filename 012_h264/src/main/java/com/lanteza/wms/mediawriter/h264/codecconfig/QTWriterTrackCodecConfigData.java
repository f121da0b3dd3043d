package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.List;

public class QTWriterTrackCodecConfigData
{
	public void addDataType(Object atype)
	{
	}

	public List getDataTypes()
	{
		return null;
	}

	public int parse(byte[] buf)
	{
		return 0;
	}
}
