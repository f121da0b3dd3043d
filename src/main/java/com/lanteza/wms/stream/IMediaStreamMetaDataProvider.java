/*
 * Called when a stream starts, with a packet list and the requested timecode.
 */
package com.lanteza.wms.stream;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	void onStreamStart(List packets, long reqTC);
}
