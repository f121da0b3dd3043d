/*
 * Declares a DASH media reader that indexes into an index item, fills chunks for single segment
 * items, and closes.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;

public interface IMediaReaderMPEGDash
{
	void close();
	void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem dashIndexItem, MPEGDashDashChunk chunk);
	void indexFile(HTTPStreamerMPEGDashIndexItem indexItem);
}
