package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * The codec of every host port (and of outgoing NetConnections): RtmpRequestDecoder classifies and
 * decodes what comes in (RTMP, RTMPT, HTTP, RTSP, SIP), RtmpResponseEncoder writes RtmpResponseMessages out.
 * Both are registered by class, so each session gets its own decoder and encoder instance.
 */
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	/**
	 * Takes no arguments: the server builds a new factory for each bound host port's filter chain.
	 */
	public RtmpServerProtocolCodecFactory()
	{
		super.register(RtmpRequestDecoder.class);
		super.register(RtmpResponseEncoder.class);
	}
}
