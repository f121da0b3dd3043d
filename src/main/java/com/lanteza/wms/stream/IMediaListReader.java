package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

/**
 * Reads a media list, set up by a media reader item and properties.
 */
public interface IMediaListReader
{
	void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	void setProperties(WMSProperties props);
	// the media list read from the item given to init (null if it cannot be read)
	MediaList getMediaList();
}
