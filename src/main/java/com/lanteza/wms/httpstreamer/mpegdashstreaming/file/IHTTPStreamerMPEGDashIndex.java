/*
 * Declares a DASH index for one HTTP streaming session. init sets it up with the file path, the
 * stream extension and name, the play start, duration and seek, and a caption request. It offers
 * open, indexFile and close. Manifests are looked up by format and manifest version and chunks by
 * MPEGDashChunkId. It also reports stream names, the stream count and properties.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerMPEGDashIndex
{
	void close();
	/**
	 * Bitrates are offered in two forms: as Long values here and as strings in the next method.
	 */
	List<Long> getBitratesLongs();
	List<String> getBitratesStrings();
	MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId);
	IHTTPStreamerSession getHttpStreamerSession();
	MPEGDashProfileManifest getManifest(int format, int manifestVersion);
	int getNumStreams();
	WMSProperties getProperties();
	String getStreamName();
	List<String> getStreamNames();
	boolean indexFile(IHTTPStreamerSession httpSession, String streamExt);
	void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamSession, String filePath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest captionRequest, String vodTranscodeNGRP);
	void open();
}
