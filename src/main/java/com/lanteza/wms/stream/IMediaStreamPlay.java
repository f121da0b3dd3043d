/*
 * Contract for the playback side of a stream. init binds it to a parent stream and a stream map,
 * and setName, switchName and stopName set or change what plays, with start, end and transition
 * values. Pause, seek and interrupt control playback, and the output-stream form of play writes
 * audio, video and data using the given AMF objects and stats array.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	void close();
	IMediaStream getParent();
	void init(IMediaStream vstream, MediaStreamMap mediaStreamMap);
	void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	void interruptPlay();
	double length();
	void pause(int isPaused, long bytes);
	void pauseRaw(int isPaused, long bytes);
	boolean play();
	int play(OutputStream outStream, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] stats);
	void reset(boolean keepState);
	void resetNoLookup();
	void seek(int offset);
	void setBufferTime(int bufferTime);
	void setName(String name, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType);
	void shutdown();
	long size();
	void startPlay();
	void stopName(String name, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType);
	void switchName(String switchName, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType);
	void switchPlay();
	void updateLoggingValues();
}
