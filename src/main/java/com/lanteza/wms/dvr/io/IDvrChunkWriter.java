/*
 * Declares the byte-writing counterpart for one DVR media chunk, bound by init to its chunk name.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface IDvrChunkWriter
{
	void close();
	void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem dvrFileSystem, String mediaChunkName);
	void open();
	void write(byte[] bytes, int offset, int len);
}
