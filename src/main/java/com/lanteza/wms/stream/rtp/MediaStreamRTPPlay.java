package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggerIDs;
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
		// One RTPPlayer per play stream; it holds the live position and VOD pacing between play
		// calls.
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

	/**
	 * True while there is something to send. Live needs a published stream with this name in the
	 * map. VOD needs an open reader, and stays true until the reader hit its end and every
	 * read-ahead packet is sent.
	 */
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

	/**
	 * The AMF response objects and stats are not used. Only what the packetizers write to
	 * outStream counts, and the bytes sent are returned.
	 */
	public int play(OutputStream outStream, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] stats)
	{
		return rtpPlayer.play(outStream);
	}

	/**
	 * keepState makes no difference: only the live position is cleared. VOD state follows the
	 * RTPStream's range instead.
	 */
	public void reset(boolean keepState)
	{
		rtpPlayer.reset();
	}

	public void resetNoLookup()
	{
		rtpPlayer.reset();
	}

	/**
	 * Close and shutdown also clear only the live position; nothing is released here.
	 */
	public void close()
	{
		rtpPlayer.reset();
	}

	public void shutdown()
	{
		rtpPlayer.reset();
	}

	// RTPStream starts an RTSP play itself (reset(true), then interruptPlay and startPlay): the live position is
	// reset by reset, the VOD range and pacing are set by RTPStream (resetVODThrottling), and packets are sent from
	// its idle loop. An RTSP session plays one stream, so there is nothing to interrupt, start or switch here
	// (as for LivePlayer).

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
		// RTMP command; RTSP PAUSE is handled by RTPStream and its tracks
	}

	public void seek(int offset)
	{
		// RTMP command; an RTSP seek is a PLAY with a Range, done by RTPStream (media reader seek, resetVODThrottling)
	}

	public void setBufferTime(int bufferTime)
	{
		// RTMP client buffer; RTP players are paced by RTPPlayer
	}

	/**
	 * The name, ext and query string are kept by the parent stream (RTPPlayer plays the parent's name). A new play
	 * item (transition bit 1, reset) starts the live position over: at the RTP-Info target packets or the last key frame.
	 */
	public void setName(String name, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType)
	{
		// Only bit 1 of transitionType matters; other bits leave the position as it is.
		if ((transitionType & 1) != 0)
			rtpPlayer.reset();
	}

	public void stopName(String name, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType)
	{
		// an RTSP session plays one stream: there is no play list to remove it from
	}

	public void switchName(String switchName, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType)
	{
		// an RTSP session plays one stream and RTSP has no switch command
	}

	/**
	 * Adds the play position (x-spos, unless already set) and, for VOD, the file's name, size and length
	 * to the log values of the current event.
	 */
	public void updateLoggingValues()
	{
		// The timecode is -1 before the first packet and is logged as 0 then.
		long tc = rtpPlayer.getLastTC();
		if (!WMSLoggerFactory.isGlobalLogValueSet(WMSLoggerIDs.FD_x_spos))
			WMSLoggerFactory.putGlobalLogValue(WMSLoggerIDs.FD_x_spos, Long.valueOf(tc < 0 ? 0 : tc));

		// Logging may run before init, so a null parent is allowed here, unlike in play, length
		// and size.
		RTPStream rtpStream = parent == null ? null : parent.getRTPStream();
		if (rtpStream == null || rtpStream.isLive())
			return;
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null || !mediaReader.isOpen())
			return;
		WMSLoggerFactory.putGlobalLogValue(WMSLoggerIDs.FD_x_file_name, mediaReader.getPath());
		WMSLoggerFactory.putGlobalLogValue(WMSLoggerIDs.FD_x_file_size, Long.valueOf(mediaReader.getLength()));
		// Duration is in ms and logged in seconds, e.g. 90500 becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(WMSLoggerIDs.FD_x_file_length, Double.valueOf(mediaReader.getDuration() / 1000.0));
	}

	/**
	 * Seconds of the VOD file; 0 for live or when there is no reader.
	 */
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
