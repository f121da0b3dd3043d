/*
 * Holds public audioBitrate, maxWidth and maxHeight values for a Smooth Streaming VOD transcode
 * index, all zero until written.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

public class HTTPStreamerSmoothStreamerTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	public int audioBitrate = 0;
	public int maxWidth = 0;
	public int maxHeight = 0;
}
