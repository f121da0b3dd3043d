/*
 * Contract for a caption file reader of one media item. It has methods to set it up, open and
 * close it, check that it exists and has valid contents, and return its parsed representation.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

public interface ITimedTextReader
{
	void close();
	boolean exists();
	String getMediaExtension();
	String getPath();
	TimedTextRepresentation getTimedText();
	boolean hasValidContents();
	void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName);
	boolean isOpen();
	void open();
	void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	void setProperties(WMSProperties properties);
}
