/*
 * Contract between HTTP push code and a format-specific builder. The builder turns a live
 * packetizer's chunks into an output item and sends that item through an HTTP writer. It also
 * supplies the packetizer lock, the last chunk id, the chunk duration target, the timeouts and
 * retries, the ingest host and port, and the stream names.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IPushPublishHTTPOutputBuilder
{
	PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int channelId);
	IApplicationInstance getAppInstance();
	int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer);
	int getConnectionTimeout();
	String getDstStreamName();
	String getIngressDomain();
	int getIngressPort();
	int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer);
	String getLiveStreamPacketizerName();
	int getMaxRetries();
	/**
	 * The object to hold while reading the packetizer; the HDS builder returns its own lock for
	 * any other packetizer type.
	 */
	Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer);
	int getReadWriteTimeout();
	String getSrcStreamName();
	boolean isDebugLog();
	boolean isHttpWriterDebug();
	void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer);
	void sendOutput(PushPublishHTTPOutputItem output, HTTPByteWriter httpWriter, int chunksPerSequence);
}
