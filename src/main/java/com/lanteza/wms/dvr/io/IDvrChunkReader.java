/*
 * Declares a byte reader of one DVR media chunk, bound by init to an application instance, a
 * stream, a file system and a media name.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface IDvrChunkReader
{
	void close();
	String getMediaName();
	void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem dvrFileSystem, String mediaName);
	long length();
	void open();
	int read(byte[] bytes, int offset, int len);
}
