package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Play class of the RTP (RTSP player) stream types: an RTPPlayer sends the live stream or the VOD
 * file of the play stream's RTPStream through the RTP packetizers of its tracks. RTPStream drives it
 * (play from its idle loop, RTP-Info target packets, VOD peek and pacing).
 */
public class MediaStreamRTPPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected RTPPlayer rtpPlayer = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
		this.streams = streams;
		this.rtpPlayer = new RTPPlayer(stream);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public RTPPlayer getInternalPlayer()
	{
		return rtpPlayer;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		rtpPlayer.setRTPTargetAudioPacketSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		rtpPlayer.setRTPTargetVideoPacketSeq(seq);
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		// RTP players read the local stream; there is no repeater side
	}

	public boolean play()
	{
		RTPStream rtpStream = parent.getRTPStream();
		if (rtpStream == null)
			return false;
		if (rtpStream.isLive())
			return streams.getStream(parent.getName()) != null;
		IMediaReader mediaReader = rtpStream.getMediaReader();
		return mediaReader != null && mediaReader.isOpen() && !rtpPlayer.isVODEnded();
	}

	public int play(OutputStream outStream, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] stats)
	{
		return rtpPlayer.play(outStream);
	}

	public void reset(boolean keepState)
	{
		rtpPlayer.reset();
	}

	public void resetNoLookup()
	{
		rtpPlayer.reset();
	}

	public void close()
	{
		rtpPlayer.reset();
	}

	public void shutdown()
	{
		rtpPlayer.reset();
	}

	// start, switch, interrupt, names, buffer time and logging values: RTPStream handles these for RTSP
	// (the stream name is on the parent stream; packets are sent from RTPStream's idle loop)

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void pause(int isPaused, long bytes)
	{
		// RTSP PAUSE/PLAY is handled by RTPStream (its play restarts with a new range)
	}

	public void pauseRaw(int isPaused, long bytes)
	{
	}

	public void seek(int offset)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void setName(String name, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType)
	{
	}

	public void stopName(String name, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType)
	{
	}

	public void switchName(String switchName, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType)
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		RTPStream rtpStream = parent.getRTPStream();
		if (rtpStream == null || rtpStream.isLive())
			return 0;
		IMediaReader mediaReader = rtpStream.getMediaReader();
		return mediaReader == null ? 0 : mediaReader.getDuration() / 1000.0;
	}

	public long size()
	{
		RTPStream rtpStream = parent.getRTPStream();
		if (rtpStream == null || rtpStream.isLive())
			return 0;
		IMediaReader mediaReader = rtpStream.getMediaReader();
		return mediaReader == null ? 0 : mediaReader.getLength();
	}
}
