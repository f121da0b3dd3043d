/*
 * Coordinates the video pipeline of one stream between decoder, scaler and encoder workers; all
 * queue, counter and info state is guarded by one lock, which getLock hands out. Source packets
 * queue up to the session's limit, and isDecoderWorkWaiting reports work only while packets wait
 * and a decoder buffer is free. The sent and current counters track a ring of decoderTotalFrames
 * buffers. Decoded frames queue for the scaler, which likewise needs a free encoder buffer set.
 * Each scaled frame records how many encoders will read it, and its set is freed when the last one
 * reports done. The notify methods pass decode and scale events to registered listeners.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Per stream transcoder video state shared by the decoder, scaler and encoder workers: the packets
 * waiting for the decoder, the decoded frames waiting for the scaler, and the two frame buffer rings
 * (decoder buffers freed once a frame is scaled, encoder buffers freed once every encoder is done
 * with the frame), plus the decoded stream's codec info and the encode sessions by destination name.
 */
public class TranscoderSessionVideo
{
	/**
	 * Counts how many encoders still have to finish with one encoder buffer set; stored in
	 * encoderFrames under its frame index.
	 */
	class EncoderFrameHolder
	{
		long frame = 0;
		int remaining = 0;
	}

	/**
	 * Guards every field below that changes after construction, except frameListeners, which is a
	 * copy-on-write list used without it.
	 */
	private Object lock = new Object();
	private TranscoderSession session = null;

	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * Stays true while packets are being dropped, so the warning and the recovery message each log
	 * once per overflow episode instead of once per packet.
	 */
	private boolean packetOverflowLogged = false;
	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	private boolean waitForKeyFrame = true;
	private int decoderFilter = 0;

	/**
	 * decoderSentFrames counts decoder buffers handed out and decoderCurrentFrame counts buffers
	 * freed; their difference is the number in use. The ring size starts at 1, so it works before
	 * setDecoderTotalFrames is called.
	 */
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	private long decoderTotalFrames = 1;

	private List<TranscoderDecodedFrame> scalerFrames = new LinkedList<TranscoderDecodedFrame>();
	/**
	 * Same scheme for encoder buffer sets; encoderFrames maps each set in use to the number of
	 * encoders still reading it.
	 */
	private long encoderCurrentFrame = 0;
	private long encoderSentFrames = 0;
	private long encoderTotalFrames = 1;
	private Map<Long, EncoderFrameHolder> encoderFrames = new HashMap<Long, EncoderFrameHolder>();
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();

	private int encoderCount = 0;
	private int passThroughCount = 0;

	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;

	private Map<String, TranscoderSessionVideoEncode> encodeSessions = new HashMap<String, TranscoderSessionVideoEncode>();
	private List<ITranscoderVideoDecoderNotify> frameListeners = new CopyOnWriteArrayList<ITranscoderVideoDecoderNotify>();

