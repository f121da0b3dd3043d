/*
 * Defines byte-level random access to one media item: init names it by application instance,
 * stream, base path, name and extension, open and close bracket its use, and seek, read and the
 * file pointer move through it.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Random read access to one media item (file, HTTP resource, memory, cache).
 */
public interface IRandomAccessReader
{
	/**
	 * Values taken and returned by setDirecton and getDirecton.
	 */
	public static final int DIRECTION_FORWARD = 1;
	public static final int DIRECTION_BACKWARD = -1;

	void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);
	void open() throws IOException;
	void close() throws IOException;
	boolean isOpen();
	long getFilePointer();
	void seek(long pos);
	int read(byte[] buf, int off, int len);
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
