package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Turns a live data packet (AMF event) into ID3 frames to be carried in the HLS chunk.
 */
public interface IHTTPStreamerCupertinoLivePacketizerDataHandler
{
	/**
	 * Leaving id3Frames empty means the packet adds nothing to the chunk.
	 */
	void onFillChunkDataPacket(CupertinoPacketHolder packetHolder, AMFPacket packet, ID3Frames id3Frames);
}
