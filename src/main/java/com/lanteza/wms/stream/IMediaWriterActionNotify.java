/*
 * Listener told of metadata being added for an FLV write and of a finished write, along with its
 * output file.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

public interface IMediaWriterActionNotify
{
	void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData);
	void onWriteComplete(IMediaStream stream, File outFile);
}
