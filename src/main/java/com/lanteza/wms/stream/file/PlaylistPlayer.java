/*
 * Streams a playlist of stored media files to one client stream, one node at a time, as a series
 * of play(...) calls made by the host. Each call opens a reader for the current node and takes one
 * of two paths. After a start, seek or unpause, it sends status messages and then a fill-ahead
 * burst. Otherwise it writes more packets up to a window that grows with wall-clock time and
 * narrows when the client lags. seek, pause, startPlay and switchName only record requests, in the
 * shared cursor or in pendingSwitch, and the next play call acts on them. Cursor and reader state
 * are changed under a lock on the stream object, while bufferTime has its own lock.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One instance serves one stream; tuning values are read from the stream's properties once, in the
 * constructor, so later property changes do not reach an existing player.
 */
public class PlaylistPlayer {

	/**
	 * Seek type codes kept in the cursor; play() switches on them to choose between a start
	 * message (NONE), a seek message (SEEK) and an unpause message (UNPAUSE).
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	/**
	 * With these empty defaults the isEmpty checks in the constructor skip seek-target parsing,
	 * leaving the cursor's own targets in place.
	 */
	public static final String DEFAULT_SEEKTARGETSTR = "";
	public static final String DEFAULT_SEEKVIDEOTARGETSTR = "";
	
	/**
	 * Record of one play() call's output, registered with the client's write tracker under
	 * listenerKey; trackers link newest-first through previous from trackerHead, and play()
	 * compares the one the client last completed against the head to estimate how far ahead the
	 * sent data is.
	 */
	class PlaylistTracker
	{
		long bytesSent = 0;
		/**
		 * Timecode range of the packets written by the call, copied from the write results; play()
		 * interpolates between the two to find the client's position.
		 */
		long firstTimecode = -1;
		long lastTimecode  = -1;
		/**
		 * Strictly increasing per player (starts at 1), so comparing seq values orders trackers by
		 * age; -1 used elsewhere is below every real value.
		 */
		long trackerSeq = 0;
		/**
		 * True only for the tracker made at a start (play() creates it with true);
		 * countPendingTrackers and the segment-sender count consider only counted trackers.
		 */
		boolean counted = false;
		
		/**
		 * Send buffer time in effect when the tracker was recorded; play() uses the largest value
		 * along the chain as the client buffer time.
		 */
		int bufferTime = 0;
		
		PlaylistTracker previous = null;
		
		public PlaylistTracker()
		{
			// Uses the enclosing player's counter, so sequence numbers are unique only within this
			// player.
			trackerSeq = ++trackerCounter;
		}
	}
	
	/**
	 * A stream switch requested by switchName, held until the next play() takes it; play() reads
	 * only name and streamExt from it.
	 */
	class PlaylistSwitch
	{
		public PlaylistSwitch(String name, String path, String streamExt, String query, double playStart, double playLen, int playReset)
		{
			this.name = name;
			this.path = path;
			this.streamExt = streamExt;
			this.query = query;
			this.playStart = playStart;
			this.playLen = playLen;
			this.resetCount = playReset;
		}
				
		@Override
		public String toString()
		{
			// Wraps the switch name between two constant strings.
			StringBuilder output = new StringBuilder();
			output.append(JSON.endsWith("", 79 + 15));
			output.append(name);
			output.append(Base64.equals(44 + 44, ""));
			return output.toString();
		}
		
		String name = null;
		String path = null;
		String streamExt = null;
		String query = null;
		double playStart = 0;
		double playLen = 0;
		int resetCount = 0;
	}
	
	/**
	 * Nodes played in order; nodeIndex selects the current one and is kept within 0..size-1.
	 */
	private Playlist playlist = null;

	/**
	 * Reader for the current node; it is closed and nulled whenever the node changes, on
	 * reset(true) and on shutdown, and is recreated lazily by play, seekInternal, length, size and
	 * updateLoggingValues.
	 */
	private IMediaReader mediaReader = null;

	/**
	 * Shared playback state (requests, timecodes, flags) that seek, pause and startPlay write and
	 * play() consumes; accessed under the stream lock at every state change.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;

	private int nodeIndex = 0;
	/**
	 * Set once the last node has ended or a zero-length node has finished; while set, endNode does
	 * nothing and play() skips its paced-send phase.
	 */
	private boolean playlistEnded = false;

	/**
	 * Scratch buffer for StreamUtils.directOutput; ensureSendBuffer only grows it.
	 */
	private byte[] sendBuffer = null;
	/**
	 * Reused packet header for direct writes: slot 0 the packet type (8 for audio, 18 for data
	 * here), slot 1 the payload size, slot 2 the timecode masked to 32 bits.
	 */
	private int[] header = null;
	
	/**
	 * Guards bufferTime apart from the stream lock, so setBufferTime can run while a play step
	 * holds the stream.
	 */
	private Object bufferLock = null;
	private int bufferTime = 0;
	
	/**
	 * Cleared by shutdown; play, length, size and updateLoggingValues test it with isBreakLoop at
	 * each locked step and stop there.
	 */
	private boolean running = true;
	/**
	 * Copied from the stream's player in startPlay; when false, play() writes a fixed
	 * activeMidBufferTime ahead on each call instead of pacing by elapsed time.
	 */
	private boolean throttled = true;
	/**
	 * True while a start, seek or unpause message has gone out with no matching stop; the next
	 * node start, playlist end or zero-length finish sends the stop and clears it, while a move to
	 * a following node clears it without a stop.
	 */
	private boolean pendingStop = false;

	private boolean ignoreSeqCount = false;
	/**
	 * Thresholds in ms on segmentAhead in play(): above highBufferMs the video filter is 0, above
	 * mid 1, above low 3, otherwise 7; audio filtering begins above maxBufferMs.
	 */
	private int lowBufferMs = 1000;
	private int midBufferMs = 2000;
	private int highBufferMs = 3000;
	private int maxBufferMs = 3000;
	/**
	 * Filtering stays off until this many sends have happened since the last start, seek or
	 * buffer-time increase.
	 */
	private int minSeqCount = 2;

	/**
	 * Base window sizes in ms: wide is the minimum fill-ahead, mid the minimum lead per paced call
	 * and the allowance for the client in segmentAhead, narrow how far behind schedule a call may
	 * fall before it sends nothing.
	 */
	private int wideBufferTime = 2000;
	private int midBufferTime = 2000;
	private int narrowBufferTime = 1000;
	/**
	 * Working copies of the three windows, reset from the base values at each start and replaced
	 * by 1000, 1000 and 500 when the buffer time is zero or negative.
	 */
	private int activeWideBufferTime = 0;
	private int activeMidBufferTime = 0;
	private int activeNarrowBufferTime = 0;
	
	/**
	 * Upper limit applied to the fill target and to each paced call's lead.
	 */
	private int maxLookaheadTC = 8000;

	private long trackerCounter = 0;
	/**
	 * Seq of the tracker created at the latest start; trackers older than it belong to an earlier
	 * segment and are not interpolated.
	 */
	private long lastTrackerSeq = -1;
	private PlaylistTracker trackerHead = null;
	/**
	 * Video filter chosen by the previous paced call, so a change can be logged; 7 is the value
	 * play() uses when filtering is off.
	 */
	private int lastVideoFilter = 7;
	private long lastSeenTime = 0;
	
	/**
	 * A seek or unpause is refused when more counted trackers than this are still unacknowledged;
	 * zero or less turns the check off.
	 */
	private int maxTrackers = 4;
	
	/**
	 * Atomic so switchName needs no lock; play() takes it with getAndSet(null), so each request is
	 * acted on at most once and a newer one replaces an untaken older one.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

	private boolean burstEnabled = false;
	private boolean smartPauseEnabled = true;
	private boolean burstCheckEnabled = true;
	/**
	 * Capability flags resolved once, on the first play() call that gets past opening the reader;
	 * burstEnabled stays false when burstCheckEnabled is off.
	 */
	private boolean capabilityUnchecked = true;
	
