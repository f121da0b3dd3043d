/*
 * Declares an HDS media reader that indexes into an index item, fills a chunk for one fragment and
 * bitrate, and closes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

public interface IMediaReaderSanJose
{
	void close();
	void fillChunk(HTTPStreamerSanJoseIndexItem _id3item, IHTTPStreamerSanJoseIndexItem _indexItem, LiveStreamPacketizerSanJoseChunk _chunk, int _bitrate);
	void indexFile(HTTPStreamerSanJoseIndexItem indexItem);
}
