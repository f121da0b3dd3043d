/*
 * Defines character read access to one named text item: init takes the application instance,
 * stream, base path and name with no extension, open and close bracket the reads, and read and
 * ready may throw IOException.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Character read access to one text item (caption files and the like).
 */
public interface ITextReader
{
	void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);
	void open() throws IOException;
	void close() throws IOException;
	boolean isOpen();
	int read(char[] cbuf, int off, int len) throws IOException;
	boolean ready() throws IOException;
	String getBasePath();
	String getMediaName();
	String getPath();
	boolean exists();
	long lastModified();
	long length();
}
