/*
 * Declares the calls a live play stream makes on its sending side. Setup takes the stream and the
 * stream map. There are play overloads with and without an explicit stream, some writing audio,
 * video and data objects to an output stream with a long array and returning an int. Naming calls
 * (set, switch, stop) carry start, length and a transition value. The rest covers pause, seek,
 * buffer time, reset, shutdown, close and length and size queries.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * The sending side of a live play stream (LivePlayer, NullLivePlayer and repeater players),
 * driven by MediaStreamLivePlayAbstract.
 */
public interface ILivePlayer
{
	void init(IMediaStream stream, MediaStreamMap streams);
	int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sent);
	int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sent);
	boolean play(IMediaStream stream);
	boolean play();
	void close();
	void resetNoLookup();
	void reset(boolean keepState);
	void pause(int position, long elapsed);
	void pauseRaw(int position, long elapsed);
	void seek(int position);
	void setBufferTime(int bufferTime);
	void shutdown();
	void stopName(String streamName, String url, String host, String type, double start, double len, int transition);
	void switchName(String streamName, String url, String host, String type, double start, double len, int transition);
	void setName(String streamName, String url, String host, String type, double start, double len, int transition);
	void startPlay();
	void switchPlay();
	void interruptPlay();
	void updateLoggingValues();
	double length();
	long size();
}
