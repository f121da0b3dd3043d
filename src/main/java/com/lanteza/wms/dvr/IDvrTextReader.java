/*
 * Declares a reader of DVR text media. Its init binds it to an application instance, a stream, a
 * file system and a media name, and read fills a caller's character buffer.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

public interface IDvrTextReader
{
	void close();
	boolean exists();
	void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem dvrFileSystem, String mediaName);
	long length();
	void open();
	int read(char[] text, int offset, int len);
}
