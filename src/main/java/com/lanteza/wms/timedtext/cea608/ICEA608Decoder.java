/*
 * A CEA-608 decoder, as handed to listeners, exposes only its media stream.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.stream.IMediaStream;

public interface ICEA608Decoder
{
	IMediaStream getStream();
}
