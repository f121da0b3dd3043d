/*
 * Holds one playlist player's play position and send state in a single mutable object that the
 * player and the media reader share during a write pass. The timecode setters keep lastTC as the
 * later of the audio and video timecodes. reset() clears per-item state between items, and
 * getWriteResults hands out one reused results object that is cleared on each call. The reader
 * brackets each pass with enterReader and leaveReader and polls isBreakLoop. No member is
 * synchronized.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Play position and send state of a VOD playlist player, shared with the media reader while it writes:
 * timecodes last sent per type, absolute-timecode flags, seek request/result, codec config last sent,
 * fill-buffer/start flags, the write control and results of the current pass, and the interrupt
 * handshake (setInterruptPlay/setSeeking make the reader's loop break; enterReader/leaveReader bracket a pass).
 */
public class PlaylistCursor
{
	/**
	 * One write control serves the cursor's whole life. getWriteControl returns this same
	 * instance, so changes made through it carry over between passes unless its own reset is
	 * called.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	/**
	 * Reused for every pass; see getWriteResults.
	 */
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	/**
	 * Null means normal-speed play, and calcTCAdj then returns timecodes unchanged.
	 */
	private FastPlaySettings fastPlaySettings = null;
	private PlaylistNode node = null;

	/**
	 * inReader is true only between enterReader and leaveReader, and interrupted can become true
	 * only while it is.
	 */
	private boolean inReader = false;
	private boolean interrupted = false;
	private boolean seeking = false;

	private boolean firstStream = false;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean lastAudioWasZero = false;
	private boolean videoCanPFrame = true;
	private boolean videoCanDFrame = true;

	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private long startTC = 0;
	private long realStartTC = 0;
	private long realStartTime = 0;
	/**
	 * endTC and forceVideoTC use -1 for unset. reset() puts forceVideoTC back to -1 but leaves
	 * endTC as it is.
	 */
	private long endTC = -1;
	private long startTCOffset = 0;
	private long forceVideoTC = -1;

	private int seekType = 0;
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;

	private int lastSendBufferTime = 0;
	private long sendSeqCount = 0;
	/**
	 * -1 means no sample description has been recorded yet; resetSampleDesc restores it.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;

	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;

	/**
	 * Clears the per-item send state before an item (re)starts; the play timeline (lastTC) is kept.
	 */
	public void reset()
	{
		// Some state survives this reset: seek request and result, the seek type list, the sendAbs
		// flags, start and end timecodes and the send sequence. Cleared are the key-frame wait,
		// forced video timecode, seek start position, frame-type flags, sample descriptions, codec
		// configs and packet counts.
		waitForKeyFrame = false;
		forceVideoTC = -1;
		seekStartStreamPos = null;
		lastAudioWasZero = false;
		videoCanPFrame = true;
		videoCanDFrame = true;
		resetSampleDesc();
		// With the remembered configs cleared, the next compareAndSet call returns false, so the
		// item's codec config is treated as new.
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
		resetPacketCounts();
	}

	// interrupt handshake

	public void enterReader()
	{
		// Entering a pass drops any leftover interrupt flag, so an interrupt requested before the
		// pass has no effect.
		inReader = true;
		interrupted = false;
	}

	public void leaveReader()
	{
		inReader = false;
		// Leaving also clears the flag, so an interrupt that lands after the reader's last
		// isBreakLoop check is discarded.
		interrupted = false;
	}

	public void setInterruptPlay()
	{
		// Outside a pass the request is ignored.
		if (inReader)
			interrupted = true;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public boolean isBreakLoop()
	{
		// The reader's loop polls this. seeking stays true until setSeeking(false), while
		// interrupted is cleared by the next enterReader or leaveReader.
		return interrupted || seeking;
	}

	// write control and results

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * @return the results object for a new write pass (cleared)
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		// Every call clears and returns the same object, so results read through an earlier call
		// are wiped by the next one.
		writeResults.reset();
		return writeResults;
	}

	// fast play

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	/**
	 * Maps a media timecode to the timeline sent to the client: unchanged in normal play; in fast play
	 * the distance from the fast play start is divided by the play multiplier.
	 */
	public long calcTCAdj(long tc)
	{
		FastPlaySettings fp = this.fastPlaySettings;
		if (fp == null)
			return tc;
		long fpStart = fp.getStartTC();
		// Example: fast-play start 1000, tc 5000 and multiplier 4 give 1000 + round(4000 / 4) =
		// 2000. So 4000 ms of media span 1000 ms on the client timeline.
		return fpStart + Math.round(Math.abs(tc - fpStart) / fp.getMultiplier());
	}

	public long getLastTCAdj()
	{
		return calcTCAdj(lastTC);
	}

	public void incLastVideoFastTC(long chunkDuration)
	{
		// Adds chunk durations on the fast-play video timeline, kept apart from lastVideoTC.
		lastVideoFastTC += chunkDuration;
	}

	// codec config

	public boolean compareAndSetAudioCodecConfig(byte[] config)
	{
		// Returns true only for a non-null config whose bytes equal the stored one; otherwise the
		// new value, even null, replaces it and false is returned. Example: A, then an equal copy
		// of A, gives false, then true. A null after that gives false and clears the stored value.
		if (config != null && lastAudioCodecConfig != null && Arrays.equals(config, lastAudioCodecConfig))
			return true;
		lastAudioCodecConfig = config;
		return false;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] config)
	{
		// Same rule as the audio variant.
		if (config != null && lastVideoCodecConfig != null && Arrays.equals(config, lastVideoCodecConfig))
			return true;
		lastVideoCodecConfig = config;
		return false;
	}

	public void setLastAudioCodecConfig(byte[] config)
	{
		this.lastAudioCodecConfig = config;
	}

	public void setLastVideoCodecConfig(byte[] config)
	{
		this.lastVideoCodecConfig = config;
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	// packet counts

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	// seek

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(seekType);
	}

	public void clearSeekTypes()
	{
		// Replaces the list rather than emptying it, so a list obtained earlier from getSeekTypes
		// keeps its old entries.
		seekTypes = new ArrayList<Integer>();
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	// timecodes

	// last timecode sent: the later of the last audio and video timecodes (readers may also set it directly)
	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		// Sets lastTC directly. The next audio or video timecode setter recomputes it from those
		// two and overwrites this value.
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		// Example: audio 4000 with video 3960 gives lastTC 4000. Setting audio back to 100 then
		// gives 3960, so lastTC can move backwards.
		this.lastTC = Math.max(this.lastAudioTC, this.lastVideoTC);
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		this.lastTC = Math.max(this.lastAudioTC, this.lastVideoTC);
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	// flags

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public long getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(long sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}
}
