package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a stream to an RTSP/RTP player: audio and video packets go through the RTP packetizers of
 * the RTPStream's audio and video tracks. Live: the packets of the published stream with the play
 * stream's name, from the RTP-Info target packets (or the last key frame) on. VOD: packets read from
 * the RTPStream's media reader, paced to real time from the start of the requested range
 * (resetVODThrottling) plus a read-ahead window; peekVODPackets reads the first packets ahead (to
 * learn the range start) and keeps them for sending.
 */
public class RTPPlayer
{
	/**
	 * Milliseconds past the real-time due point that VOD packets are read and sent early.
	 */
	public static final long VOD_READ_AHEAD = 1000;

	private IMediaStream stream = null;
	/**
	 * Own lock until setLock gives the stream's lock; a null lock keeps the current one.
	 */
	private Object lock = new Object();

	// live
	private long lastSeq = -1;
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;

	// timecode (ms) of the last packet handed to a packetizer, live or VOD
	private volatile long lastTC = -1;

	// VOD
	private PlaylistCursor vodCursor = new PlaylistCursor();
	private long[] vodStats = new long[8];
	private List<AMFPacket> vodPending = new ArrayList<AMFPacket>();
	private long vodStartTC = 0;
	private long vodRealStartTime = -1;
	private long vodLastTC = -1;
	private long vodLastReported = Long.MIN_VALUE;
	private boolean vodEnded = false;

