/*
 * Declares an HDS index for one HTTP streaming session. init sets it up with the input file, the
 * stream extension and name, the play start, duration and seek, and a caption request. It offers
 * open, indexFile and close, plus a playlist string and per-stream abst bytes. It also gives
 * bitrates, stream names in raw and plain form, and chunks looked up by stream ID and chunk ID.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	String bitrateStrToStreamName(String bitrateStr);
	void close();
	byte[] getABSTData(String streamName);
	List<Long> getBitrates();
	LiveStreamPacketizerSanJoseChunk getChunk(int streamID, long chunkID);
	IHTTPStreamerSession getHttpStreamerSession();
	String getPlaylistStr();
	List<String> getStreamNames();
	List<String> getStreamNamesRaw();
	void indexFile(IHTTPStreamerSession httpSession);
	void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String inFile, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest captionRequest, String vodTranscodeNGRP);
	boolean isReloadMediaList();
	void open();
}