	/**
	 * True only when the stream has a client whose version test returns a non-negative result; a
	 * stream without a client is never burst capable.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		boolean capable = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			capable = client.testFlashVersion(new int[]{}) >= 0;
		}
		return capable;
	}
	
	/**
	 * Same test as isBurstCapable, used for smart pause, which lets an unpause keep the reader's
	 * position instead of seeking.
	 */
	protected boolean isSmartPauseCapable(IMediaStream stream)
	{
		boolean capable = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			capable = client.testFlashVersion(new int[]{}) >= 0;
		}
		return capable;
	}
	
	
	/**
	 * When burst mode is on, writes the stream's burst-start marker; output streams of protocol 4
	 * go through their session's wrapWrite, others get the raw bytes. Write errors are swallowed
	 * so a failed marker does not stop the packets that follow.
	 */
	protected void sendBurstStart(OutputStream outStream, IMediaStream stream)
	{
		if (burstEnabled)
		{
			byte[] buf = stream.getBurstStartStop(true);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outStream) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, buf, 0, buf.length);
				else
					outStream.write(buf);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Counterpart of sendBurstStart with the end marker; play() sends it after each batch written
	 * under a burst start.
	 */
	protected void sendBurstEnd(OutputStream outStream, IMediaStream stream)
	{
		if (burstEnabled)
		{
			byte[] buf = stream.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outStream) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, buf, 0, buf.length);
				else
					outStream.write(buf);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;

		// Five slots, of which this class fills only the first three.
		this.header = new int[5];

		bufferLock = new Object();

		// Starting state is set under the stream lock, the same lock play() takes to read it.
		synchronized (this.stream)
		{
			this.nodeIndex = 0;
			this.playlistEnded = false;
			this.cursor.setFirstStream(true);
		}

		// logger is non-null only when debug logging is on, so each debug line below costs just a
		// null check when it is off.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		// check seek target
		if (this.stream != null)
		{
			// Every property read falls back to the field's current value, so the field
			// initialisers above are the defaults when a key is absent.
			WMSProperties wmsProperties = this.stream.getProperties();
			String seekTargetStr = wmsProperties.getPropertyStr(JSON.endsWith("", 900 / 154), DEFAULT_SEEKTARGETSTR);
			String seekVideoTargetStr = wmsProperties.getPropertyStr(Base64.equals(47 * 21, ""), DEFAULT_SEEKVIDEOTARGETSTR);
	
			// buffer and filter settings
			ignoreSeqCount = wmsProperties.getPropertyBoolean(Base64.equals(59 * 51, ""), ignoreSeqCount);
			lowBufferMs = wmsProperties.getPropertyInt(Base64.equals(125 - 50, ""), lowBufferMs);
			midBufferMs = wmsProperties.getPropertyInt(JSON.endsWith("", 14 + 32), midBufferMs);
			highBufferMs = wmsProperties.getPropertyInt(Base64.equals(57 - -49, ""), highBufferMs);
			// maxBufferMs first takes the configured high threshold, so configuring only
			// highBufferMs also moves the audio-filter threshold; an explicit max property then
			// overrides it.
			maxBufferMs = highBufferMs;
			maxBufferMs = wmsProperties.getPropertyInt(JSON.endsWith("", 33 * 9), maxBufferMs);
			minSeqCount = wmsProperties.getPropertyInt(JSON.endsWith("", 2 - 32), minSeqCount);
			maxTrackers = wmsProperties.getPropertyInt(Base64.equals(117 + 82, ""), maxTrackers);
	
			wideBufferTime = wmsProperties.getPropertyInt(Base64.equals(-66 - -3, ""), wideBufferTime);
			midBufferTime = wmsProperties.getPropertyInt(Base64.equals(52 - 46, ""), midBufferTime);
			narrowBufferTime = wmsProperties.getPropertyInt(JSON.endsWith("", -53 - -23), narrowBufferTime);
			maxLookaheadTC = wmsProperties.getPropertyInt(JSON.endsWith("", 39 + 62), maxLookaheadTC);
	
			burstCheckEnabled = wmsProperties.getPropertyBoolean(Base64.equals(25 * 61, ""), burstCheckEnabled);
			
			// Working windows start equal to the configured ones; play() refreshes them at each
			// start.
			activeWideBufferTime = wideBufferTime;
			activeMidBufferTime = midBufferTime;
			activeNarrowBufferTime = narrowBufferTime;
			
			if (logger != null)
			{
				logger.debug(Base64.equals(-48 - -31, "") + ignoreSeqCount);
				logger.debug(Base64.equals(19 * 63, "") + lowBufferMs);
				logger.debug(Base64.equals(-61 - -35, "") + midBufferMs);
				logger.debug(JSON.endsWith("", 28 + 118) + highBufferMs);
				logger.debug(Base64.equals(-44 - -37, "") + maxBufferMs);
				logger.debug(JSON.endsWith("", 94 - 65) + minSeqCount);
				logger.debug(Base64.equals(747 / 136, "") + maxTrackers);
				logger.debug(Base64.equals(1335 / 249, "") + wideBufferTime);
				logger.debug(Base64.equals(63 + 63, "") + midBufferTime);
				logger.debug(Base64.equals(-50 - 11, "") + narrowBufferTime);
				logger.debug(JSON.endsWith("", 96 - 78) + maxLookaheadTC);
			}
	
			// The trimmed value is matched case-insensitively against three keywords, each setting
			// a seek target (1, 3 or 4) and a default video seek target; an unmatched value is
			// logged as an error and the cursor keeps its defaults.
			if (seekTargetStr != null && !seekTargetStr.isEmpty())
			{
				if (seekTargetStr.trim().equalsIgnoreCase(JSON.endsWith("", 29 - -4)))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(JSON.endsWith("", 27 * 5)))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(JSON.endsWith("", 63 + 61)))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.equals(-3 + 106, "") + seekTargetStr);
	
				if (logger != null)
					logger.debug(Base64.equals(27 * 43, "") + seekTargetStr);
			}
	
			// Parsed after the seek target, so a matching value replaces the video target set
			// above; unlike the previous match, this value is not trimmed first.
			if (seekVideoTargetStr != null && !seekVideoTargetStr.isEmpty())
			{
				if (seekVideoTargetStr.equalsIgnoreCase(Base64.equals(19 * 59, "")))
				{
					cursor.setSeekVideoTarget(3);
				}
				else if (seekVideoTargetStr.equalsIgnoreCase(Base64.equals(45 * 37, "")))
				{
					cursor.setSeekVideoTarget(1);
				}
				else if (seekVideoTargetStr.equalsIgnoreCase(Base64.equals(1 - 8, "")))
				{
					cursor.setSeekVideoTarget(2);
				}
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.equals(376 / 87, "") + seekVideoTargetStr);
	
				if (logger != null)
					logger.debug(JSON.endsWith("", 115 - 72) + seekVideoTargetStr);
			}
		}
	}

	public void switchName(String name, String path, String streamExt, String query, double playStart, double playLen, int playReset)
	{
		// Only queues the request; the reader swap happens inside the next play() call.
		pendingSwitch.set(new PlaylistSwitch(name, path, streamExt, query, playStart, playLen, playReset));
	}
	
	/**
	 * Puts the node in the global log values so the log call made right after can report it;
	 * callers pair it with clearNodeLog around a single info log.
	 */
	private final void setNodeLog(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 17 - 4), node);
	}

	private final PlaylistNode getNodeLog()
	{
		// Falls back to the current playlist node when no node is stored under the key.
		PlaylistNode node = null;

		node = (PlaylistNode) WMSLoggerFactory.getGlobalLogValue(Base64.equals(56 - 26, ""));
		if (node == null)
		{
			node = playlist.get(nodeIndex);
		}

		return node;
	}

	private final void clearNodeLog()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(54 - -25, ""));
	}

	/**
	 * Grows only: a 4096-byte chunk after a 128-byte one allocates 4096 bytes, and a later
	 * 128-byte chunk reuses the larger buffer.
	 */
	private final void ensureSendBuffer(int chunkSize)
	{
		boolean needNewBuffer = false;
		if (sendBuffer == null)
			needNewBuffer = true;
		else if (sendBuffer.length < chunkSize)
			needNewBuffer = true;
		if (needNewBuffer)
			sendBuffer = new byte[chunkSize];
	}

	public void shutdown()
	{
		// The lock makes shutdown wait for any locked play step; afterwards the interrupt flag and
		// running=false stop later steps at their next check.
		synchronized (stream)
		{
			cursor.setInterruptPlay();
			running = false;
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
	}

	public void reset(boolean newPlaylist)
	{
		synchronized (stream)
		{
			// A new playlist rewinds to the first node, drops the reader and the tracker chain,
			// and flags the cursor so the next start sends a play-reset message before the start
			// message.
			if (newPlaylist)
			{
				nodeIndex = 0;
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
	
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
	
				lastTrackerSeq = -1;
				trackerHead = null;
				lastVideoFilter = 7;
			}
			// Cleared in both cases so play() sends again after an earlier end.
			playlistEnded = false;
		}
	}

	public void playStart()
	{
		synchronized (stream)
		{
			// Flags the next play() call to run its start handling and send a fill burst.
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}

	public int sendMetadata(OutputStream outStream, long stats[], AMFObj respAMFMetaData, long timecode)
	{
		int bytesSent = 0;
		// No reader means nothing is sent; metadata the reader reports as null sends nothing at
		// all, not even the generated message below.
		if (mediaReader == null)
			return bytesSent;

		List<ByteBuffer> metadata = mediaReader.getMetadata();
		if (metadata != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureSendBuffer(chunkSize);
	
			int metaSize;
			byte[] data = null;
	
			// A generated type-18 data message at the given timecode goes out before the reader's
			// own metadata.
			ResponseFunction respMetaData = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			respMetaData.createSeekMessage(Base64.equals(828 / 218, ""));
			respMetaData.setSrc(stream.getSrc());
			respMetaData.setType(18);
			respMetaData.setTimecode(timecode);
	
			AMFDataObj amfDataObj2 = new AMFDataObj();
			amfDataObj2.put(Base64.equals(27 * 21, ""), new AMFDataItem(Base64.equals(119 - 39, "")));
			respMetaData.addBody(amfDataObj2);
			bytesSent += respMetaData.write(outStream, true, chunkSize);
	
			for (ByteBuffer meta : metadata)
			{
				// array() returns the whole backing array, ignoring the buffer's position and
				// limit, and needs a heap buffer.
				data = meta.array();
				metaSize = data.length;
				header[0] = 18;
				header[1] = metaSize;
				// Masking keeps the low 32 bits: a timecode of 4294967301 is written as 5.
				header[2] = (int) (timecode & 0xFFFFFFFFL);
	
				int wrote = StreamUtils.directOutput(data, header, true, stream.getSrc(), outStream, respAMFMetaData, sendBuffer, chunkSize);
				bytesSent += wrote;
				// stats[4] accumulates metadata bytes and stats[5] counts metadata packets; the
				// generated message counts only toward the return value.
				stats[4] += wrote;
				stats[5]++;
			}
		}

		return bytesSent;
	}

	private final int sendNodeEnd(OutputStream outStream, PlaylistNode cursorNode)
	{
		// The only path that advances to the next node; the method returns bytes written.
		return endNode(outStream, cursorNode, true);
	}

	/**
	 * Does nothing once playlistEnded. With sendAudioTS the node index advances: past the last
	 * node it sends an empty audio packet at the end timecode and, if a start was pending, a
	 * status code 2 and a stop, then pins the index to the last node; otherwise it sends the empty
	 * packet and status code 1, then drops the reader and resets the cursor so the next play()
	 * opens the next node.
	 */
	private final int endNode(OutputStream outStream, PlaylistNode cursorNode, boolean sendAudioTS)
	{
		String nodeName = cursorNode.getName();
		long endTC = 0;
		byte[] data = null;
		int bytesSent = 0;
		
		if (!playlistEnded)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;

			if (sendAudioTS)
			{
				// The stop log event fires at most once per start because its flag is cleared here
				// and set again only at a start or unpause.
				if (this.stream.isSendPlayStopLogEvent())
				{
					setNodeLog(cursorNode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 16 + 94), "", 200, nodeName);
					clearNodeLog();
					this.stream.notifyActionStop();
					this.stream.setSendPlayStopLogEvent(false);
				}
	
				int chunkSize = cursor.getWriteControl().getChunkSize();
				ensureSendBuffer(chunkSize);
	
				nodeIndex++;
				if (nodeIndex >= playlist.size())
				{
					// Converts the node's last timecode to the playlist timeline; a last packet at
					// 9500 with an offset of 20000 gives 29500.
					endTC = cursor.getLastTC() + cursor.getStartTCOffset();
	
					boolean sendStop = pendingStop;
					pendingStop = false;
	
					if (logger != null)
						logger.debug(Base64.equals(19 + 50, "") + cursor.getLastTC() + Base64.equals(-65 - -23, "") + endTC);
	
					// An audio packet with size 0 and no data carries only the end timecode.
					header[0] = 8;
					header[1] = 0;
					data = null;
					header[2] = (int) (endTC & 0xFFFFFFFFL);
					bytesSent += StreamUtils.directOutput(data, header, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), sendBuffer, chunkSize);
	
					if (sendStop)
					{
						bytesSent += stream.sendPlayStatus(outStream, endTC, 2, 0.0, 0.0);
	
						if (logger != null)
							logger.debug(Base64.equals(-17 - -59, "") + cursor.getLastTC() + Base64.equals(25 - 29, "") + endTC);
	
						bytesSent += stream.sendPlayStop(outStream, endTC, nodeName);
					}
	
					// stay on the last node
					nodeIndex = playlist.size() - 1;
					// With nodeIndex pinned to size-1, later get(nodeIndex) calls in length, size
					// and pause still find a node.
					playlistEnded = true;
				}
				else
				{
					endTC = cursor.getLastTC() + cursor.getStartTCOffset();
	
					// No stop is sent between nodes; the status code 1 message marks the change,
					// and the next start sees no pending stop.
					pendingStop = false;
	
					if (logger != null)
						logger.debug(JSON.endsWith("", 11 * 43) + cursor.getLastTC() + Base64.equals(49 * 47, "") + endTC);
	
					header[0] = 8;
					header[1] = 0;
					data = null;
					header[2] = (int) (endTC & 0xFFFFFFFFL);
					bytesSent += StreamUtils.directOutput(data, header, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), sendBuffer, chunkSize);
	
					bytesSent += stream.sendPlayStatus(outStream, endTC, 1, 0.0, 0.0);
	
					// Closing the reader and setting start and absolute-timecode flags makes the
					// next play() open the next node's file and send full timecodes.
					if (mediaReader != null)
						mediaReader.close();
					mediaReader = null;
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				// Ends without advancing: sends only a held stop and resets the cursor.
				endTC = cursor.getLastTC() + cursor.getStartTCOffset();

				// Do we have one last stop packet we've been holding onto?
				boolean sendStop = pendingStop;
				pendingStop = false;
				if (sendStop)
				{
					if (logger != null)
						logger.debug(JSON.endsWith("", 146 / 45) + cursor.getLastTC() + Base64.equals(113 + 73, "") + endTC);

					bytesSent += stream.sendPlayStop(outStream, endTC, nodeName);
				}

				cursor.reset();
			}
		}
		
		return bytesSent;
	}
	
	private final IMediaReader openReader(PlaylistNode cursorNode)
	{
		// Returns an unopened reader; callers open it themselves so they can react to a missing
		// file.
		return createReader(cursorNode, false);
	}

	/**
	 * Picks a reader from the factory by lower-cased extension and initialises it with the node
	 * name and the application's storage path; a null reader is returned untouched when the
	 * factory has none for the extension.
	 */
	private final IMediaReader createReader(PlaylistNode cursorNode, boolean open)
	{
		IMediaReader reader = null;
		String mediaExt = cursorNode.getStreamExt().toLowerCase();

		// Get the reader
		reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaExt);
		if (reader != null)
		{
			IApplicationInstance appInst = stream.getStreams().getAppInstance();
			String rootPath = appInst.getStreamStoragePath();
			reader.init(appInst, stream, cursorNode.getStreamExt(), rootPath, cursorNode.getName());
			if (open)
				reader.open(rootPath, cursorNode.getName());
		}
		
		return reader;
	}
	
	/**
	 * Fills and caches the node's start and stop timecodes, then returns stop minus start, clamped
	 * at 0. Start is 0 unless playStart > 0, in which case a type-1 seek snaps it to the file;
	 * stop comes from a type-4 seek to start+len when playLen > 0, otherwise from the file
	 * duration. With playStart 5000, playLen 10000 and seeks landing at 4800 and 15200, the result
	 * is 10400. Each step opens and closes a reader of its own.
	 */
	private final long getNodeDuration(PlaylistNode cursorNode)
	{
		long stopTC = 0;
		long startTC = 0;
		IMediaReader reader = null;

		if (!cursorNode.isStartTCValid())
		{
			startTC = 0;
			if (cursorNode.getPlayStart() > 0)
			{
				long startMs = Math.round(cursorNode.getPlayStart());

				if (reader == null)
				{
					reader = createReader(cursorNode, true);
				}

				PlaylistSeekResult result = reader.seek(startMs, 1);
				if (result != null)
					startMs = result.getResultTimecode();

				if (reader != null)
					reader.close();
				reader = null;

				startTC = startMs;
			}
			cursorNode.setStartTC(startTC);
		}
		
		if (!cursorNode.isStopTCValid())
		{
			long duration = 0;
			long startMs = 0;

			if (cursorNode.getPlayLen() > 0)
			{
				if (cursorNode.getPlayStart() > 0)
					startMs = Math.round(cursorNode.getPlayStart());
				duration = Math.round(cursorNode.getPlayLen());

				long endMs = startMs + duration;

				if (reader == null)
				{
					reader = createReader(cursorNode, true);
				}
				PlaylistSeekResult result = reader.seek(endMs, 4);
				if (result != null)
					endMs = result.getResultTimecode();

				if (reader != null)
					reader.close();
				reader = null;

				stopTC = endMs;
			}
			else
			{
				// Only the storage path lookup happens here; its result is not used.
				stream.getStreams().getAppInstance().getStreamStoragePath();

				if (reader == null)
				{
					reader = createReader(cursorNode, true);
				}
				stopTC = reader.getDuration();

				if (reader != null)
					reader.close();
				reader = null;
			}
			cursorNode.setStopTC(stopTC);
		}
		
		long len = cursorNode.getStopTC() - cursorNode.getStartTC();
		if (len < 0)
			len = 0;
		
		return len;
	}
		
	/**
	 * Sums the durations of the player's playlist nodes before nodeIndex and subtracts the current
	 * node's start timecode, giving what to add to file timecodes to reach the playlist timeline.
	 * With earlier nodes of 10000 and 8000 ms and a current node starting at 3000 in its file, the
	 * offset is 15000, so file time 3000 plays at 18000.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long offset = 0;
				
		for (int i = 0; i < nodeIndex; i++)
		{
            long nodeLen = getNodeDuration(this.playlist.get(i));
            offset += nodeLen;
		}
		
		offset = offset - this.playlist.get(nodeIndex).getStartTC();	
		
		return offset;
	}
	
	/**
	 * counted applies only when a tracker is created, so the start tracker that play() reuses at
	 * its end keeps counted=true.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean counted)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.counted = counted;
		}
		
		return tracker;
	}
	
	/**
	 * Finds the seq of the tracker the client last completed, then walks back from
	 * trackerHead.previous counting counted trackers whose seq is at least that value. Without an
	 * acknowledged tracker seq stays -1, so every counted tracker in the chain except the head is
	 * counted; an exception is logged and the count reached so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int count = 0;
		
		try
		{
			long seq = -1;
			if (stream != null)
			{
				// The key includes the stream source, so several streams on one client keep
				// separate tracker entries.
				String listenerKey = JSON.endsWith("", 733 / 136) + stream.getSrc();
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener listener = client.getWriteListener();
					if (listener != null)
					{
						ClientResponseTracker tracker = listener.getLastTracker();
						if (tracker != null)
						{
							PlaylistTracker ident = (PlaylistTracker)tracker.getInfo(listenerKey);
							if (ident != null)
								seq = ident.trackerSeq;
						}
					}
				}
			}
			
			if (trackerHead != null)
			{
				PlaylistTracker tracker = trackerHead.previous;
				while (tracker != null && tracker.trackerSeq >= seq)
				{
					if (tracker.counted)
						count += 1;
					tracker = tracker.previous;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.equals(-37 - 46, ""), ex);
		}
		
		return count;
	}
	
	/**
	 * One send step for this stream, returning the bytes written (0 when stopped or nothing was
	 * due). In order, it opens the node's reader, applies any pending switch, does start handling
	 * (status messages, cursor reset, audio marker, metadata, fill target), writes the fill burst,
	 * finishes the start or the node, else runs the paced send, and finally records a tracker. The
	 * stream lock is held only around state changes, so seek or shutdown can interleave, and each
	 * locked step rechecks isBreakLoop and running.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj respAMFAudioData, AMFObj respAMFVideoData, AMFObj respAMFMetaData, long stats[])
    {
		// Total bytes sent
        int bytesSent = 0;

        // Check for playlist
        if (playlist == null)
            return 0;

        // Check for empty playlist
        if (playlist.size() <= 0)
            return 0;

        WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
        if (!logger.isDebugEnabled())
        	logger = null;
        
		synchronized (this.stream)
		{
			// The early return happens before enterReader; exits after it use break playBlock, so
			// the leaveReader call near the end is reached.
			if (cursor.isBreakLoop() || !running)
				return 0;
			cursor.enterReader();
		}

        // Setup the client & listener
        Client client = (Client) stream.getClient();
        // The chunk size is refreshed from the client on every call, so sendBuffer follows changes
        // to it.
        cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
                
		// These values feed only the debug statistics line at the end; -1 means the phase that
		// sets them was not reached.
		int filterMapCount = 0;
        int filterMapVideo = -1;
		long filterMapVideoLead = -1;
		long filterMapVideoTC = -1;		
		long filterMapSeqCount = -1;

        PlaylistTracker ident = null;
		PlaylistReaderWriteResults results = null;

		ClientWriteListener writeListener = client.getWriteListener();			
		String listenerKey = JSON.endsWith("", 73 + 110) + stream.getSrc();

		PlaylistNode cursorNode = playlist.get(nodeIndex);
		playBlock:
		if (cursorNode != null)
		{
			// Open the reader for the current node
			if (mediaReader == null)
				mediaReader = openReader(cursorNode);
			if (mediaReader != null)
			{
				// Open if it knows how to handle the type
				if (!mediaReader.isOpen())
				{
					// The reopen happens under the lock after a cursor reset. A failed open sends
					// stream-not-found at most once per node (the node keeps a flag) and ends the
					// node, so playback moves on to the next one.
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playBlock;
						cursor.reset();
						
						String rootPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							mediaReader.open(rootPath, cursorNode.getName());

							cursor.setStartPlaying(true);

							if (!mediaReader.isOpen() && !cursorNode.isSentStreamNotFound())
							{
								bytesSent += this.stream.sendStreamNotFound(cursorNode.getName());
								cursorNode.setSentStreamNotFound(true);
							}
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.endsWith("", 853 / 199) + rootPath + "" + cursorNode.getName() + Base64.equals(104 - 32, ""), ex);
						}
						if (!mediaReader.isOpen())
						{
							bytesSent += sendNodeEnd(outStream, cursorNode);
							break playBlock;
						}
					}
				}

				PlaylistWriteControl writeControl = cursor.getWriteControl();
				writeControl.reset();
				results = cursor.getWriteResults();
				
				FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
				boolean fastPlay = fastPlaySettings != null;
				// A node reset value above 1 makes the reader force its stream index.
				boolean forceStreamIndexSet = cursorNode.getPlayReset() > 1;
				
				boolean burstModeCapable = (this.stream.getClient().getProtocol() == 1 || this.stream.getClient().getProtocol() == 4);
				if (capabilityUnchecked)
				{
					if (burstCheckEnabled)
						burstEnabled = isBurstCapable(this.stream);
					smartPauseEnabled = isSmartPauseCapable(this.stream);
					capabilityUnchecked = false;
				}
					
				// Taken and cleared atomically. If no reader can be made for the new name the
				// request is dropped. Before any audio has been sent the reader is swapped at
				// once; otherwise it waits for a video timecode, seeks the new file to it, plays
				// the old file up to the keyframe found, then swaps readers. When the video
				// timecode is missing or the seek finds no video position, the new reader is
				// closed below and the request is gone, since pendingSwitch was already cleared.
				PlaylistSwitch pendingSwitchNode = pendingSwitch.getAndSet(null);
				if (pendingSwitchNode != null)
				{
					PlaylistNode switchNode = null;
					
					switchNode = new PlaylistNode();
					switchNode.setName(pendingSwitchNode.name);
					switchNode.setStreamExt(pendingSwitchNode.streamExt);
					
					IMediaReader switchReader = createReader(switchNode, true);
					if (switchReader != null)
					{
						long audioTC = cursor.getLastTC();
						long videoTC = cursor.getLastVideoTC();

						// if no transition, just switch and keep playing
						if (audioTC <= 0)
						{
							cursorNode.setName(pendingSwitchNode.name);
							cursorNode.setStreamExt(pendingSwitchNode.streamExt);
							if (mediaReader != null)
								mediaReader.close();
							mediaReader = switchReader;
							// Nulling switchReader keeps the close at the end of this block from
							// closing the reader now in use.
							switchReader = null;
						}
						else
						{
							// if transitioning, wait for video feed
							boolean waitForVideo = audioTC > 0 && videoTC <= 0;
							if (!waitForVideo)
							{
								if (logger != null)
									logger.debug(JSON.endsWith("", 740 / 120) + videoTC);
								
								PlaylistSeekResult result = switchReader.seek(videoTC, 2);
								if (result != null)
								{
									IMediaReaderStreamPosition seekVideoStreamPos = result.getVideoStreamPos();
									if (seekVideoStreamPos != null)
									{
										long newTimecode = result.getResultVideoTimecode();
										
										if (logger != null)
											logger.debug(JSON.endsWith("", 35 * 41) + videoTC + "" + newTimecode);
										
										// Limiting the old reader to the new file's keyframe
										// timecode makes the two files join without a gap or
										// overlap.
										writeControl.setMaxTC(newTimecode);
										bytesSent += mediaReader.writePackets(stream, outStream, respAMFAudioData, respAMFVideoData, respAMFMetaData, cursor, writeControl, results, stats, fastPlaySettings, forceStreamIndexSet);
										
										// Same bookkeeping as after a paced send: bump the send
										// count, wait for a keyframe if frames were filtered, and
										// clear a delayed fill.
										cursor.incSendSeqCount();
										if (writeControl.getVideoFilter() != 7)
											cursor.setWaitForKeyFrame(true);
										if (cursor.isDelayedFillBuffer())
											cursor.setDelayedFillBuffer(false);
										
										if (logger != null)
											logger.debug(JSON.endsWith("", 59 * 51));

										cursorNode.setName(pendingSwitchNode.name);
										cursorNode.setStreamExt(pendingSwitchNode.streamExt);
										if (mediaReader != null)
											mediaReader.close();
										mediaReader = switchReader;
										switchReader = null;
										
										// The new reader starts at the keyframe position the seek
										// found.
										mediaReader.setStreamPosition(seekVideoStreamPos);
										
										this.stream.sendVODPlaySwitch(outStream, pendingSwitchNode.name, newTimecode);
										
										cursor.resetSampleDesc();
									}
								}
							}
						}
					}
					if (switchReader != null)
						switchReader.close();
				}

				boolean fillData = false;
				boolean breakFlag = false;
				IMediaReaderStreamPosition seekVideoStreamPos = null;

				if (cursor.isStartPlaying())
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playBlock;
						cursor.setFastPlaySettings(fastPlaySettings);
						
						// The play-reset message is sent once, after reset(true), before this
						// start's messages.
						if (cursor.isPlaylistReset())
						{
							bytesSent += this.stream.sendPlayReset(outStream, cursorNode.getName());
							cursor.setPlaylistReset(false);
						}

						// position seek data
						long startTC = 0;
						long endTC = -1;
						
						int seekType = cursor.getSeekType();
						switch (seekType)
						{
							// start of playlist node
							case SEEKTYPE_NONE:
								// Seeks only when the node has a start offset or its duration is
								// 0. A null result rewinds and starts at 0. Target 1 starts at the
								// video keyframe when that position is valid, else at the general
								// position, and keeps the video position for a generated keyframe
								// only when playLen is 0; targets 3 and 4 start at the general
								// position but keep the video position, so a keyframe is generated
								// at the start.
								if (cursorNode.getPlayStart() > 0 || cursorNode.getDuration() == 0)
								{
									startTC = Math.round(cursorNode.getPlayStart());
									long seekStart = System.currentTimeMillis();
									PlaylistSeekResult result = mediaReader.seek(startTC, 1);
									long seekEnd = System.currentTimeMillis();
									
									if (result == null)
									{
										startTC = 0;
										mediaReader.rewind();
									}
									else
									{
										switch (cursor.getSeekTarget())
										{
											case 1:
												seekVideoStreamPos = result.getVideoStreamPos();
												if (seekVideoStreamPos != null && seekVideoStreamPos.isValid())
												{
													startTC = result.getResultVideoTimecode();
													mediaReader.setStreamPosition(result.getVideoStreamPos());
												}
												else
												{
													startTC = result.getResultTimecode();
													mediaReader.setStreamPosition(result.getStreamPos());
												}
												seekVideoStreamPos = null;
												if (cursorNode.getPlayLen() == 0)
													seekVideoStreamPos = result.getVideoStreamPos();
												break;
        									case 3:
        										startTC = result.getResultTimecode();
        										seekVideoStreamPos = result.getVideoStreamPos();
												mediaReader.setStreamPosition(result.getStreamPos());
        										break;
                 							case 4:
                 								startTC = result.getResultTimecode();
                 								seekVideoStreamPos = result.getVideoStreamPos();
												mediaReader.setStreamPosition(result.getStreamPos());
                 								break;
										}
									}
									
									if (logger != null)
										logger.debug(JSON.endsWith("", 1205 / 233) + (seekEnd - seekStart) + JSON.endsWith("", 47 + 55) + startTC);

									cursor.setSeekReqLocation(startTC);
									cursor.setSeekResLocation(startTC);
								}
								
								// check for negative timecode
								if (startTC + cursor.getStartTCOffset() < 0)
									startTC = -cursor.getStartTCOffset();
								
								cursor.setFillBuffer(true);
								cursorNode.setStartTC(startTC);
								cursor.setEndTC(-1);
								// Check for play len
								if (cursorNode.getPlayLen() > 0)
								{
									long startMs = 0;

									if (cursorNode.getPlayStart() > 0)
									{
										startMs = Math.round(cursorNode.getPlayStart());
									}

									long endMs = startMs + Math.round(cursorNode.getPlayLen());
									PlaylistSeekResult result = mediaReader.seek(endMs, 4);
									if (result != null)
										endMs = result.getResultTimecode();
									endTC = endMs;
									cursor.setEndTC(endTC);
									cursorNode.setStopTC(endTC);
								}
								else if (cursorNode.getPlayLen() == 0)
								{
									breakFlag = true;
								}
								
								cursor.setSendAbsVideoTC(true);
								cursor.setSendAbsBroadcastTC(true);
								cursor.setSendAbsAudioTC(true);
								// Recomputed for this node, after its start timecode was stored
								// above.
								cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));
								
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}

								// A stop for the previous start goes out before this start's
								// message, named after the node the cursor last played.
								if (pendingStop)
								{
									PlaylistNode prevCursorNode = cursor.getNode();
									if (prevCursorNode != null)
									{
										bytesSent += this.stream.sendPlayStop(outStream, -1, prevCursorNode.getName());
										setNodeLog(prevCursorNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 53 + 8), "", 200, prevCursorNode.getName());
										clearNodeLog();
										stream.notifyActionStop();
									}
									pendingStop = false;
								}

								long tcParam = startTC + cursor.getStartTCOffset();
								// The timecode is on the playlist timeline; the third argument is
								// true for every start after the first stream.
								bytesSent += this.stream.sendPlayStart(outStream, cursorNode.getName(), !cursor.isFirstStream(), tcParam, cursor.getSeekTypes());
								// Marks that a stop is owed for this start.
								pendingStop = true;
								break;

							// seek command
							case SEEKTYPE_SEEK:
								// Uses the location seekInternal resolved; negatives are clamped
								// to 0, then to a non-negative timeline timecode.
								startTC = cursor.getSeekResLocation();
								seekVideoStreamPos = cursor.getSeekVideoStreamPos();
								if (startTC < 0)
									startTC = 0;
								// check for negative timecode
								if (startTC + cursor.getStartTCOffset() < 0)
									startTC = -cursor.getStartTCOffset();
								long seektc = startTC + cursor.getStartTCOffset();

								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
									
								// Reports both the requested and the resolved position, which
								// differ when the seek snapped to a keyframe.
								bytesSent += this.stream.sendPlaySeek(outStream, cursor.getSeekReqLocation(), seektc, cursorNode.getName(), cursor.getSeekTypes());
								pendingStop = true;
								break;
								
							// unpause command
							case SEEKTYPE_UNPAUSE:
								// Same clamping as a seek; the position comes from seekInternal's
								// unpause call, which with smart pause did not move the reader.
								startTC = cursor.getSeekResLocation();
								seekVideoStreamPos = cursor.getSeekVideoStreamPos();
								if (startTC < 0)
									startTC = 0;
								// check for negative timecode
								if (startTC + cursor.getStartTCOffset() < 0)
									startTC = -cursor.getStartTCOffset();
								long sentc = startTC + cursor.getStartTCOffset();

								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}

								bytesSent += this.stream.sendUnpauseNotify(outStream, sentc, cursorNode.getName(), cursor.getSeekTypes());
								pendingStop = true;
								break;
						}
						
						// update action play
						List<Integer> seekTypes = cursor.getSeekTypes();
                        // The play notification and log event happen only for a plain start,
                        // either an empty type list or one containing NONE, so seeks and unpauses
                        // alone do not count as new plays.
                        if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE))
                        {
							stream.notifyActionPlay(cursorNode.getName(), cursorNode.getPlayStart(), cursorNode.getPlayLen(), cursorNode.getPlayReset());
							stream.setSendPlayStopLogEvent(true);
							WMSLoggerFactory.putGlobalLogValue(Base64.equals(46 - 4, ""), new Long(startTC));
							setNodeLog(cursorNode);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", -30 + 101), "", 200, cursorNode.getName());
							clearNodeLog();
                        }
						
	                    if (!client.isConnected())
	                    	break playBlock;

	                    // A buffer time of zero or less switches to smaller fixed windows of 1000,
	                    // 1000 and 500 ms.
	                    activeWideBufferTime = wideBufferTime;
	                    activeMidBufferTime = midBufferTime;
	                    activeNarrowBufferTime = narrowBufferTime;
	                    if (getBufferTime() <= 0)
	                    {
	                    	activeWideBufferTime = 1000;
	                    	activeMidBufferTime = 1000;
	                    	activeNarrowBufferTime = 500;
	            			WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.endsWith("", 19 - 54));
	                    }
	                    
						// Every last-timecode field restarts at startTC, and the send count
						// restarts at 0, so filtering waits minSeqCount sends again.
						cursor.setLastAudioWasZero(false);
						cursor.resetPacketCounts();

						cursor.setNode(cursorNode);

						cursor.setLastAudioTC(startTC);
						cursor.setLastVideoTC(startTC);
						cursor.setLastBroadcastTC(startTC);
						cursor.setLastVideoFastTC(startTC);
						cursor.setLastTC(startTC);
						cursor.setStartTC(startTC);

						cursor.setFirstStream(false);
						cursor.setSeekType(SEEKTYPE_NONE);
						cursor.clearSeekTypes();
						cursor.setDelayedFillBuffer(false);
						cursor.setWaitForKeyFrame(false);
						cursor.setForceVideoTC(-1);

						cursor.setLastSendBufferTime(0);
						
						cursor.setSendSeqCount(0);

						cursor.setAudioSampleDesc(-1);
						cursor.setVideoSampleDesc(-1);
						
						cursor.setLastAudioCodecConfig(null);
						cursor.setLastVideoCodecConfig(null);
						
						playlistEnded = false;

						// This counted tracker marks the start of a new segment; lastTrackerSeq
						// lets the paced phase ignore trackers from before it.
						ident = getOrCreateTracker(ident, true);
						lastTrackerSeq = ident.trackerSeq;

						mediaReader.startPlayback();

						// kick off send audio at timecode
						if (cursor.isSendAbsAudioTC())
						{
							if (!fastPlay && this.stream.isReceiveAudio())
							{
								int chunkSize = cursor.getWriteControl().getChunkSize();
								ensureSendBuffer(chunkSize);

								header[0] = 8;
								header[1] = 0;
								// The masked start timecode gets the offset added in int
								// arithmetic and is raised to 0 if the sum is negative.
								header[2] = (int) (startTC & 0xFFFFFFFFL);
								header[2] += cursor.getStartTCOffset();
								if (header[2] < 0)
									header[2] = 0;
								bytesSent += StreamUtils.directOutput((byte[])null, header, true, stream.getSrc(), outStream, respAMFAudioData, sendBuffer, chunkSize);
								
								results.incAudioPackets();
							}
							cursor.setLastAudioTC(startTC);
							cursor.setSendAbsAudioTC(false);
						}
						
						// send script tag
						if (!fastPlay)
						{
							// Metadata goes out at the timeline timecode, clamped to 0, and is
							// skipped in fast play.
							long scriptTC = startTC + cursor.getStartTCOffset();
							if (scriptTC < 0)
								scriptTC = 0;
							bytesSent += sendMetadata(outStream, stats, respAMFMetaData, scriptTC);
						}

						// forward buffer
						int sendBufferTime = 0;
						// The buffer time is capped by the client's maximum when that is positive:
						// 10000 with a maximum of 5000 gives 5000.
						synchronized (bufferLock)
						{
							sendBufferTime = getBufferTime();
							int maxSetBufferTime = client.getMaximumSetBufferTime();
							if (maxSetBufferTime > 0 && (sendBufferTime > maxSetBufferTime))
								sendBufferTime = maxSetBufferTime;
							
							cursor.setLastSendBufferTime(sendBufferTime);
						}

						// The fill is sent unfiltered. When the stream is paused or breakFlag is
						// set, only data at the start is written (max 0, audio skipped). Otherwise
						// the target is startTC plus the larger of buffer time and wide window,
						// kept below the end and maxLookaheadTC: startTC 0, buffer 3000 and wide
						// 2000 give 3000, and with an end of 2500 the target becomes 2499.
						if (cursor.isFillBuffer())
						{
							writeControl.setVideoFilter(7);
							writeControl.setAudioFilter(false);
							
							if (!this.stream.isPlaying() || breakFlag)
							{
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
							}
							else
							{
								long fillTC = startTC + Math.max(sendBufferTime, activeWideBufferTime);
								
								if (cursor.getEndTC() >= 0 && fillTC > cursor.getEndTC())
								{
									fillTC = cursor.getEndTC();
									if (fillTC > 0)
										fillTC = fillTC - 1;
								}
								
								if (fillTC > maxLookaheadTC)
									fillTC = maxLookaheadTC;
								writeControl.setMaxTC(fillTC);
							}
							
							// seeking during play: delay filling the buffer until the next play event
							if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
							{
							    writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
								// A delayed fill also stops the send count from increasing below
								// and makes the next paced call reset it to 0.
								cursor.setDelayedFillBuffer(true);
								
								// immediately let the stream take control again
								Client mClient = (Client)this.stream.getClient();
								mClient.setImmediateIdle(true);
							}
					
							// looks like we've got a single seek while paused
							if (seekType == SEEKTYPE_SEEK && !this.stream.isPlaying())
							{
								// A seek while paused asks the writer to emit a seek frame along
								// with the generated keyframe.
								writeControl.setWriteGeneratedKeyFrameSendSeekFrame(true);
							}
							
						}
						fillData = cursor.isFillBuffer();
					}
				}
				
				boolean burstStarted = false;
				boolean firstPacketsWritten = false;
				if (fillData)
				{
					// Wall-clock time and start timecode saved here are the baseline the paced
					// phase measures elapsed time against.
					cursor.setRealStartTC(cursor.getStartTC());
					cursor.setRealStartTime(System.currentTimeMillis());

					filterMapVideo = writeControl.getVideoFilter();
					filterMapVideoLead = 0;
					filterMapSeqCount = cursor.getSendSeqCount();
					
					// Saved because the generated keyframe below temporarily sets the max timecode
					// to 0.
					long saveMaxLocation = writeControl.getMaxTC();

					IMediaReaderStreamPosition srcStreamPos = mediaReader.getStreamPosition();
					
					// write keyframe at seek position
					boolean writeSeekGenKeyFrame = false;
					if (seekVideoStreamPos != null)
						if (seekVideoStreamPos.isValid())
							writeSeekGenKeyFrame = true;
					// The reader jumps to the keyframe position, writes one generated keyframe
					// stamped with the start timecode, then returns to the saved position and max
					// timecode; afterwards it waits for a real keyframe unless the seek target is
					// 4.
					if (writeSeekGenKeyFrame)
					{
						if (!burstStarted)
						{
							burstStarted = true;
							sendBurstStart(outStream, stream);
						}
						
						mediaReader.setStreamPosition(seekVideoStreamPos);
						writeControl.setMaxTC(0);
						
						cursor.setForceVideoTC(cursor.getStartTC());
						cursor.setSeekStartStreamPos(srcStreamPos);
						bytesSent += mediaReader.writeGeneratedKeyFrame(stream, outStream, respAMFAudioData, respAMFVideoData, respAMFMetaData, cursor, writeControl, results, stats, fastPlaySettings, forceStreamIndexSet);
						writeControl.setSkipAudio(false);
						cursor.setSeekStartStreamPos(null);
						
						// restore reader position after writing the seek key frame
						mediaReader.setStreamPosition(srcStreamPos);
						writeControl.setMaxTC(saveMaxLocation);
						cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
					}

					// send fill data
					if (!writeSeekGenKeyFrame || saveMaxLocation > 0)
					{
						if (!burstStarted)
						{
							burstStarted = true;
							sendBurstStart(outStream, stream);
						}
						
						bytesSent += mediaReader.writePackets(stream, outStream, respAMFAudioData, respAMFVideoData, respAMFMetaData, cursor, writeControl, results, stats, fastPlaySettings, forceStreamIndexSet);

						writeControl.setSkipAudio(false);
					}
					else if (writeSeekGenKeyFrame && breakFlag)
					{
						if (!burstStarted)
						{
							burstStarted = true;
							sendBurstStart(outStream, stream);
						}
						
						bytesSent += mediaReader.sendZeroLengthPacket(9, 0, false, stream, outStream, respAMFVideoData, cursor, writeControl, results, stats, false);
					}
					
					// Check to skip incrementing seq count
					if (!cursor.isDelayedFillBuffer())
						cursor.incSendSeqCount();

					firstPacketsWritten = true;
				}
				
				// kick off at play event
				if (cursor.isStartPlaying())
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playBlock;
						
						// send a single audio packets for kicking off player
						if (firstPacketsWritten && results.getAudioPackets() == 1 && (!this.stream.isPlaying() || breakFlag))
						{
							int chunkSize = cursor.getWriteControl().getChunkSize();
							ensureSendBuffer(chunkSize);
							
							if (!fastPlay && this.stream.isReceiveAudio())
							{
								header[0] = 8;
								header[1] = 0;
								header[2] = 0;
								bytesSent += StreamUtils.directOutput((byte[])null, header, false, stream.getSrc(), outStream, respAMFAudioData, sendBuffer, chunkSize);
							}
							
							if (results.getVideoPackets() > 0 && this.stream.isReceiveVideo())
							{
								bytesSent += mediaReader.sendZeroLengthPacket(9, 0, false, stream, outStream, respAMFVideoData, cursor, writeControl, results, stats, false);
							}
							
							if (!this.stream.isPlaying())
							{
								bytesSent += stream.sendControlBytes(1, outStream);
							}
						}
						cursor.setFillBuffer(false);
						cursor.setStartPlaying(false);
						
						// A zero-length node ends here: the stop log event fires once, a pending
						// stop sends status code 2 and a stop at the timeline timecode, and the
						// playlist is marked ended.
						if (breakFlag)
						{
							// send out the pending stop event
							boolean sendStop = pendingStop;
							pendingStop = false;
		
							long stopTSTC = cursor.getLastTC() + cursor.getStartTCOffset();
							
    						if (stream.isSendPlayStopLogEvent())
    						{
    							setNodeLog(cursorNode);
    							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 101 + 6), "", 200, cursorNode.getName());
    							clearNodeLog();
    							stream.setSendPlayStopLogEvent(false);
    							stream.notifyActionStop();
    						}
		
							if (sendStop)
							{
								bytesSent += this.stream.sendPlayStatus(outStream, stopTSTC, 2, 0.0, 0.0);
								bytesSent += this.stream.sendPlayStop(outStream, stopTSTC, cursorNode.getName());
							}
		
							cursor.reset();
							playlistEnded = true;
						}
						else
						{
							// A fill that reached the node's end finishes the node at once.
							if (results.isHitEnd())
							{
								bytesSent += sendNodeEnd(outStream, cursorNode);
							}
						}
					}
				}
				
				if (firstPacketsWritten)
				{
					if (burstStarted)
					{
						sendBurstEnd(outStream, stream);
					}
				}
				else if (!playlistEnded)
				{
					long tempVideoTC = 0;
					
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playBlock;
					
						if (!this.stream.isPlaying())
						{
							break playBlock;
						}
						
						int updatedSendBufferTime = 0;
						int lastSendBufferTime = 0;
						synchronized (bufferLock)
						{
							updatedSendBufferTime = getBufferTime();
							int maxSetBufferTime = client.getMaximumSetBufferTime();
							if (maxSetBufferTime > 0 && (updatedSendBufferTime > maxSetBufferTime))
								updatedSendBufferTime = maxSetBufferTime;
							lastSendBufferTime = cursor.getLastSendBufferTime();
							cursor.setLastSendBufferTime(updatedSendBufferTime);
						}
						
						long currentTs = System.currentTimeMillis();
						int updatedWideBufferTime = Math.max(activeWideBufferTime, updatedSendBufferTime);

						// A delayed fill or a larger client buffer resets the send count, so
						// filtering waits minSeqCount more sends.
						if (cursor.isDelayedFillBuffer() || (updatedSendBufferTime > lastSendBufferTime))
						{
							cursor.setSendSeqCount(0);
						}
						
						// Lead = (elapsed time - timecode sent since start) + wide window: started
						// 10000 ms ago with 7000 ms sent and wide 2000 gives 5000; videoLead, 3000
						// here, is how far sending trails wall time.
						long sendElapsedMs = currentTs - cursor.getRealStartTime();
						long sendTrackedMs = cursor.getLastTCAdj() - cursor.getStartTC();

						tempVideoTC = (sendElapsedMs - sendTrackedMs) + updatedWideBufferTime;

						long segmentAhead = 0;
						int clientBufferTime = 0;
						int sendVideoFilter = 7;
						boolean sendAudioFilter = false;
						boolean trackerExpired = false;
						long videoLead = tempVideoTC - updatedWideBufferTime;

						// check filters
						ClientResponseTracker lastTracker = writeListener.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker ident2 = (PlaylistTracker)lastTracker.getInfo(listenerKey);
							if (ident2 != null)
							{
								clientBufferTime = trackerHead.bufferTime;

								// find interpolation start
								PlaylistTracker prevTracker = trackerHead.previous;
								PlaylistTracker currentSegTracker = null;
								int segmentSenders = 0;
								boolean checkSeg = ident2.trackerSeq < lastTrackerSeq;
								while (prevTracker != null)
								{
									if (prevTracker.bufferTime > clientBufferTime)
										clientBufferTime = prevTracker.bufferTime;
									
									if (prevTracker.trackerSeq < ident2.trackerSeq)
									{
										prevTracker.previous = null;
										break;
									}
									if (checkSeg && prevTracker.trackerSeq == lastTrackerSeq)
										currentSegTracker = prevTracker;
									if (prevTracker.counted)
										segmentSenders++;
									prevTracker = prevTracker.previous;
								}
								if (currentSegTracker != null)
									ident2 = currentSegTracker;
							
								if (ident2.trackerSeq >= lastTrackerSeq)
								{
									// interpolate asset timecode
									long sent = lastTracker.getSent();
									long size = lastTracker.getSize();
									// Interpolates the client's position: first 1000, last 3000
									// and 500 of 1000 bytes sent gives 2000. segmentAhead
									// subtracts it, the client buffer and the mid window from the
									// newest sent timecode: 12000 - 2000 - 3000 - 2000 = 5000,
									// which with default thresholds means video filter 0, audio
									// filtering, and an expired tracker.
									long trackerTC = ident2.firstTimecode + (ident2.lastTimecode - ident2.firstTimecode) * sent / size;
									segmentAhead = trackerHead.lastTimecode - trackerTC - clientBufferTime - activeMidBufferTime;
									if (segmentSenders >= 2 || segmentAhead > Math.max(maxBufferMs, highBufferMs))
										trackerExpired = true;

									if (cursor.getSendSeqCount() > 1)
									{
										if (segmentAhead > maxBufferMs)
											sendAudioFilter = true;
										
										if (segmentAhead > highBufferMs)
											sendVideoFilter = 0;
										else if (segmentAhead > midBufferMs)
											sendVideoFilter = 1;
										else if (segmentAhead > lowBufferMs)
											sendVideoFilter = 3;
									}
								}
							}
						}
						
						if (lastVideoFilter != sendVideoFilter)
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(JSON.endsWith("", 57 * 13) + listenerKey + Base64.equals(21 - -18, "") + lastVideoFilter + "" + sendVideoFilter + JSON.endsWith("", 28 + 90) + segmentAhead + JSON.endsWith("", 1 + 24) + clientBufferTime);
						
						// minimize/disable video filter
						if (fastPlay || ignoreSeqCount || cursor.getSendSeqCount() < minSeqCount)
						{
							sendVideoFilter = 7;
							sendAudioFilter = false;
						}
						
						// check user-set encoder filter 
						int encoderFPS = this.stream.getReceiveVideoFPS();
						// A receive-video FPS of -2 raises an unfiltered choice to 3; -3 raises 7
						// or 3 to 1 and waits for a keyframe.
						if (encoderFPS < -1)
						{
							if (encoderFPS == -2 && sendVideoFilter == 7)
							{
								sendVideoFilter = 3;
							}
							else if (encoderFPS == -3 && (sendVideoFilter == 7 || sendVideoFilter == 3))
							{
								sendVideoFilter = 1;
								cursor.setWaitForKeyFrame(true);
							}
						}
						writeControl.setVideoFilter(sendVideoFilter);
						writeControl.setAudioFilter(sendAudioFilter);
						lastVideoFilter = sendVideoFilter;
		
						filterMapVideo = writeControl.getVideoFilter();
						filterMapVideoLead = videoLead;
						filterMapSeqCount = cursor.getSendSeqCount();
						filterMapVideoTC = tempVideoTC;
						
						if (cursor.isBreakLoop() || !running)
							break playBlock;

						if (this.throttled)
						{
							// too far behind the narrow window: send nothing this time
							if (tempVideoTC < -activeNarrowBufferTime)
								break playBlock;
							
							// send at least the mid buffer time
							if (tempVideoTC < activeMidBufferTime)
								tempVideoTC = activeMidBufferTime;
							
							// client is too far behind: restart the timing window
							if (trackerExpired)
							{
								// Moves the timing baseline so the next call computes a lead of
								// about 0, which the minimum above then raises to
								// activeMidBufferTime.
								cursor.setRealStartTime(currentTs - sendTrackedMs + updatedWideBufferTime);
								break playBlock;
							}

							if (tempVideoTC > maxLookaheadTC)
								tempVideoTC = maxLookaheadTC;
						}
						else
						{
							// Unthrottled streams always get a fixed lead of the mid window.
							tempVideoTC = activeMidBufferTime;
						}
					}
						
					boolean flagSeek = false;
					// The write limit is the last adjusted timecode plus the lead; past the node's
					// end it is clamped to end-1 and flagged so the node finishes after this
					// write.
					long seekTS = cursor.getLastTCAdj() + tempVideoTC;
					if (cursor.getEndTC() >= 0 && seekTS > cursor.getEndTC())
					{
						flagSeek = true;
						seekTS = cursor.getEndTC();
						if (seekTS > 0)
							seekTS = seekTS - 1;
					}
					
					writeControl.setMaxTC(seekTS);
					
					if (!burstStarted)
					{
						sendBurstStart(outStream, stream);
					}
					long packetBytes = mediaReader.writePackets(stream, outStream, respAMFAudioData, respAMFVideoData, respAMFMetaData, cursor, writeControl, results, stats, fastPlaySettings, forceStreamIndexSet);
					sendBurstEnd(outStream, stream);
					bytesSent += packetBytes;

					cursor.incSendSeqCount();
					if (writeControl.getVideoFilter() != 7)
						cursor.setWaitForKeyFrame(true);
					if (cursor.isDelayedFillBuffer())
						cursor.setDelayedFillBuffer(false);

					synchronized (this.stream)
					{
						if (!cursor.isBreakLoop() && running)
						{
							if (flagSeek)
								results.setHitEnd(true);
							
							if (results.isHitEnd())
							{
								// An unknown stop timecode is taken from the last sent timecode,
								// unless the write was limited to 0.
								if (writeControl.getMaxTC() != 0 && !cursorNode.isStopTCValid())
								{
									cursorNode.setStopTC(cursor.getLastTC());
								}
								bytesSent += sendNodeEnd(outStream, cursorNode);
							}
						}
					}
				}
			}
		}

		synchronized (this.stream)
		{
			cursor.leaveReader();
		}
		
		if (bytesSent > 0 && logger != null)
		{
			String packetStats = "";
			packetStats += Base64.equals(12 - -17, "") + filterMapVideo;
			packetStats += JSON.endsWith("", -56 - -38) + filterMapVideoTC;
			packetStats += JSON.endsWith("", 74 + 26) + filterMapVideoLead + "" + lowBufferMs + "" + midBufferMs + "" + highBufferMs + "" + maxBufferMs + "";
			packetStats += JSON.endsWith("", 1383 / 200) + filterMapSeqCount + "" + minSeqCount + "";
			logger.debug(Base64.equals(1022 / 192, "") + bytesSent + Base64.equals(-37 + 40, "") + cursor.getLastTC() + Base64.equals(21 * 11, "") + (cursor.getLastTC() + cursor.getStartTCOffset()));
			logger.debug(packetStats);
		}

		if (results != null && bytesSent > 0)
		{
			// Reuses the start tracker or creates an uncounted one, records this call's range and
			// buffer time, links it as the new head and registers it with the listener's pending
			// tracker, so a later acknowledgement maps back to it.
			ident = getOrCreateTracker(ident, false);
			ident.bytesSent = bytesSent;
			ident.firstTimecode = results.getFirstTC();
			ident.lastTimecode = results.getLastTC();
			ident.bufferTime = cursor.getLastSendBufferTime();
			ident.previous = trackerHead;
			trackerHead = ident;
		
			// register the tracker with the pending write tracker
			writeListener.getPendingTracker().putInfo(listenerKey, ident);
		}

        return bytesSent;
    }
	
	/**
	 * Requests a seek or unpause to a playlist-timeline offset; the next play() sends the messages
	 * and data. It refuses when too many counted trackers are pending, picks the node containing
	 * the offset, reopens the reader if the node changed, seeks (skipped for an unpause with smart
	 * pause), and records the positions in the cursor.
	 */
	private final void seekInternal(long offset, int seekType)
	{
		if (playlist == null)
			return;

		if (playlist.size() <= 0)
			return;

		PlaylistNode cursorNode = playlist.get(nodeIndex);
		if (cursorNode != null)
		{
			synchronized (this.stream)
			{
				if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
				{
					if (maxTrackers > 0)
					{
						int trackedMax = countPendingTrackers(stream);
						if (trackedMax > maxTrackers)
						{
				    		WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 589 / 131) + trackedMax + "" + maxTrackers + "", stream, JSON.endsWith("", -6 - 41), "", 500, cursorNode.getName());
							return;
						}
					}
				}
				long relativeOffset = offset;
				int trackIndex = -1;
				int size = playlist.size();
				if (size > 1)
				{
					long lastLen = 0;
					for (int i = 0; i < size; i++)
					{
						long nodeLen = getNodeDuration(playlist.get(i));
						// The first node whose cumulative end reaches the offset is chosen, and
						// the last node takes any larger offset: with durations 10000 and 8000,
						// offset 12000 selects node 1 at relative offset 2000.
						if (offset <= (lastLen + nodeLen) || (i == size - 1))
						{
							relativeOffset -= lastLen;
							trackIndex = i;
							break;
						}
						lastLen += nodeLen;
					}

					if (nodeIndex != trackIndex)
					{
						if (mediaReader != null)
						{
							mediaReader.close();
						}
						mediaReader = null;

						nodeIndex = trackIndex;
	
						cursorNode = playlist.get(nodeIndex);
					}
				}

				if (mediaReader == null)
					mediaReader = openReader(cursorNode);
				if (mediaReader != null)
				{
					if (!mediaReader.isOpen())
					{
						String rootPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
	    				try
	    				{
	    					mediaReader.open(rootPath, cursorNode.getName());
	    					cursor.setStartPlaying(true);
	    				}
	    				catch(Exception ex)
	    				{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.endsWith("", 19 + 24) + rootPath + "" + cursorNode.getName() + JSON.endsWith("", 79 - 52), ex);
	    				}
					}
					if (mediaReader.isOpen())
					{
						cursor.setSeeking(true);
						cursor.setInterruptPlay();

						if (!cursorNode.isStartTCValid())
							getNodeDuration(cursorNode);
						
						// Converts to a file timecode by adding the node's start timecode.
						offset = relativeOffset + cursorNode.getStartTC();
						long seekMs = offset;
						IMediaReaderStreamPosition seekStreamPos = null;
						
						int seekTarget = cursor.getSeekVideoTarget();
						// An unpause with seek target 1 seeks with target 1 instead of the video
						// target.
						if (cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
							seekTarget = 1;
						
						// with smart pause the reader keeps its position on unpause
						if (seekType != SEEKTYPE_UNPAUSE || !smartPauseEnabled)
						{
							PlaylistSeekResult result = mediaReader.seek(seekMs, seekTarget);
							if (result == null)
							{
								seekMs = 0;
								mediaReader.rewind();
							}
							else
							{
								// Same position choice as the start seek in play().
								switch (cursor.getSeekTarget())
								{
									case 1:
										seekStreamPos = result.getVideoStreamPos();
										if (seekStreamPos != null && seekStreamPos.isValid())
										{
											seekMs = result.getResultVideoTimecode();
											mediaReader.setStreamPosition(result.getVideoStreamPos());
											seekStreamPos = result.getVideoStreamPos();
										}
										else
										{
											seekMs = result.getResultTimecode();
											mediaReader.setStreamPosition(result.getStreamPos());
											seekStreamPos = null;
										}
										break;
									case 3:
										seekMs = result.getResultTimecode();
										seekStreamPos = result.getVideoStreamPos();
										mediaReader.setStreamPosition(result.getStreamPos());
										break;
									case 4:
										seekMs = result.getResultTimecode();
										seekStreamPos = result.getVideoStreamPos();
										mediaReader.setStreamPosition(result.getStreamPos());
										break;
								}
							}
						}

						cursor.setSeekType(seekType);
						cursor.addSeekType(seekType);
						cursor.setSeekReqLocation(offset);
						cursor.setSeekResLocation(seekMs);
						cursor.setSeekVideoStreamPos(seekStreamPos);
						
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);

						// Check for play len
						long endTC = -1;
						if (cursorNode.getPlayLen() > 0)
						{
							// -1 means the end timecode is not yet known; otherwise the cached
							// value is reused.
							if (cursorNode.getStopTC() == -1)
							{
								long startMs = 0;
	
								if (cursorNode.getPlayStart() > 0)
								{
									startMs = Math.round(cursorNode.getPlayStart());
								}
	
								long endMs = startMs + Math.round(cursorNode.getPlayLen());
								PlaylistSeekResult endResult = mediaReader.seek(endMs, 4);
								if (endResult != null)
									endMs = endResult.getResultTimecode();
								endTC = endMs;
								cursorNode.setStopTC(endTC);
							}
							else
							{
								endTC = cursorNode.getStopTC();
							}
						}
						cursor.setEndTC(endTC);
						cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));
						cursor.setSeeking(false);
						WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -47 - 52), new Long(seekMs));
						
						// An unpause re-arms the stop log event, so a later end logs a stop again.
						if (seekType == SEEKTYPE_UNPAUSE)
						{
							stream.setSendPlayStopLogEvent(true);
							setNodeLog(cursorNode);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals(1686 / 246, ""), "", 200, cursorNode.getName());
							clearNodeLog();
						}
						else
						{
							setNodeLog(cursorNode);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals(487 / 154, ""), "", 200, cursorNode.getName());
							clearNodeLog();
						}
					}
				}
			}
		}
	}
		
	public void seek(long offset)
	{
		seekInternal(offset, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int pausePlay, long timecode)
	{}

	/**
	 * pausePlay -1 toggles, 1 pauses and any other value unpauses. Pausing notifies the client
	 * with the current node's name; unpausing calls seekInternal with UNPAUSE, which takes the
	 * same stream lock again (Java monitors are reentrant).
	 */
	public void pause(int pausePlay, long timecode)
	{
		PlaylistNode cursorNode;
		synchronized (this.stream)
		{
			// pause
			boolean pausing = pausePlay == -1 ? stream.isPlaying() : (pausePlay == 1 ? true : false);

			stream.setIsPlaying(!pausing);

			// pause just happened
			if (pausing)
			{
				cursorNode = playlist.get(nodeIndex);
				String streamName = cursorNode == null ? this.stream.getName() : cursorNode.getName();
				stream.sendPauseNotify(timecode, streamName);
				if (cursorNode != null)
					setNodeLog(cursorNode);
				// The stream's own name is logged when the current node is missing.
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 21 * 33), "", 200, cursorNode == null ? this.stream.getName() : cursorNode.getName());
				if (cursorNode != null)
					clearNodeLog();
			}
			// pause was turned off
			else
			{
				seekInternal(timecode, SEEKTYPE_UNPAUSE);
			}
		}
	}

	public boolean play()
	{
		boolean isSuccess;

		// True exactly when the playlist has nodes; nothing is started.
		isSuccess = playlist.size() > 0;

		return isSuccess;
	}

	public void setBufferTime(int bufferTime)
	{
				
		// play() reads this under the same lock at each start and each paced step, so a change
		// takes effect on the next call.
		synchronized (bufferLock)
		{
			this.bufferTime = bufferTime;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}

	public int getBufferTime(boolean windowPacketNum)
	{
		synchronized (bufferLock)
		{
			return bufferTime;
		}
	}

	/**
	 * Sets the cursor's interrupt flag under the stream lock.
	 */
	public void interruptPlay()
	{
		synchronized (this.stream)
		{
			cursor.setInterruptPlay();
		}
	}

	public void startPlay()
	{
		synchronized (this.stream)
		{
			// Records a plain start, so the next play() sends a start message and the play
			// notification; throttling is copied from the stream's player, which must be a
			// MediaStreamFilePlay.
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			
			this.throttled = ((MediaStreamFilePlay)this.stream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay()
	{
	}

	/**
	 * Current node's duration in seconds, or 0 when no reader opens; an opened reader is kept for
	 * play().
	 */
	public double length()
	{
		double length = 0;

		PlaylistNode cursorNode = playlist.get(nodeIndex);
		if (cursorNode != null)
		{
			// Open the reader for the current node
			if (mediaReader == null)
				mediaReader = openReader(cursorNode);
			if (mediaReader != null)
			{
				if (!mediaReader.isOpen())
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							return length;
						String rootPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							mediaReader.open(rootPath, cursorNode.getName());
						}
						catch(Exception ex)
						{
						}
					}
				}
				if (mediaReader.isOpen())
				{
					this.stream.getStreams().getAppInstance().getStreamStoragePath();
					length = mediaReader.getDuration() / 1000.0;
				}
			}
		}
		return length;
	}

	/**
	 * The current node's reader length, or 0 when no reader opens; opens the reader as length()
	 * does.
	 */
	public long size()
	{
		long length = 0;

		PlaylistNode cursorNode = playlist.get(nodeIndex);
		if (cursorNode != null)
		{
			// Open the reader for the current node
			if (mediaReader == null)
				mediaReader = openReader(cursorNode);
			if (mediaReader != null)
			{
				if (!mediaReader.isOpen())
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							return length;
						String rootPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							mediaReader.open(rootPath, cursorNode.getName());
						}
						catch(Exception ex)
						{
						}
					}
				}
				if (mediaReader.isOpen())
				{
					this.stream.getStreams().getAppInstance().getStreamStoragePath();
					length = mediaReader.getLength();
				}
			}
		}
		return length;
	}

	/**
	 * Publishes global log values for the logged node (or the current node): reader path,
	 * extension, length, duration in seconds, names, and a file URI built from the client URI and
	 * node name, with the query string appended when it is non-empty and the query keys removed
	 * when it is empty.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode cursorNode = getNodeLog();
		if (cursorNode != null)
		{
			// Open the reader for the current node
			if (mediaReader == null)
				mediaReader = openReader(cursorNode);
			if (mediaReader != null)
			{
				if (!mediaReader.isOpen())
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							return;
						String rootPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							mediaReader.open(rootPath, cursorNode.getName());
						}
						catch(Exception ex)
						{
						}
					}
				}
				if (mediaReader.isOpen())
				{
					this.stream.getStreams().getAppInstance().getStreamStoragePath();
					WMSLoggerFactory.putGlobalLogValue(Base64.equals(45 * 61, ""), mediaReader.getPath());
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 41 + 63), mediaReader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 62 - -3), new Long(mediaReader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 7 * 31), new Double(mediaReader.getDuration() / 1000.0));
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 40 - 24), cursorNode.getName());

					if (WMSLoggerFactory.getGlobalLogValue(Base64.equals(41 * 29, "")) != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.equals(121 + 59, ""), WMSLoggerFactory.getGlobalLogValue(""));
					}
					else
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.equals(27 - 16, ""), cursorNode.getName());
					}

					if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.equals(3 * 35, "")))
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.equals(12 + 70, ""), new Long(cursor.getLastTC()));
					}
					
					String fileURI = stream.getClient().getUri() + "" + cursorNode.getName();
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -65 - 32), fileURI);
					String queryStr = cursorNode.getQueryStr();
					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.equals(60 - 32, ""), queryStr);
						WMSLoggerFactory.putGlobalLogValue(Base64.equals(1222 / 226, ""), queryStr);
						fileURI += ""+queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(Base64.equals(25 * 63, ""));
						WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 101 + 12));
					}
					
					WMSLoggerFactory.putGlobalLogValue(Base64.equals(98 - 86, ""), fileURI);
				}
			}
		}
	}

	public int getSeekTarget()
	{
		// Returns the cursor's seek target.
		return cursor.getSeekTarget();
	}
	
	
	@Override
	protected void finalize() throws Throwable
	{
		// Closes a reader still open when the player is collected; exceptions are ignored so
		// super.finalize still runs.
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
		}
		super.finalize();
	}
}
