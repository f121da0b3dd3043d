/*
 * Maps a stream to the file to read from or to write to. The longer overloads take the stream
 * name, file extension and query string explicitly.
 */
package com.lanteza.wms.stream;

import java.io.File;

public interface IMediaStreamFileMapper
{
	File streamToFileForRead(IMediaStream stream);
	File streamToFileForRead(IMediaStream stream, String streamName, String fileExt, String queryStr);
	File streamToFileForWrite(IMediaStream stream);
	File streamToFileForWrite(IMediaStream stream, String streamName, String fileExt, String queryStr);
}
