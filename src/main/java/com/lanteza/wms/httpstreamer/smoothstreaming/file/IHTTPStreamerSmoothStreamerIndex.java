/*
 * Declares a Smooth Streaming index for one session. init takes the play window and options, and
 * open, indexFile and close are offered. It gives a playlist string and stream names. Fragments
 * are fetched by type, stream, start time and a chunk-offset flag.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	void close();
	SmoothStreamerFileFragmentList getFragment(int typeId, int streamId, long start, boolean chunkOffset);
	String getPlaylistStr();
	List<String> getStreamNames();
	void indexFile();
	void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP);
	boolean isReloadMediaList();
	void open();
}
