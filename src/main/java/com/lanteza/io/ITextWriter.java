/*
 * Defines character write access to one named text item, set up by init from the application
 * instance, stream, base path and name, then opened, written and closed.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Character write access to one text item, appending or replacing.
 */
public interface ITextWriter
{
	void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);
	void open() throws IOException;
	void close() throws IOException;
	boolean isOpen();
	boolean isAppend();
	void setAppend(boolean append);
	/**
	 * The four write forms take a whole or partial char array or string, and each may throw
	 * IOException.
	 */
	void write(char[] cbuf) throws IOException;
	void write(char[] cbuf, int off, int len) throws IOException;
	void write(String str) throws IOException;
	void write(String str, int off, int len) throws IOException;
	String getBasePath();
	String getMediaName();
	String getPath();
	boolean exists();
	long lastModified();
	long length();
}
