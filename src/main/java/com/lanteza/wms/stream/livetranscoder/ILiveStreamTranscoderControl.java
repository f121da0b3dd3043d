/*
 * Decides, per transcoder name and stream, whether the stream is transcoded.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoderControl
{
	boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream);
}