	public RTPPlayer(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void setLock(Object streamLock)
	{
		if (streamLock != null)
			this.lock = streamLock;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		synchronized(lock)
		{
			targetAudioSeq = seq;
			// A new target makes playLive choose its start again on the next call.
			lastSeq = -1;
		}
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		synchronized(lock)
		{
			targetVideoSeq = seq;
			lastSeq = -1;
		}
	}

	/**
	 * Resets the live position. The VOD state follows the RTPStream's range (see checkVODRange):
	 * packets peeked for the current range are kept.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			lastSeq = -1;
			targetAudioSeq = -1;
			targetVideoSeq = -1;
		}
	}

	/**
	 * RTPStream marks a new VOD range (PLAY with Range after a seek of its media reader) by setting its
	 * VOD last timecode to the range start; anything read ahead for the old position is dropped then.
	 */
	private void checkVODRange(RTPStream rtpStream)
	{
		// vodLastReported starts at Long.MIN_VALUE, so the first call always resets. Later, only a
		// change made outside this player counts, because playVOD records its own reports.
		if (rtpStream.getVODLastTimeTC() == vodLastReported)
			return;
		vodPending.clear();
		vodCursor = new PlaylistCursor();
		vodEnded = false;
		vodLastTC = -1;
		vodRealStartTime = -1;
		vodLastReported = rtpStream.getVODLastTimeTC();
	}

	private IRTPPacketizer getPacketizer(RTPTrack track)
	{
		return track == null ? null : track.getRTPPacketizer();
	}

	public int getNextAudioSequence()
	{
		RTPStream rtpStream = stream.getRTPStream();
		IRTPPacketizer packetizer = rtpStream == null ? null : getPacketizer(rtpStream.getAudioTrack());
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	public int getNextVideoSequence()
	{
		RTPStream rtpStream = stream.getRTPStream();
		IRTPPacketizer packetizer = rtpStream == null ? null : getPacketizer(rtpStream.getVideoTrack());
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	/**
	 * Sends what is due now.
	 * @return bytes sent
	 */
	public int play(OutputStream out)
	{
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream == null)
			return 0;

		synchronized(lock)
		{
			if (rtpStream.isLive())
				return playLive(out, rtpStream);
			return playVOD(out, rtpStream);
		}
	}

	private int playLive(OutputStream out, RTPStream rtpStream)
	{
		IMediaStream source = stream.getStreams().getStream(stream.getName());
		if (source == null)
			return 0;

		List<AMFPacket> packets = source.getPlayPackets();
		if (packets == null || packets.isEmpty())
			return 0;

		if (lastSeq < 0)
		{
			long startSeq = -1;
			// With both targets the earlier one is used so neither track loses packets; with one,
			// max picks it over -1. E.g. audio 120, video 118 gives 118; audio -1, video 118 gives
			// 118.
			if (targetAudioSeq >= 0 || targetVideoSeq >= 0)
			{
				if (targetAudioSeq >= 0 && targetVideoSeq >= 0)
					startSeq = Math.min(targetAudioSeq, targetVideoSeq);
				else
					startSeq = Math.max(targetAudioSeq, targetVideoSeq);
			}
			else
			{
				// Without targets, start at the newest buffered video key frame, or else at the
				// newest packet only.
				for (int i = packets.size() - 1; i >= 0; i--)
				{
					AMFPacket packet = packets.get(i);
					if (packet.isVideo() && FLVUtils.isVideoKeyFrame(packet))
					{
						startSeq = packet.getSeq();
						break;
					}
				}
				if (startSeq < 0)
					startSeq = packets.get(packets.size() - 1).getSeq();
			}
			// lastSeq means last sent, so the start packet itself is still sent.
			lastSeq = startSeq - 1;
		}

		int bytes = 0;
		for (AMFPacket packet : packets)
		{
			// Packets at or below the last sent sequence are skipped, so sequence numbers must
			// rise through the list.
			if (packet.getSeq() <= lastSeq)
				continue;
			bytes += sendPacket(out, rtpStream, packet);
			lastSeq = packet.getSeq();
		}
		bytes += flush(out, rtpStream);
		return bytes;
	}

	private void readVOD(RTPStream rtpStream, long maxTC)
	{
		IMediaReader mediaReader = rtpStream.getMediaReader();
		// After the reader hits its end, nothing more is read until a new range resets vodEnded.
		if (mediaReader == null || !mediaReader.isOpen() || vodEnded)
			return;

		PlaylistWriteControl writeControl = vodCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = vodCursor.getWriteResults();
		writeControl.setMaxTC(maxTC);
		// Read packets are appended to vodPending, up to maxTC.
		mediaReader.writePackets(vodPending, vodCursor, writeControl, writeResults, vodStats, null);
		if (writeResults.isHitEnd())
			vodEnded = true;
	}

	private int playVOD(OutputStream out, RTPStream rtpStream)
	{
		checkVODRange(rtpStream);
		// Pacing starts at the first play of a new range unless resetVODThrottling already started
		// it.
		if (vodRealStartTime < 0)
			resetVODThrottling(rtpStream.getVODStartTimeTC());

		long now = System.currentTimeMillis();
		// E.g. range start 30000 and 2500 ms elapsed: due 32500, read and sent up to 33500.
		long dueTC = vodStartTC + (now - vodRealStartTime);
		readVOD(rtpStream, dueTC + VOD_READ_AHEAD);

		long playLen = rtpStream.getVODPlayLen();
		int bytes = 0;
		while (!vodPending.isEmpty())
		{
			AMFPacket packet = vodPending.get(0);
			long tc = packet.getAbsTimecode();
			if (tc > dueTC + VOD_READ_AHEAD)
				break;
			vodPending.remove(0);
			// A play length above 0 ends playback at the first packet past it; packets still
			// pending are dropped.
			if (playLen > 0 && tc > playLen)
			{
				vodEnded = true;
				vodPending.clear();
				break;
			}
			bytes += sendPacket(out, rtpStream, packet);
			vodLastTC = tc;
		}
		if (vodLastTC >= 0)
		{
			// The report is also recorded here, so checkVODRange does not take it for a new range.
			rtpStream.setVODLastTimeTC(vodLastTC);
			vodLastReported = vodLastTC;
		}
		bytes += flush(out, rtpStream);
		return bytes;
	}

	/**
	 * Reads the packets of the next timeout milliseconds of the VOD source without sending them.
	 * @return the packets read ahead so far (a copy)
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int timeout)
	{
		synchronized(lock)
		{
			checkVODRange(rtpStream);
			// Peeked packets stay pending and are sent by playVOD unless the range changes first.
			readVOD(rtpStream, rtpStream.getVODStartTimeTC() + timeout);
			return new ArrayList<AMFPacket>(vodPending);
		}
	}

	/**
	 * Starts real-time pacing of VOD packets at rangeStart (ms).
	 */
	public void resetVODThrottling(long rangeStart)
	{
		synchronized(lock)
		{
			// A negative range start is paced from 0.
			vodStartTC = rangeStart < 0 ? 0 : rangeStart;
			vodRealStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * @return the timecode (ms) of the last packet sent, -1 before the first
	 */
	public long getLastTC()
	{
		return lastTC;
	}

	public boolean isVODEnded()
	{
		synchronized(lock)
		{
			// Ended only once the reader hit its end and the pending packets are all sent.
			return vodEnded && vodPending.isEmpty();
		}
	}

	private int sendPacket(OutputStream out, RTPStream rtpStream, AMFPacket packet)
	{
		RTPTrack track = null;
		if (packet.isAudio())
			track = rtpStream.getAudioTrack();
		else if (packet.isVideo())
			track = rtpStream.getVideoTrack();
		IRTPPacketizer packetizer = getPacketizer(track);
		// Packets with no track or packetizer, such as data packets, are dropped; playLive still
		// counts them as sent.
		if (packetizer == null)
			return 0;
		// Set before the packetizer runs, so it also moves when sending fails.
		lastTC = packet.getAbsTimecode();
		try
		{
			return packetizer.handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode());
		}
		catch (Exception e)
		{
			// A failing packet is logged and counts 0 bytes; the rest keep going.
			WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.sendPacket[" + stream.getContextStr() + "]: ", e);
		}
		return 0;
	}

	private int flush(OutputStream out, RTPStream rtpStream)
	{
		int bytes = 0;
		RTPTrack audioTrack = rtpStream.getAudioTrack();
		RTPTrack videoTrack = rtpStream.getVideoTrack();
		IRTPPacketizer packetizer = getPacketizer(audioTrack);
		if (packetizer != null)
			bytes += packetizer.flushPackets(out, stream, audioTrack);
		packetizer = getPacketizer(videoTrack);
		if (packetizer != null)
			bytes += packetizer.flushPackets(out, stream, videoTrack);
		return bytes;
	}
}
