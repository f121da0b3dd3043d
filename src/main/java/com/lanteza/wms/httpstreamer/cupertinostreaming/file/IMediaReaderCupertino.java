/*
 * Declares a media reader for HLS. indexFile indexes the media into an index. fillChunk writes one
 * index item's media into a chunk for a chosen rendition, given the measured bitrate, the ID3
 * frames for this and the next segment, an encryptor and whether to use a temporary file name.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

public interface IMediaReaderCupertino
{
	void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition selectedRendition, long measuredRenditionBitrate, ID3Frames segmentFrames, ID3Frames nextSegmentFrames, ICupertinoEncryptor encryptor, boolean useTemporaryFileName);
	void indexFile(IHTTPStreamerCupertinoIndex index);
}
