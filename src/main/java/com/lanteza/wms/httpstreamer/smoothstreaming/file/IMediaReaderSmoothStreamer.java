/*
 * Declares a Smooth Streaming media reader. init binds it to an application instance, stream,
 * storage directory and stream name, and open opens a named stream. indexEntry indexes one entry,
 * and audio or video fragments are read for an entry from a start and type. Setters pass the
 * session, the audio and video flags and the media version numbers.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaReaderSmoothStreamer
{
	SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long inStart, int type);
	SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long inStart, int type);
	void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry);
	void init(IApplicationInstance appInstance, IMediaStream stream, String streamTypeStr, String storageDir, String streamName);
	void open(String storageDir, String streamName);
	void setHttpStreamerSession(IHTTPStreamerSession httpSession);
	void setSmoothAudio(boolean isAudio);
	void setSmoothStreamingMediaMajorVersion(int smoothMajorVersion);
	void setSmoothStreamingMediaMinorVersion(int smoothMinorVersion);
	void setSmoothVideo(boolean isVideo);
}
