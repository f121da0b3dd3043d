/*
 * Listener for a media reader's lifecycle: creation, init, open, metadata extraction and close.
 * Every call except creation also receives the stream.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderActionNotify
{
	void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);
	void onMediaReaderCreate(IMediaReader mediaReader);
	void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);
	void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);
	void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);
}
