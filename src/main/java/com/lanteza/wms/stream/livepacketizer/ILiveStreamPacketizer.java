/*
 * Contract of a live stream packetizer. LiveStreamPacketizerRunner uses the last four methods:
 * when getAndSetStartStream returns something other than the given stream it calls startStream,
 * then handlePacket for each packet, or resetStream for a timecode reset.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	int getLiveStreamPacketizerId();
	void setLiveStreamPacketizerId(int id);
	WMSProperties getProperties();
	long getRepeaterLastSeqence();
	void setRepeaterEdge(boolean isRepeaterEdge);
	void shutdown();
	IMediaStream getAndSetStartStream(IMediaStream stream);
	void startStream(IMediaStream stream);
	void handlePacket(IMediaStream stream, AMFPacket packet);
	void resetStream(IMediaStream stream);
}
