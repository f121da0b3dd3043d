/*
 * Adds metadata packets and a pause event that carries a long location instead of a double.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	void onMetaData(IMediaStream stream, AMFPacket dataPacket);
	void onPauseRaw(IMediaStream stream, boolean isPause, long location);
}
