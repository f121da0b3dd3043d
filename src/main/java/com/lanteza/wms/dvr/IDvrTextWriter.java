/*
 * Declares the writing side of DVR text media. Its init takes the same bindings as the reader, and
 * setAppend turns appending on or off.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

public interface IDvrTextWriter
{
	void close();
	void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem dvrFileSystem, String mediaName);
	void open();
	void setAppend(boolean append);
	void write(String text);
}
