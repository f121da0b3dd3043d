/*
 * Contract of a live stream transcoder that takes the packets and onMetaData of a source stream
 * and sends its output through the Publishers it returns. LiveStreamTranscoderBase implements init
 * by laying the application instance's transcoder properties over those of the definition. Unlike
 * the packetizer contract, close and shutdown take the stream as an argument.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.List;

public interface ILiveStreamTranscoder
{
	void close(IMediaStream stream);
	LicenseHolder getLicenseHolder();
	WMSProperties getProperties();
	List<Publisher> getPublishers();
	void handleOnMetadata(IMediaStream stream, AMFPacket packet, long baseTimecode, boolean receiveAudio);
	void handlePacket(IMediaStream stream, AMFPacket packet);
	void init(String streamName, IMediaStream stream, String name, IApplicationInstance appInstance, LiveStreamTranscoderItem item);
	boolean isTemplateLoaded();
	void resetStream(IMediaStream stream);
	void setTranscoderType(int theType);
	void shutdown(IMediaStream stream);
}
