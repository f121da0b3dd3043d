/*
 * Callbacks for the creation and initialisation of a live stream packetizer, both given the stream
 * name, and for its destruction.
 */
package com.lanteza.wms.stream.livepacketizer;

public interface ILiveStreamPacketizerActionNotify
{
	void onLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
	void onLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);
	void onLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
}
