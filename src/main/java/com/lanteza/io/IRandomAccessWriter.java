package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Random access to one media item for writing (position, direction and the item's identity).
 */
public interface IRandomAccessWriter
{
	/**
	 * Takes the same identity parameters as IRandomAccessReader.init.
	 */
	void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);
	void open() throws IOException;
	void close() throws IOException;
	boolean isOpen();
	long getFilePointer();
	void seek(long pos);
	/**
	 * The direction constants are defined on IRandomAccessReader.
	 */
	int getDirecton();
	void setDirecton(int direction);
	String getBasePath();
	String getMediaName();
	String getMediaExtension();
	String getPath();
	boolean exists();
	long lastModified();
	long length();
}
