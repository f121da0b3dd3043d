package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaListReader
{
	void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	void setProperties(WMSProperties props);
}