	public TranscoderSessionVideo(TranscoderSession session)
	{
		this.session = session;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * An id that is already present is replaced by the new, empty encode.
	 */
	public TranscoderSessionVideoEncode addEncodeSession(String sessionId)
	{
		TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode(sessionId);
		synchronized (lock)
		{
			encodeSessions.put(sessionId, encode);
		}
		return encode;
	}

	public TranscoderSessionVideoEncode getEncode(String sessionId)
	{
		synchronized (lock)
		{
			return encodeSessions.get(sessionId);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		// The list is created outside the lock; only the copy of the map values needs the lock.
		List<TranscoderSessionVideoEncode> encodes = new ArrayList<TranscoderSessionVideoEncode>();
		synchronized (lock)
		{
			encodes.addAll(encodeSessions.values());
		}
		return encodes;
	}

	// ---------------------------------------------------------------- packets waiting for the decoder

	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized (lock)
		{
			int packetCount = packets.size();
			// The limit is read on every call, so a change on the session applies to the next
			// packet.
			int maxPacketsWaiting = session.getMaxPacketsWaiting();
			// Drops rather than blocks when full. With a limit of 60 and 60 packets waiting, the
			// next packet is dropped and one warning is logged. Later drops log nothing until a
			// packet is accepted again, which logs the info line and clears the flag.
			if (packetCount < maxPacketsWaiting)
			{
				if (packetOverflowLogged)
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).info("TranscoderSessionVideo.addPacket[" + session.getContextStr() + "]: accepting packets again, waiting: " + packetCount);
				packetOverflowLogged = false;
				packets.add(packet);
			}
			else
			{
				if (!packetOverflowLogged)
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).warn("TranscoderSessionVideo.addPacket[" + session.getContextStr() + "]: dropping packets, waiting: " + packetCount + " max: " + maxPacketsWaiting);
				packetOverflowLogged = true;
			}
		}
	}

	/** puts a packet back at the given queue position (the extra get-frame pass of double rate deinterlacing) */
	public void addPacket(TranscoderAMFPacketHolder packet, int index)
	{
		synchronized (lock)
		{
			// This path ignores the waiting limit, so a requeued packet is never dropped. An index
			// outside 0..size appends at the tail instead of throwing; index 0 makes the packet
			// the next one peeked or popped.
			if (index < 0 || index > packets.size())
				index = packets.size();
			packets.add(index, packet);
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized (lock)
		{
			return packets.size() > 0 ? packets.get(0) : null;
		}
	}

	/**
	 * Returns null on an empty queue. peekPacket followed by popPacket is not atomic; a caller
	 * that needs both to see the same packet must hold getLock across the two calls.
	 */
	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized (lock)
		{
			return packets.size() > 0 ? packets.remove(0) : null;
		}
	}

	public int getPacketCount()
	{
		synchronized (lock)
		{
			return packets.size();
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized (lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized (lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized (lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized (lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized (lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized (lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public int getDecoderFilter()
	{
		synchronized (lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized (lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	// ---------------------------------------------------------------- decoder frame buffers

	public long getDecoderTotalFrames()
	{
		synchronized (lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized (lock)
		{
			// A ring size of zero would make the in-use test true at once, so getDecoderNextFrame
			// would always return -1 and isDecoderWorkWaiting would always be false.
			this.decoderTotalFrames = decoderTotalFrames > 0 ? decoderTotalFrames : 1;
		}
	}

	/** the decoder buffer to decode into next, -1 while all decoder buffers wait for the scaler */
	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			// Example: with 3 buffers, 5 sent and 2 freed, 3 are in use and -1 is returned. After
			// incDecoderCurrentFrame the freed count is 3 and 5 is returned. The value is the
			// running count and is not reduced modulo the ring size.
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			// Uses the same free-buffer test as getDecoderNextFrame, plus at least one queued
			// packet.
			return packets.size() > 0 && (decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames;
		}
	}

	public long incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			return ++decoderCurrentFrame;
		}
	}

	public long incDecoderSentFrames()
	{
		synchronized (lock)
		{
			return ++decoderSentFrames;
		}
	}

	/** a frame was taken without going to any encoder (all destinations pass through): free its decoder buffer */
	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			// Advances the freed count like incDecoderCurrentFrame but returns nothing and leaves
			// the encoder counters untouched.
			decoderCurrentFrame++;
		}
	}

	// ---------------------------------------------------------------- decoded frames waiting for the scaler

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			scalerFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized (lock)
		{
			return scalerFrames.size() > 0 ? scalerFrames.remove(0) : null;
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized (lock)
		{
			// Needs a queued decoded frame and a free encoder buffer set, using the same test as
			// getEncoderNextFrame.
			return scalerFrames.size() > 0 && (encoderSentFrames - encoderCurrentFrame) < encoderTotalFrames;
		}
	}

	// ---------------------------------------------------------------- encoder frame buffers

	public long getEncoderTotalFrames()
	{
		synchronized (lock)
		{
			return encoderTotalFrames;
		}
	}

	public void setEncoderTotalFrames(long encoderTotalFrames)
	{
		synchronized (lock)
		{
			// Clamped for the same reason as the decoder ring size: zero would make
			// getEncoderNextFrame always return -1.
			this.encoderTotalFrames = encoderTotalFrames > 0 ? encoderTotalFrames : 1;
		}
	}

	/** the encoder buffer set to scale into next, -1 while all of them are still being encoded */
	public long getEncoderNextFrame()
	{
		synchronized (lock)
		{
			// Example: with 2 sets, 4 sent and 2 freed, both sets are in use and -1 is returned
			// until markEncoderFrameDone frees one.
			if (encoderSentFrames - encoderCurrentFrame >= encoderTotalFrames)
				return -1;
			return encoderSentFrames;
		}
	}

	public long incEncoderSentFrames()
	{
		synchronized (lock)
		{
			return ++encoderSentFrames;
		}
	}

	/** the frame in encoder buffer set encoderFrameIndex goes to that many encoders */
	public void addEncoderFrameCounter(long encoderFrameIndex, int activeEncoderWorkers)
	{
		synchronized (lock)
		{
			// A second registration for the same index replaces the first, along with its
			// remaining count. With zero active encoders, the set is freed only by a later
			// markEncoderFrameDone for that index.
			EncoderFrameHolder holder = new EncoderFrameHolder();
			holder.frame = encoderFrameIndex;
			holder.remaining = activeEncoderWorkers;
			encoderFrames.put(Long.valueOf(encoderFrameIndex), holder);
		}
	}

	/** one encoder is done with the frame; the last one frees the encoder buffer set */
	public void markEncoderFrameDone(long frameIndex)
	{
		Long key = Long.valueOf(frameIndex);
		synchronized (lock)
		{
			EncoderFrameHolder holder = encoderFrames.get(key);
			// An unknown index is ignored, so a done call after the last one, or for an index
			// never registered, cannot advance encoderCurrentFrame a second time.
			if (holder == null)
				return;

			// Example: frame 7 registered for 2 encoders. The first call leaves 1 remaining; the
			// second reaches 0, advances encoderCurrentFrame and removes the entry, which frees
			// one set for getEncoderNextFrame.
			holder.remaining--;
			if (holder.remaining <= 0)
			{
				encoderCurrentFrame++;
				encoderFrames.remove(key);
			}
		}
	}

	/** registers an encoder frame size; encoders with the same size, crop and scaling share one buffer */
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			// When several encoders register equal sizes, only the first registration keeps a
			// holder; the list keeps first-registration order.
			if (findEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			return findEncoderFrameSize(frameSize);
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized (lock)
		{
			// Returns a copy, so callers can iterate without the lock and do not see later
			// additions.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	private TranscoderVideoFrameSizeHolder findEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		// A linear scan that returns the first holder whose size matches; a null argument matches
		// nothing.
		if (frameSize == null)
			return null;
		for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
		{
			if (isSameFrameSize(holder.getVideoFrameSize(), frameSize))
				return holder;
		}
		return null;
	}

	private static boolean isSameFrameSize(TranscoderVideoFrameSize a, TranscoderVideoFrameSize b)
	{
		// Same reference, or both null, counts as a match before any field is compared.
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		// Crop and source rectangle are compared by content, and two null arrays are equal. Any
		// differing field gives that encoder its own buffer holder.
		return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && a.getFitMode() == b.getFitMode()
				&& a.getFourcc() == b.getFourcc() && a.getScaleMode() == b.getScaleMode() && a.getRound() == b.getRound()
				&& java.util.Arrays.equals(a.getCrop(), b.getCrop()) && java.util.Arrays.equals(a.getSrcRect(), b.getSrcRect());
	}

	public int getEncoderCount()
	{
		synchronized (lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized (lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getPassThroughCount()
	{
		synchronized (lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized (lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	// ---------------------------------------------------------------- decoded stream info

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	/** the parsed codec config of the source (H264CodecConfigInfo, H265CodecConfigInfo, MPEG2CodecConfigInfo or MPEG4CodecConfigInfo) */
	public Object getDecoderConfigInfo()
	{
		// Returned as Object, so callers must use instanceof to tell which of the four config
		// types the overloaded setters stored.
		synchronized (lock)
		{
			return decoderConfigInfo;
		}
	}

	/**
	 * The overloads limit what can be stored to the four config types. A bare null argument does
	 * not compile here because it matches all four.
	 */
	public void setDecoderConfigInfo(H264CodecConfigInfo configInfo)
	{
		synchronized (lock)
		{
			this.decoderConfigInfo = configInfo;
		}
	}

	public void setDecoderConfigInfo(H265CodecConfigInfo configInfo)
	{
		synchronized (lock)
		{
			this.decoderConfigInfo = configInfo;
		}
	}

	public void setDecoderConfigInfo(MPEG2CodecConfigInfo configInfo)
	{
		synchronized (lock)
		{
			this.decoderConfigInfo = configInfo;
		}
	}

	public void setDecoderConfigInfo(MPEG4CodecConfigInfo configInfo)
	{
		synchronized (lock)
		{
			this.decoderConfigInfo = configInfo;
		}
	}

	public int getDecoderWidth()
	{
		synchronized (lock)
		{
			return decoderWidth;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized (lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public int getDecoderHeight()
	{
		synchronized (lock)
		{
			return decoderHeight;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized (lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized (lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized (lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	// ---------------------------------------------------------------- frame listeners

	public void addFrameListener(ITranscoderVideoDecoderNotify listener)
	{
		// Adding and removing need no lock because the list is copy-on-write. A listener added
		// twice is notified twice.
		frameListeners.add(listener);
	}

	public boolean removeFrameListener(ITranscoderVideoDecoderNotify listener)
	{
		// Removes one occurrence and returns false when the listener was not registered.
		return frameListeners.remove(listener);
	}

	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameNumber)
	{
		// Iterates a snapshot, so a listener may add or remove listeners during the callback; the
		// change applies from the next notification. An exception from one listener is logged and
		// the remaining listeners are still called.
		for (ITranscoderVideoDecoderNotify listener : frameListeners)
		{
			try
			{
				// Passes this session, so a listener registered on several sessions can tell which
				// one fired.
				listener.onBeforeDecodeFrame(this, sourceVideo, frameNumber);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error("TranscoderSessionVideo.notifyOnBeforeDecodeFrame: ", e);
			}
		}
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameNumber)
	{
		for (ITranscoderVideoDecoderNotify listener : frameListeners)
		{
			try
			{
				listener.onAfterDecodeFrame(this, sourceVideo, frameNumber);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error("TranscoderSessionVideo.notifyOnAfterDecodeFrame: ", e);
			}
		}
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameNumber)
	{
		// Scale events use the same snapshot and per-listener error handling; the frame number is
		// whatever the caller passes, not a counter of this class.
		for (ITranscoderVideoDecoderNotify listener : frameListeners)
		{
			try
			{
				listener.onBeforeScaleFrame(this, sourceVideo, frameNumber);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error("TranscoderSessionVideo.notifyOnBeforeScaleFrame: ", e);
			}
		}
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameNumber)
	{
		for (ITranscoderVideoDecoderNotify listener : frameListeners)
		{
			try
			{
				listener.onAfterScaleFrame(this, sourceVideo, frameNumber);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error("TranscoderSessionVideo.notifyOnAfterScaleFrame: ", e);
			}
		}
	}
}
