/*
 * Adds alias resolution that also knows who is asking. A play alias can be resolved with the
 * client, HTTP streamer session, RTP session or live stream packetizer behind the request, and a
 * stream alias with the media caster. The inherited two-argument forms remain abstract, so an
 * implementation must supply both sets.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IMediaStreamNameAliasProvider2 extends IMediaStreamNameAliasProvider
{
	String resolvePlayAlias(IApplicationInstance appInstance, String streamNameStr, IClient client);
	String resolvePlayAlias(IApplicationInstance appInstance, String streamNameStr, IHTTPStreamerSession httpSession);
	String resolvePlayAlias(IApplicationInstance appInstance, String streamNameStr, RTPSession rtpSession);
	String resolvePlayAlias(IApplicationInstance appInstance, String streamNameStr, ILiveStreamPacketizer liveStreamPacketizer);
	String resolveStreamAlias(IApplicationInstance appInstance, String streamNameStr, IMediaCaster mediaCaster);
}
