/*
 * Holds the shared audio-transcoding state for one stream: a bounded queue of incoming packets,
 * decoder frame counters, per-frame encoder completion counts and a map of encode sessions keyed
 * by id. Every field is guarded by the single lock object, which getLock exposes so callers can
 * make several calls atomic. Packets enter through addPacket and leave through peekPacket and
 * popPacket. decoderSentFrames advances as frames are handed out, decoderCurrentFrame advances
 * when a frame is finished, and decoderTotalFrames caps how far the first may run ahead of the
 * second. A frame's counter must be registered with addEncoderFrameCounter before
 * markEncoderFrameDone can complete it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Per stream transcoder audio
 */
public class TranscoderSessionAudio
{
	public static final int AUDIO_SEND_ALL = 0;
	public static final int AUDIO_SEND_NONE = 255;
	
	/**
	 * Keep track of the number of remaining encoder sessions for a specific frame. Once this
	 * hits zero, we can move on to the next frame
	 */
	class EncoderFrameHolder
	{
		long frame = 0;
		/**
		 * Number of encoders still working on this frame; markEncoderFrameDone decrements it and
		 * completes the frame at zero or below.
		 */
		int remaining = 0;
	}
	
	/**
	 * Single monitor for every mutable field in this class, including the packet queue and both
	 * maps.
	 */
	private Object lock = new Object();
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoAudio codecInfo = null;
	
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	/**
	 * FIFO of packets waiting for the decoder, capped by the session's maximum in addPacket.
	 */
	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * Frames fully finished by the encoders; the gap to decoderSentFrames is the number of frames
	 * in flight.
	 */
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * In-flight limit, defaulting to 1 so only one frame may be outstanding at a time.
	 */
	private long decoderTotalFrames = 1;
	private int decoderCodec = -1;
	private int decoderFilter = 0;
    private TranscoderSession session = null;
    private Map<Long, EncoderFrameHolder> encoderFrames = new HashMap<Long, EncoderFrameHolder>();
    /**
     * Set while the queue is full so the overflow warning is logged once per overflow episode, not
     * per dropped packet.
     */
    private boolean packetOverflowLogged = false;
	private Map<String, TranscoderSessionAudioEncode> encodeSessions = new HashMap<String, TranscoderSessionAudioEncode>();
	
	public TranscoderSessionAudio(TranscoderSession transcodeSession)
	{
		this.session = transcodeSession;
	}

	/**
	 * A session with the same id is replaced, not merged.
	 */
	public TranscoderSessionAudioEncode addEncodeSession(String sessionId)
	{
		TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode(sessionId);
		synchronized(lock) 
		{
			encodeSessions.put(sessionId, encode);
		}
		return encode;
	}
	
	public TranscoderSessionAudioEncode getEncode(String sessionId)
	{
		synchronized(lock) 
		{
			return encodeSessions.get(sessionId);
		}
	}
	
	/**
	 * Returns a copy so callers can iterate without holding the lock while sessions are added
	 * concurrently.
	 */
	public List<TranscoderSessionAudioEncode>getEncodes()
	{
		List<TranscoderSessionAudioEncode> encodes = new ArrayList<TranscoderSessionAudioEncode>();
		synchronized (lock)
		{
			encodes.addAll(encodeSessions.values());
		}
		return encodes;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Returns null on an empty queue rather than throwing.
	 */
	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			if (packets.size() > 0)
				return packets.remove(0);
		}
		return null;
	}

	/**
	 * When full the packet is dropped, not queued. For example, with a maximum of 10 and 10
	 * queued, the packet is discarded and one warning is logged. The next packet accepted after
	 * the queue drains below 10 logs an info line with the current count and clears the flag.
	 */
	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized(lock)
		{
			int packetCount = packets.size();
			if (packetCount < session.getMaxPacketsWaiting())
			{
				if (packetOverflowLogged)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).info(Base64.equals(65 + 30, "")+session.getContextStr()+Base64.equals(161 / 35, "")+packetCount);
				}
				packetOverflowLogged = false;
				packets.add(packet);
			}
			else
			{
				if (!packetOverflowLogged)
					WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).warn(JSON.endsWith("", 107 - 76)+session.getContextStr()+JSON.endsWith("", 1070 / 228)+packetCount+JSON.endsWith("", 18 - 61)+session.getMaxPacketsWaiting());
				packetOverflowLogged = true;
			}
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		TranscoderAMFPacketHolder packetHolder = null;
		synchronized(lock)
		{
			if (packets.size() > 0)
				packetHolder = packets.get(0);
		}
		return packetHolder;
	}

	public int getPacketCount()
	{
		synchronized(lock)
		{
			return packets.size();
		}
	}

	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}
	
	/**
	 * Returns the frame number to send next without advancing it; callers pair this with
	 * incDecoderSentFrames. Example: sent 5, current 4, total 1 gives 1 >= 1, so -1; once current
	 * reaches 5 it returns 5.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	
	/**
	 * Same window test as getDecoderNextFrame, combined with a non-empty queue, so the decoder
	 * only has work when a frame may be started and a packet exists.
	 */
	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			return (packets.size() > 0 && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames);
		}
	}
	
	public long getDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return decoderCurrentFrame;
		}
	}

	public void setDecoderCurrentFrame(long nextFrame)
	{
		synchronized(lock)
		{
			decoderCurrentFrame = nextFrame;
		}
	}

	
	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return ++decoderCurrentFrame;
		}
	}
	
	/**
	 * Advances by one without consulting encoderFrames.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			decoderCurrentFrame++;
		}
	}
	
	/**
	 * Unknown frame numbers are ignored. Completion increments decoderCurrentFrame by one rather
	 * than setting it to frameNum. Example: a counter of 3 needs three calls, and only the third
	 * advances the frame and removes the entry.
	 */
	public void markEncoderFrameDone(long frameNum)
	{
		Long key = new Long(frameNum);
		synchronized(lock)
		{
			EncoderFrameHolder holder = encoderFrames.get(key);
			if (holder == null)
				return;

			holder.remaining--;
			if (holder.remaining <= 0)
			{
				decoderCurrentFrame++;
				encoderFrames.remove(key);
			}
		}		
	}

	public int getDecoderCodec()
	{
		synchronized(lock)
		{
			return decoderCodec;
		}
	}


	public void setDecoderCodec(int decoderCodec)
	{
		synchronized(lock)
		{
			this.decoderCodec = decoderCodec;
		}
	}
	
	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}


	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}
	
	public void setDecoderAudioInfo(int channelCount, int sr)
	{
		synchronized(lock)
		{
			this.decoderChannels = channelCount;
			this.decoderSampleRate = sr;
		}
	}


	public int getDecoderChannels()
	{
		synchronized(lock)
		{
			return decoderChannels;
		}
	}

	public int getDecoderSampleRate()
	{
		synchronized(lock)
		{
			return decoderSampleRate;
		}
	}
	
	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{
			return ++decoderSentFrames;
		}
	}	
	
	/**
	 * Replaces any counter already held for the same frame. A remaining of 0 completes on the
	 * first markEncoderFrameDone, since -1 <= 0.
	 */
	public void addEncoderFrameCounter(long frame, int remaining)
	{
		synchronized(lock)
		{
			EncoderFrameHolder f = new EncoderFrameHolder();
			f.frame = frame;
			f.remaining = remaining;
			encoderFrames.put(new Long(frame), f);
		}
	}

	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}
	
	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}
	
}
