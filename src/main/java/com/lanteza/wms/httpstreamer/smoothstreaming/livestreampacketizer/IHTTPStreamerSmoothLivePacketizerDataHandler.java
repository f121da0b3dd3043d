/*
 * Declares a callback taking an AMF data packet during chunk filling.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

public interface IHTTPStreamerSmoothLivePacketizerDataHandler
{
	void onFillChunkDataPacket(AMFPacket packet);
}
