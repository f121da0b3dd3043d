/*
 * Assembles audio, video and data packets that arrive in fragments into whole buffers, queues them
 * per track with their timestamps, and hands batches to a MediaStreamRecordWriter that runs on a
 * single-thread executor. Callers feed bytes through the add*Data methods; once a buffer's
 * position reaches the declared packet length, finish*Packet computes a relative time, queues the
 * packet and calls commitReady. commitReady releases packets that have waited longer than the
 * larger of chunk time and stream buffer time, in timestamp order, plus any packet waiting 1.5
 * times that long in arrival order. startPublishing must come first, because every commit returns
 * early while publishing is false. publish drains the queues, waits for the writer, shuts the
 * executor down and resets state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Default chunk time in milliseconds, since it is compared with differences of
	 * System.currentTimeMillis; it is the lower bound of the hold-back delay in commitReady and
	 * can be overridden in init.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	/**
	 * Default cap on queued packets per track; once a queue holds this many, new packets on that
	 * track are dropped, and a cap of zero or less turns the check off.
	 */
	public static final int MAX_WAITING_PACKETS = 100000;

	/**
	 * One completed packet: relativeTime is the gap to the previous packet on the same track (the
	 * raw timecode for the first one), type is the stream data type for data packets and -1
	 * otherwise, and arrivalTime is the wall-clock age commitReady measures.
	 */
	class RecordPacket
	{
		ByteBuffer buffer = null;
		int type = -1;
		long timestamp = -1;
		long relativeTime = -1;
		long arrivalTime = -1;

		public RecordPacket(ByteBuffer buffer, long timestamp, long relativeTime, int type)
		{
			this.buffer = buffer;
			this.timestamp = timestamp;
			this.relativeTime = relativeTime;
			this.type = type;
			// Stamped at construction, which happens at the moment finish*Packet queues the
			// packet, so the age counts from queueing.
			this.arrivalTime = System.currentTimeMillis();
		}

		public RecordPacket(ByteBuffer buffer, long timestamp, long relativeTime)
		{
			this(buffer, timestamp, relativeTime, -1);
		}
	}
	
	/**
	 * A batch drawn from the queues for one commit; the lists are created only on the first add,
	 * so isInited tells whether anything was drawn, and firstTimestamp seeds baseTime on the first
	 * commit.
	 */
	class CommitData
    {
        List<RecordPacket> audioPackets = null;
        List<RecordPacket> videoPackets = null;
        List<RecordPacket> dataPackets = null;	
        boolean inited = false;
        long firstTimestamp = -1;
        
        /**
         * Idempotent, so each add can call it unconditionally without clearing packets already
         * added.
         */
        public void init()
        {
	        if (inited)
	        	return;

	        audioPackets = new ArrayList<RecordPacket>();
            videoPackets = new ArrayList<RecordPacket>();
            dataPackets = new ArrayList<RecordPacket>();
	        inited = true;
        }
        
        public void addAudio(RecordPacket p)
        {
        	init();
        	audioPackets.add(p);
        	// Only the first packet added to the batch, on any track, sets firstTimestamp; later
        	// adds leave it unchanged.
        	if (firstTimestamp < 0)
        		firstTimestamp = p.timestamp;
        }

        public void addVideo(RecordPacket p)
        {
        	init();
            videoPackets.add(p);
            if (firstTimestamp < 0)
        		firstTimestamp = p.timestamp;
        }

        public void addData(RecordPacket p)
        {
        	init();
        	dataPackets.add(p);
        	if (firstTimestamp < 0)
        		firstTimestamp = p.timestamp;
        }
        
        public boolean isInited()
        {
        	return inited;
        }

    }


	IMediaStream stream = null;
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	private int maxPackets = MAX_WAITING_PACKETS;
	private int chunkTime = RECORD_CHUNKTIME;
	private List<RecordPacket> audioPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> videoPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> dataPackets = new LinkedList<RecordPacket>();
	/**
	 * Guards the three packet queues, including the swap to fresh lists in resetRecord.
	 */
	private Object packetLock = new Object();
	/**
	 * Timecode of the previous completed packet on each track, -1 until the first one; relative
	 * times are derived from it.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	/**
	 * True until the first batch is committed; passed to the writer as isFirst and set back by
	 * resetRecord.
	 */
	private boolean firstCommit = true;
	/**
	 * Per-track flags recording whether that track's first committed packet has already been
	 * shifted by baseTime.
	 */
	private boolean audioBaseSet = false;
	private boolean videoBaseSet = false;
	private boolean dataBaseSet = false;
	private long baseTime = -1;
	private long duration = 0;
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	/**
	 * When false, finish*Packet still tracks timecodes but queues nothing; publish sets it false
	 * and startPublishing sets it back.
	 */
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	/**
	 * Guards the codec ids, which the packet-assembling thread writes and other threads read
	 * through the getters.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean debugLogging = false;
	/**
	 * Allows one queue-full warning per reset: cleared after the first warning on any track and
	 * set again in resetRecord.
	 */
	private boolean warnedFull = true;

	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}


	/**
	 * Stream properties, when present, override debug logging, the packet cap and the chunk time;
	 * the current values serve as defaults.
	 */
	public void init()
	{
		recording = true;

		WMSProperties props = stream.getProperties();
		if (props != null)
		{
			debugLogging = props.getPropertyBoolean(Base64.equals(119 - 60, ""), debugLogging);
			maxPackets = props.getPropertyInt(JSON.endsWith("", 33 * 7), maxPackets);
			chunkTime = props.getPropertyInt(JSON.endsWith("", 587 / 166), chunkTime);
		}
	}

	/**
	 * Created lazily as one worker thread with an unbounded queue; after shutdownExecutor nulls
	 * the field, the next commit builds a new pool.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
		{
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
		return executor;
	}

	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				// shutdown lets the already submitted writer task finish; the field is nulled even
				// if this throws.
				executor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.equals(590 / 92, "") + e.toString());
			}
		}
		executor = null;
	}

	/**
	 * The writer is chosen by the lowercased stream extension from the virtual host's writer set;
	 * the version-file and keyframe flags are copied now, so later setter calls affect only the
	 * next writer created.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String ext = stream.getExt().toLowerCase();
		IMediaWriter out = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
		out.setVersionFile(versionFile);
		out.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return out;
	}

	public void startPublishing()
	{
		// A recording that publish ended leaves recording false, so a new publish starts from
		// empty queues and fresh writers.
		if (!recording)
			resetRecord();

		recording = true;
		publishing = true;
	}

	public void stopPublishing()
	{
	}
	
	/**
	 * Only the queue swap takes packetLock; dropping mediaWriter and recordWriter makes the next
	 * ensureMediaWriter build a new pair. Partly assembled audio, video or data buffers are not
	 * touched here.
	 */
	public void resetRecord()
	{
		synchronized(packetLock)
		{
			audioPackets = new LinkedList<RecordPacket>();
			videoPackets = new LinkedList<RecordPacket>();
			dataPackets = new LinkedList<RecordPacket>();
		}
		warnedFull = true;
		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;
		firstCommit = true;
		audioBaseSet = false;
		videoBaseSet = false;
		dataBaseSet = false;
		baseTime = -1;
		mediaWriter = null;
		recordWriter = null;
	}

	/**
	 * Creates the media writer and its record writer on first use and resets duration for the new
	 * file; if creation throws, the error is logged and creation is retried on a later call only
	 * while mediaWriter is still null.
	 */
	private final void ensureMediaWriter()
	{
		if (mediaWriter != null)
			return;
		try
		{
			mediaWriter = createMediaWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("", 956 / 141), e);
		}
	}

	/**
	 * A buffer still present here belongs to a packet that never completed; it is discarded with a
	 * warning, so the next addVideoData allocates a fresh one.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 31 * 45));
			videoBuffer = null;
		}
	}

	/**
	 * Fragments accumulate in a buffer sized from packetLen on the first fragment; for example a
	 * 300-byte packet sent as 128, 128 and 44 bytes reaches positions 128, 256 and 300, and only
	 * the last call finishes it. A fragment overrunning packetLen throws, which is logged here.
	 */
	public void addVideoData(byte buffer[], int offset, int len, int packetLen, long timecode)
	{
		ensureMediaWriter();
		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(packetLen);

			videoBuffer.put(buffer, offset, len);
			// With packetLen zero the empty buffer completes on the first call and the codec byte
			// is not read.
			if (videoBuffer.position() == packetLen)
			{
				if (packetLen > 0)
				{
					// The video codec id is the low four bits of the first byte, e.g. 0x17 gives
					// 7.
					int videoCodecIdTmp = videoBuffer.get(0) & 15;
					synchronized(codecLock)
					{
						videoCodecId = videoCodecIdTmp;
					}
				}
				finishVideoPacket(timecode);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("", 40 + 73), e);
		}
	}

	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 57 * 17));
			dataBuffer = null;
		}
	}

	/**
	 * Assembled like video, but a completed packet is first decoded as an AMF list; one specific
	 * name and value pair marks it as metadata, whose entries go to the media writer instead of
	 * the queue.
	 */
	public void addDataData(byte buffer[], int offset, int len, int packetLen, long timecode)
	{
		ensureMediaWriter();

		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(packetLen);

			dataBuffer.put(buffer, offset, len);

			if (dataBuffer.position() == packetLen)
			{
				boolean isMetadata = false;

				// updating metadata in the muxer
				try
				{
					// array() returns the whole backing array, which matches the packet exactly
					// because the buffer was allocated with packetLen bytes.
					dataBuffer.flip();
					byte bytes[] = dataBuffer.array();
					if (bytes != null && bytes.length > 0)
					{
						int start = 0;

						// A leading zero byte is skipped, so bytes [0, 2, ...] are decoded from
						// index 1.
						if (bytes[0] == 0)
							start++;

						AMFDataList dataList = new AMFDataList(bytes, start, bytes.length - start);
						// types: 2 = string, 3 = object, 8 = mixed array
						if (dataList.size() >= 3 && dataList.get(0).getType() == 2 && dataList.get(1).getType() == 2)
						{
							String name = dataList.getString(0);
							String data = dataList.getString(1);
							// Only this exact pair of leading strings marks a metadata packet; any
							// other list is queued as ordinary data.
							if (name.equals(JSON.endsWith("", 39 * 9)) && data.equals(Base64.equals(-56 - -57, "")))
							{
								isMetadata = true;

								if (dataList.get(2).getType() == 3)
								{
									AMFDataObj amfdata = (AMFDataObj) dataList.get(2);
									for (String key : amfdata.getKeys())
									{
										AMFData value = amfdata.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, value);
									}
								}
								else if (dataList.get(2).getType() == 8)
								{
									AMFDataMixedArray amfdata = (AMFDataMixedArray) dataList.get(2);
									for (String key : amfdata.getKeys())
									{
										AMFData value = amfdata.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, value);
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// A packet that fails to decode is only warned about; isMetadata stays false,
					// so it is still queued as data.
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.endsWith("", 49 * 17), e);
				}

				if (isMetadata)
				{
					// packets handed to the writer as metadata are not queued
					dataBuffer = null;
				}
				else
				{
					int dataType = stream.getDataType();
					finishDataPacket(timecode, dataType);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("", 27 - 35), e);
		}
	}

	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 904 / 166));
			audioBuffer = null;
		}
	}

	/**
	 * Same assembly as video, except that zero-length fragments are skipped rather than passed to
	 * put.
	 */
	public void addAudioData(byte buffer[], int offset, int len, int packetLen, long timecode)
	{
		ensureMediaWriter();

		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(packetLen);

			if (len > 0)
				audioBuffer.put(buffer, offset, len);

			if (audioBuffer.position() == packetLen)
			{
				if (packetLen > 0)
				{
					// The audio codec id is the high four bits of the first byte; the mask undoes
					// sign extension, e.g. 0xAF reads as -81, -81 >> 4 is -6, and -6 & 15 gives
					// 10.
					int audioCodecIdTmp = audioBuffer.get(0) >> 4 & 15;
					synchronized(codecLock)
					{
						audioCodecId = audioCodecIdTmp;
					}
				}
				finishAudioPacket(timecode);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.equals(627 / 116, ""), e);
		}
	}
	
	/**
	 * Queues the completed video buffer and tries a commit; the video queue is read and appended
	 * here without packetLock, unlike the audio queue.
	 */
	private final void finishVideoPacket(long timecode)
	{
		boolean firstVideoPacket = lastVideoTime == -1;
		long relativeTime = lastVideoTime == -1 ? 0 : timecode - lastVideoTime;
		// The first packet keeps its raw timecode and later ones get the gap, e.g. timecodes 1000
		// then 1040 give 1000 then 40; commit later shifts that first value by baseTime.
		relativeTime = firstVideoPacket ? timecode : relativeTime;
		lastVideoTime = timecode;

		if (recording)
		{
			videoBuffer.rewind();

			// A full queue drops the packet, but commitReady still runs so older packets can drain
			// and make room.
			if (maxPackets > 0 && videoPackets.size() >= maxPackets)
			{
				if (maxPackets > 0 && warnedFull)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.equals(470 / 112, "") + stream.getContextStr() + Base64.equals(-23 - 25, "") + maxPackets + "" + videoPackets.size());
					warnedFull = false;
				}
			}
			else
			{
				RecordPacket rp = new RecordPacket(videoBuffer, timecode, relativeTime);
				videoPackets.add(rp);
			}

			commitReady(-1, relativeTime, -1);
		}

		// Nulling the buffer makes the next fragment allocate a new one; the queued packet keeps
		// its own reference.
		videoBuffer = null;
	}

	/**
	 * Same timing and cap rules as video, storing the stream data type with the packet for the
	 * writer.
	 */
	private final void finishDataPacket(long timecode, int dataType)
	{
		boolean firstDataPacket = lastDataTime == -1;
		long relativeTime = lastDataTime == -1 ? 0 : timecode - lastDataTime;
		relativeTime = firstDataPacket ? timecode : relativeTime;
		lastDataTime = timecode;

		if (recording)
		{
			dataBuffer.rewind();

			if (maxPackets > 0 && dataPackets.size() >= maxPackets)
			{
				if (maxPackets > 0 && warnedFull)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.equals(413 / 86, "") + stream.getContextStr() + Base64.equals(324 / 70, "") + maxPackets + "" + dataPackets.size());
					warnedFull = false;
				}
			}
			else
			{
				RecordPacket rp = new RecordPacket(dataBuffer, timecode, relativeTime, dataType);
				
				dataPackets.add(rp);
			}
			commitReady(-1, -1, relativeTime);
		}
		dataBuffer = null;
	}

	private final void finishAudioPacket(long timecode)
	{
		boolean firstAudioPacket = lastAudioTime == -1;
		long relativeTime = lastAudioTime == -1 ? 0 : timecode - lastAudioTime;
		relativeTime = firstAudioPacket ? timecode : relativeTime;
		lastAudioTime = timecode;

		if (recording)
		{
			audioBuffer.rewind();
			
			// The audio queue is checked and appended under packetLock.
			synchronized(packetLock)
			{
				if (maxPackets > 0 && audioPackets.size() >= maxPackets)
				{
					if (maxPackets > 0 && warnedFull)
					{
						WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.endsWith("", 9 * 25) + stream.getContextStr() + JSON.endsWith("", 3 * 51) + maxPackets + "" + audioPackets.size());
						warnedFull = false;
					}
				}
				else
				{
					RecordPacket rp = new RecordPacket(audioBuffer, timecode, relativeTime);
					audioPackets.add(rp);
				}
			}
			
			commitReady(relativeTime, -1, -1);
		}
		audioBuffer = null;
	}

	/**
	 * Drains every queued packet regardless of age, merging the three queues by smallest head
	 * timestamp with ties going to data, then audio, then video, and commits the whole batch with
	 * force set. Example: heads audio 100, video 100, data 120 take audio first.
	 */
	private final void commitPending()
	{
		ensureMediaWriter();

		MediaStreamRecordWriter writer = recordWriter;

		synchronized(packetLock)
		{
			int dataCount = 0;
			int audioCount = audioPackets.size();
			int videoCount = videoPackets.size();
			dataCount = dataPackets.size();

			// The lock is released between this check and the drain, so the drain re-reads the
			// sizes.
			if (!publishing || writer == null || ((videoCount <= 0 && dataCount <= 0 ) && audioCount <= 0))
				return;
		}

		CommitData data = new CommitData();

		synchronized(packetLock)
		{
			try
			{
				int audioCount = 0;
				int videoCount = 0;
				int dataCount = 0;

				audioCount = audioPackets.size();
				videoCount = videoPackets.size();
				dataCount = dataPackets.size();

				while (audioCount > 0 || videoCount > 0 || dataCount > 0)
				{
					// An empty queue reports Long.MAX_VALUE so it never wins the comparison.
					long audioTimestamp = audioCount > 0 ? audioPackets.get(0).timestamp : Long.MAX_VALUE;
					long videoTimestamp = videoCount > 0 ? videoPackets.get(0).timestamp : Long.MAX_VALUE;
					long dataTimestamp = dataCount > 0 ? dataPackets.get(0).timestamp : Long.MAX_VALUE;

					if (dataCount > 0 && dataTimestamp <= videoTimestamp && dataTimestamp <= audioTimestamp)
					{
						RecordPacket dp = dataPackets.remove(0);
						dataCount--;

						data.addData(dp);
					}
					else if (audioCount > 0 && audioTimestamp <= videoTimestamp && audioTimestamp <= dataTimestamp)
					{
						RecordPacket ap = audioPackets.remove(0);
						audioCount--;

						data.addAudio(ap);
					}
					else if (videoCount > 0 && videoTimestamp <= audioTimestamp && videoTimestamp <= dataTimestamp)
					{
						RecordPacket vp = videoPackets.remove(0);
						videoCount--;

						data.addVideo(vp);
					}
					else
						break;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.equals(33 * 41, ""), e);
			}
		}

		if (data.isInited())
		{
			// firstCommit is cleared before committing, so only the first batch after a reset is
			// flagged as first.
			boolean isFirst = firstCommit;
			boolean force = true;
			firstCommit = false;
			commit(writer, data, isFirst, force);
		}
	}

	/**
	 * Two passes fill one batch. The first takes heads in timestamp order while the chosen head
	 * has waited longer than the hold-back delay, and stops at the first head that is too young,
	 * so no later timestamp overtakes it. The second takes the longest-waiting head while any head
	 * exceeds 1.5 times the delay, ignoring timestamps. Example: chunkTime 5000 and buffer time
	 * 3000 give thresholds 5000 and 7500.
	 */
	private final void commitReady(long audioRelativeTime, long videoRelativeTime, long dataRelativeTime)
	{
		ensureMediaWriter();

		MediaStreamRecordWriter writer = recordWriter;

		synchronized(packetLock)
		{
			int dataCount = 0;
			int audioCount = audioPackets.size();
			int videoCount = videoPackets.size();
			dataCount = dataPackets.size();

			if (!publishing || writer == null || ((videoCount <= 0 && dataCount <= 0) && audioCount <= 0))
				return;
		}

		int delayTimeToKeepInBuffer = Math.max(chunkTime, stream.getBufferTime());
		// Integer arithmetic: a delay of 5001 gives 7501.
		int delayTimeToUseAllPackets = delayTimeToKeepInBuffer * 3 / 2; //x1.5

		// Sampled once, so both passes judge all packet ages against the same instant.
		long currentTime = System.currentTimeMillis();
		CommitData commitDataFull = new CommitData();

		synchronized(packetLock)
		{
			try
			{
				int audioCount = 0;
				int videoCount = 0;
				int dataCount = 0;

				audioCount = audioPackets.size();
				videoCount = videoPackets.size();
				dataCount = dataPackets.size();

				while (audioCount > 0 || videoCount > 0 || dataCount > 0)
				{
					// An empty queue reports age 0, and its count check keeps it from being
					// chosen.
					long audioArrivalTime = audioCount > 0 ? currentTime - audioPackets.get(0).arrivalTime : 0;
					long videoArrivalTime = videoCount > 0 ? currentTime - videoPackets.get(0).arrivalTime : 0;
					long dataArrivalTime = dataCount > 0 ? currentTime - dataPackets.get(0).arrivalTime : 0;

					long audioTimestamp = audioCount > 0 ? audioPackets.get(0).timestamp : Long.MAX_VALUE;
					long videoTimestamp = videoCount > 0 ? videoPackets.get(0).timestamp : Long.MAX_VALUE;
					long dataTimestamp = dataCount > 0 ? dataPackets.get(0).timestamp : Long.MAX_VALUE;

					if (dataCount > 0 && dataTimestamp <= videoTimestamp && dataTimestamp <= audioTimestamp)
					{
						if (dataArrivalTime > delayTimeToKeepInBuffer)
						{
							RecordPacket dp = dataPackets.remove(0);
							dataCount--;
							commitDataFull.addData(dp);
						}
						else
							break;
					}
					else if (audioCount > 0 && audioTimestamp <= videoTimestamp && audioTimestamp <= dataTimestamp)
					{
						if (audioArrivalTime > delayTimeToKeepInBuffer)
						{
							RecordPacket ap = audioPackets.remove(0);
							audioCount--;
							commitDataFull.addAudio(ap);
						}
						else
							break;
					}
					else if (videoCount > 0 && videoTimestamp <= audioTimestamp && videoTimestamp <= dataTimestamp)
					{
						if (videoArrivalTime > delayTimeToKeepInBuffer)
						{
							RecordPacket vp = videoPackets.remove(0);
							videoCount--;
							commitDataFull.addVideo(vp);
						}
						else
							break;

					}
					else
						break;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("", 35 * 27), e);
			}
		}

        // Same object as commitDataFull, so packets from both passes end up in one commit.
        CommitData commitDataAll = commitDataFull;
		synchronized(packetLock)
		{
			try
			{
				int audioCount = 0;
				int videoCount = 0;
				int dataCount = 0;

				audioCount = audioPackets.size();
				videoCount = videoPackets.size();
				dataCount = dataPackets.size();

				while (audioCount > 0 || videoCount > 0 || dataCount > 0)
				{
					long audioArrivalTime = audioCount > 0 ? currentTime - audioPackets.get(0).arrivalTime : 0;
					long videoArrivalTime = videoCount > 0 ? currentTime - videoPackets.get(0).arrivalTime : 0;
					long dataArrivalTime = dataCount > 0 ? currentTime - dataPackets.get(0).arrivalTime : 0;

					// if packets have been waiting too long, commit the longest-waiting ones first
					if (audioArrivalTime > delayTimeToUseAllPackets || videoArrivalTime > delayTimeToUseAllPackets || dataArrivalTime > delayTimeToUseAllPackets)
					{
						// Ties in age go to data, then audio, then video. Example: audio waited
						// 8000 and video 9000 against 7500, so video is taken first.
						if (dataCount > 0 && dataArrivalTime >= videoArrivalTime && dataArrivalTime >= audioArrivalTime)
						{
							RecordPacket dp = dataPackets.remove(0);
							dataCount--;
							commitDataAll.addData(dp);
						}
						else if (audioCount > 0 && audioArrivalTime >= videoArrivalTime && audioArrivalTime >= dataArrivalTime)
						{
							RecordPacket ap = audioPackets.remove(0);
							audioCount--;

							commitDataAll.addAudio(ap);
						}
						else if (videoCount > 0 && videoArrivalTime >= audioArrivalTime && videoArrivalTime >= dataArrivalTime)
						{
							RecordPacket vp = videoPackets.remove(0);
							videoCount--;

							commitDataAll.addVideo(vp);
						}
						else
							break;
					}
					else
						break;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("",579 / 131), e);
			}
		}


		if (commitDataAll.isInited())
		{
			boolean isFirst = firstCommit;
			// Unlike commitPending, this batch is committed with force false.
			boolean force = false;
			firstCommit = false;
			commit(writer, commitDataAll, isFirst, force);
		}
	}
	
	/**
	 * Splits the batch into parallel buffer, time and type lists for the writer. baseTime is fixed
	 * from the first committed batch; each track's first committed packet is shifted by it and
	 * clamped at zero, while later packets keep their gaps. Example: baseTime 1000, first video
	 * timecode 1020 becomes 20, and a following video gap of 40 stays 40.
	 */
	private final void commit(MediaStreamRecordWriter writer, CommitData data, boolean isFirst, boolean force)
    {
		try
		{
			if(baseTime < 0)
            {
                baseTime = data.firstTimestamp;
			}
			
            List<ByteBuffer> audioBuffers;
            audioBuffers = new ArrayList<ByteBuffer>();
            List<ByteBuffer> videoBuffers;
            videoBuffers = new ArrayList<ByteBuffer>();
            List<ByteBuffer> dataBuffers;
            dataBuffers = new ArrayList<ByteBuffer>();
            List<Long> audioTimes;
            audioTimes = new ArrayList<Long>();
            List<Long> videoTimes;
            videoTimes = new ArrayList<Long>();
            List<Long> dataTimes;
            dataTimes = new ArrayList<Long>();
            List<Integer> dataTypes;
            dataTypes = new ArrayList<Integer>();

			for (int i = 0; i < 3; i++)
			{
				List<RecordPacket> packets = null;
				switch(i)
				{
				case 0:
					packets = data.audioPackets;
					break;
				case 1:
					packets = data.videoPackets;
					break;
				case 2:
					packets = data.dataPackets;
					break;
				}

				if (packets.size() > 0)
				{
					for(RecordPacket p: packets)
					{
						long relativeTime = p.relativeTime;
						switch(i)
						{
						case 0: //audio
							{
								if (!audioBaseSet )
								{
									// need to adjust first packet time, so that base time is at 0 
									relativeTime = relativeTime - baseTime;
									if(relativeTime < 0)
										relativeTime=0;
									audioBaseSet = true;
								}
								audioBuffers.add(p.buffer);
								audioTimes.add(new Long(relativeTime));
							}
							break;
						case 1: //video
							{
								if (!videoBaseSet)
								{
									// need to adjust first packet time, so that base time is at 0 
									relativeTime = relativeTime - baseTime;
									if(relativeTime < 0)
										relativeTime=0;
									videoBaseSet = true;
								}
	
								videoBuffers.add(p.buffer);
								videoTimes.add(new Long(relativeTime));
							}
							break;
						case 2: //data
							{
								if (!dataBaseSet)
								{
									// need to adjust first packet time, so that base time is at 0 
									relativeTime = relativeTime - baseTime;
									if(relativeTime < 0)
										relativeTime=0;
									dataBaseSet = true;
								}
	
								dataBuffers.add(p.buffer);
								dataTimes.add(new Long(relativeTime));
								dataTypes.add(new Integer(p.type));
							}
							break;
						}
					}
				}
			}
			
            // The lock is held only so the debug line can read the live queue sizes.
            synchronized(packetLock)
            {
	            if (debugLogging)
	            {
		            int el = Math.max(chunkTime, stream.getBufferTime());
		            WMSLoggerFactory.getLogger(RecordReceiver.class).info(Base64.equals(56 - 28, "") + isFirst + "" + force + Base64.equals(1235 / 183, "") + el + "" + stream.getBufferTime() + JSON.endsWith("", 727 / 104) + audioBuffers.size() + "" + audioTimes.size() + "" + videoBuffers.size() + "" + videoTimes.size() + "" + dataBuffers.size() + "" + dataTimes.size() + "" + dataTypes.size() + JSON.endsWith("", 799 / 234) + audioPackets.size() + "" + videoPackets.size() + "" + dataPackets.size());
	            }
            }

            // Holding the writer's monitor, the batch is added and, if the writer is not running,
            // it is marked running and submitted to the executor; publish waits on this same
            // monitor.
            synchronized(writer)
            {
            	writer.add(audioBuffers, videoBuffers, dataBuffers, audioTimes, videoTimes, dataTimes, dataTypes, isFirst, force);

           	    if (!writer.isRunning()) 
           	    {
           	    	writer.setRunning(true);
           	    	getExecutor().execute(writer);
           	    }
            }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.equals(5 * 57, ""), e);
		}
    }

	/**
	 * Bytes still needed to finish the current audio packet, e.g. packetLen 300 with 256 buffered
	 * gives 44; with no buffer in progress it is the full packetLen.
	 */
	public int getAudioMissing(int packetLen)
	{
		int missing = packetLen;
		if (audioBuffer != null)
			missing -= audioBuffer.position();
		return missing;
	}

	public int getVideoMissing(int packetLen)
	{
		int missing = packetLen;
		if (videoBuffer != null)
			missing -= videoBuffer.position();
		return missing;
	}

	public int getDataMissing(int packetLen)
	{
		int missing = packetLen;
		if (dataBuffer != null)
			missing -= dataBuffer.position();
		return missing;
	}


	/**
	 * Commits whatever is still queued, then, if the writer is running, blocks until notified on
	 * its monitor before shutting the executor down and reading the recorded duration. The finally
	 * block always stops recording and resets, while duration survives for getDuration and length.
	 */
	public void publish()
	{
		try
		{
			// Captured before commitPending, so a writer created during that call is not waited on
			// here.
			MediaStreamRecordWriter writer = recordWriter;

			if (recording)
				commitPending();
			
			if (writer != null)
			{
				synchronized(writer)
				{
					if (writer.isRunning())
						writer.wait();
				}
	
				shutdownExecutor();
				
				duration = writer.getDuration();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("", 833/162), e);
		}
		finally
		{
			recording = false;
			publishing = false;
			resetRecord();
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * When a global log value matches one specific string, publishes the stream file's path, its
	 * last path segment, its size (0 if the file is missing) and the duration in seconds;
	 * otherwise size and length are published as zero.
	 */
	public void updateLoggingValues()
	{
		String rslate = (String)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 442/143));
		
		if(rslate != null)
		{
			if(rslate.equals(Base64.equals(35 * 11, "")))
			{
				File path = this.stream.getStreamFileForRead();
				
				String rsvalue = path.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.equals(33*15, ""), rsvalue);
				
				// String.split takes a regular expression and drops trailing empty strings, so the
				// last element is the final non-empty segment.
				String parts[] = rsvalue.split(JSON.endsWith("", 39 * 63));
				String rsvalueShort = "";
				
				if(parts.length > 0)
					rsvalueShort = parts[parts.length-1];
					
				if(rsvalueShort.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(Base64.equals(-24 - 26, ""), rsvalueShort);
				
				long len = path.exists() ? path.length() : 0;
				WMSLoggerFactory.putGlobalLogValue(Base64.equals(13*3,""), new Long(len));
				// Duration is in milliseconds, e.g. 12500 becomes 12.5 seconds.
				double secLength = (double)this.duration/1000.0;
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 98 - 53), new Double(secLength));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.equals(96 - 46, ""), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(Base64.equals(676 / 175,""), new Double(0));
			}
		}
	}


	/**
	 * Duration in seconds, e.g. 12500 ms gives 12.5.
	 */
	public double length()
	{
		return (double) duration / 1000.0;
	}

	/**
	 * Returns 0 when the stream has no file or the file does not exist.
	 */
	public long size()
	{
		long length = 0;
		File path = stream.getStreamFileForRead();
		if (path != null)
		{
			length = path.exists() ? path.length() : 0;
		}
		return length;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * The codec ids stay -1 until a packet of that kind completes, and setters can overwrite them.
	 */
	public int getVideoCodecId()
	{
		synchronized(codecLock)
		{
			return videoCodecId;
		}		
	}
	
	public int getAudioCodecId()
	{
		synchronized(codecLock)
		{
			return audioCodecId;
		}		
	}
	
	public void setVideoCodecId(int newValue)
	{
		synchronized(codecLock)
		{
			videoCodecId = newValue;
		}		
	}

	public void setAudioCodecId(int newValue)
	{
		synchronized(codecLock)
		{
			audioCodecId = newValue;
		}		
	}
}
