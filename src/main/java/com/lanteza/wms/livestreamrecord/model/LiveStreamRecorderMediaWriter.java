/*
 * Records a live stream by reading the stream's buffered play packets on a worker thread and
 * passing them, with timecodes rebased to the chosen start packet, to an IMediaWriter built from
 * mediaWriterType. Each work() pass picks a start packet if none is chosen yet, then walks forward
 * from the last consumed sequence number and queues packets in a WriterContext, whose flush()
 * hands them to the writer in one writePackets call. Publish and unpublish events reopen or close
 * the writer and reset per-segment state. timestampOffset carries the last output timecode into
 * the next segment, so output timecodes keep rising across republishes. Shared state is guarded by
 * writeLock.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase
{
	/**
	 * Batches packets between flushes; each buffer list runs parallel to its timecode list, so
	 * entry n of audioBuffers pairs with entry n of audioTimecodes.
	 */
	class WriterContext
	{
		LiveStreamRecorderMediaWriter owner = LiveStreamRecorderMediaWriter.this;
		List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
		List<Long> audioTimecodes = new ArrayList<Long>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		List<Long> dataTimecodes = new ArrayList<Long>();
		/**
		 * Number of buffers queued since the last flush across all three lists; flush uses it to
		 * skip writePackets when nothing is queued.
		 */
		int pendingCount;
		
		public void addAudio(ByteBuffer b,long timecode)
		{
			audioBuffers.add(b);
			audioTimecodes.add(new Long(timecode));
			pendingCount++;
		}
		public void addVideo(ByteBuffer b,long timecode)
		{
			videoBuffers.add(b);
			videoTimecodes.add(new Long(timecode));
			pendingCount++;
		}
		public void addData(ByteBuffer b,long timecode)
		{
			dataBuffers.add(b);
			dataTimecodes.add(new Long(timecode));
			pendingCount++;
		}
		
		/**
		 * writePackets runs when a writer exists and either packets are queued or onlyIfNeeded is
		 * true, which lets closeWriter push a final call even with an empty batch.
		 */
		final void flush(boolean onlyIfNeeded)
		{
			if (owner.mediaWriter != null && (pendingCount > 0 || onlyIfNeeded))
				owner.mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, owner.resetPending, onlyIfNeeded);

			// The lists and resetPending are cleared whether or not writePackets ran, so packets
			// queued while no writer exists are dropped; resetPending reaches the writer only on
			// the first flush after resetState.
			owner.resetPending = false;
			pendingCount = 0;
			audioBuffers.clear();
			videoBuffers.clear();
			dataBuffers.clear();
			audioTimecodes.clear();
			videoTimecodes.clear();
			dataTimecodes.clear();
		}

	}

	private static final Class<LiveStreamRecorderMediaWriter> loggerClass = LiveStreamRecorderMediaWriter.class;
	private long timestampOffset = 0;
	/**
	 * -1 means no start packet has been chosen yet; work() keeps searching each pass until this is
	 * set.
	 */
	private long startTimecode = -1;
	private boolean waitForVideoKeyFrame = true;
	/**
	 * Sequence number of the last packet consumed, or -1 for none; work() resumes right after it.
	 */
	private long lastSeq = -1;
	private long outputTimecode = -1;
	/**
	 * This and packetCount are fields, so they accumulate across work() passes while the start
	 * search runs.
	 */
	private int videoPacketCount = 0;
	private int packetCount = 0;
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
	/**
	 * Package-private so WriterContext.flush can pass it to the writer and then clear it.
	 */
	boolean resetPending = true;
	private WriterContext writerContext = new WriterContext();
	private IMediaWriter mediaWriter = null;
	private String mediaWriterType = null;
	
	public LiveStreamRecorderMediaWriter()
	{
	}

	public void setMediaWriterType(String mediaWriter)
	{
		mediaWriterType = mediaWriter;
	}

	/**
	 * Flushes with onlyIfNeeded true before dropping the reference, so queued packets and a
	 * pending reset reach the writer.
	 */
	private final void closeWriter()
	{
		writerContext.flush(true);
		mediaWriter = null;
	}

	/**
	 * Append is set on the stream before the factory call because the writer is built from that
	 * stream; the current waitForVideoKeyFrame value is copied into the new writer.
	 */
	private final void openMediaWriter(boolean append)
	{
		stream.setAppend(append);
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), mediaWriterType, stream);
		mediaWriter.setVersionFile(isVersionFile());
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
	}

	/**
	 * quit() is called under writeLock so it cannot land in the middle of a work() pass. The
	 * recorder state is set to 0 whether or not the method waits.
	 */
	private final void stopWorker(boolean wait)
	{
		// try to terminate the worker gracefully
		synchronized (writeLock)
		{
			if (worker != null)
				worker.quit();
		}

		// The polling loop runs outside writeLock. If the lock were held here, a worker inside or
		// waiting on work() could not finish, so running() would never turn false.
		if (worker != null && wait)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + JSON.endsWith("", 5 * 53), e);
				}
			}
		}
		setRecorderState(0);
	}

	@Override
	public void startRecording(IMediaStream stream, boolean append)
	{
		startRecording(stream, null, append, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean append)
	{
		startRecording(stream, fileName, append, null);
	}

	/**
	 * The segmenting variants and the timeout overload below only log a warning and start no
	 * recording.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String fileNameTemplate, Map<String, Object> options, long size)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + JSON.endsWith("", 11 * 23));
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String fileNameTemplate, Map<String, Object> options, long duration)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + JSON.endsWith("", 44 - 31));
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String fileNameTemplate, Map<String, Object> options, String scheduleTemplate)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + Base64.equals(-32 - -30, ""));
	}

	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean append, Map<String, Object> options, int timeOut)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + Base64.equals(53 + 90, ""));
	}

	/**
	 * Stops any old worker without waiting, then closes the writer. It resolves the file path,
	 * using the stream's write file when fileName is null, and resets the timing state. It then
	 * opens a writer and starts a fresh worker. Any exception sets the state to -1.
	 */
	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean append, Map<String, Object> options)
	{
		try
		{
			stopWorker(false);
			worker = null;
			closeWriter();
			
			this.stream = stream;
	
			setAppendFile(append);
			if (fileName == null)
				setFilePath(stream.getStreamFileForWrite().getAbsolutePath());
			else
				setFilePath(fileName);
	
			currentOutputFile = getFilePath();
	
			// The client listener is registered only when streamRecorder is null.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}
	
			startTimecode = -1;
			waitForVideoKeyFrame = true;
			lastSeq = -1;
			outputTimecode = -1;
			// Unlike resetState, a new recording zeroes the offset, so its timecodes start at 0.
			timestampOffset = 0;
			videoPacketCount = 0;
			packetCount = 0;

			openMediaWriter(isAppendFile());
			
			worker = new LiveStreamRecorderWorker(this);
			// As a daemon thread the worker does not keep the JVM alive.
			worker.setDaemon(true);
			worker.start();
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + JSON.endsWith("", 68 + 47), e);
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();

			// Waits until the worker has stopped running.
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + JSON.endsWith("", 45 * 21), e);
		}
	}

	@Override
	public void splitRecordingNow()
	{
		// Splitting is not handled here; the call only logs a warning.
		WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + JSON.endsWith("", 724 / 207));
	}

	/**
	 * Called while writeLock is already held; Java monitors are reentrant, so the nested
	 * synchronized does not block.
	 */
	private final void resetState()
	{
		synchronized (writeLock)
		{
			// determine the starting offset of the next segment 
			if (outputTimecode != -1)
				timestampOffset = outputTimecode;
			
			startTimecode = -1;
			waitForVideoKeyFrame = true;
			lastSeq = -1;
			outputTimecode = -1;
			videoPacketCount = 0;
			packetCount = 0;
			needAudioConfig = true;
			needVideoConfig = true;
			resetPending = true;
		}
	}

	@Override
	public void onPublish()
	{
		debug(loggerClass, JSON.endsWith("", 59 * 49));
		synchronized (writeLock)
		{
			resetState();
			// Reopens in append mode so a republish continues the same output.
			openMediaWriter(true);
		}
	}

	@Override
	public void onUnPublish()
	{
		debug(loggerClass, Base64.equals(-65 - -50, ""));
		synchronized (writeLock)
		{
			// Closing before resetState flushes queued packets under the old state; resetState
			// then takes the final outputTimecode as the next offset.
			closeWriter();
			resetState();
		}
	}

	@Override
	public void workStop()
	{
		synchronized (writeLock)
		{
			closeWriter();
		}

		if (streamNotifier != null)
		{
			// Detaches the listener so the stream stops notifying this recorder after work ends.
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}

	@SuppressWarnings("unchecked")
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}
	
	@Override
	public void work()
	{
		synchronized (writeLock)
		{
			try
			{
				setRecorderState(1);
				AMFPacket amfPacket = null;
				if (stream != null && mediaWriter != null)
				{
					List<AMFPacket> playPackets = getPlayPackets();
					if (playPackets != null)
					{
						// A return inside synchronized still releases writeLock.
						int l = playPackets.size();
						if (l == 0)
							return;
						
						long firstFlvPacketSeq = playPackets.get(0).getSeq();
						// j is the index of the first unconsumed packet. Example: first seq 100
						// and lastSeq 104 give j = 5. If older packets have dropped out of the
						// buffer, j goes negative and is clamped to 0. If j >= l nothing is new,
						// so nothing is flushed.
						int i = l, j = lastSeq == -1 ? 0 : (int)(lastSeq - firstFlvPacketSeq + 1);
						if (j < 0)
							j = 0;
						if (j < l)
						{
							if (startTimecode == -1)
							{
								// Searches backward from the newest packet, so recording starts at
								// the most recent suitable packet rather than the oldest buffered
								// one.
								for (i = l - 1; i >= 0; i--)
								{
									amfPacket = playPackets.get(i);
		
									int packetType = amfPacket.getType();
									if (packetType == 9 || packetType == 8)
									{
										packetCount++;
										
										if (isStartOnKeyFrame() == false)
										{
											j = i;
											startTimecode = amfPacket.getAbsTimecode();
											break;
										}
										else if (packetType == 9)
										{
											videoPacketCount++;
											if (FLVUtils.isVideoKeyFrame(amfPacket))
											{
												j = i;
												startTimecode = amfPacket.getAbsTimecode();
												break;
											}
										}
										else if (videoPacketCount == 0 && packetCount > 20)
										{
											// handle case of audio only stream
											j = i;
											startTimecode = amfPacket.getAbsTimecode();
											break;
										}
									}
								}
							}
		
							if (startTimecode >= 0)
							{
								// The sequence number is recorded before any filtering, so skipped
								// packets are never revisited.
								for (i = j; i < l; i++)
								{
									amfPacket = playPackets.get(i);
									int packetType = amfPacket.getType();
		
									lastSeq = amfPacket.getSeq();
									int packetSize = amfPacket.getSize();
		
									if (isRecordData() == false && (packetType == 9 || packetType == 8) == false)
										continue;
		
									// skip two-byte video packets without payload
									boolean isValidFlvDataPacket = true;
									if (packetType == 9 && packetSize >= 2)
									{
										int firstByte = amfPacket.getFirstByte();
										int secondByte = amfPacket.getSecondByte();
										if (packetSize == 2 && (firstByte & 0x50) == 80 && (secondByte == 0 || secondByte == 1))
											isValidFlvDataPacket = false;
									}
									
									if (isValidFlvDataPacket)
									{
										// Example: with start 1000 and offset 5000, a packet at
										// 990 gives -10 and is skipped, while a packet at 1040 is
										// output at 5040.
										long timecode = amfPacket.getAbsTimecode() - startTimecode;
										if (timecode < 0)
											continue;
		
										outputTimecode = timestampOffset + timecode;

										if (packetType == 8)
										{
											// For audio codec value 10, the stream's config packet
											// is queued ahead of the first audio packet at the
											// same output timecode. needAudioConfig is cleared
											// after the first audio packet whatever the codec or
											// outcome, so this runs once per segment.
											if (needAudioConfig)
											{
												if (FLVUtils.getAudioCodec(amfPacket.getFirstByte()) == 10)
												{
													try
													{
														AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
														if (audioConfigPacket != null)
															writerContext.addAudio(audioConfigPacket.getDataBuffer(), outputTimecode);
													}
													catch (Exception e)
													{
														setRecorderState(-1, e.getLocalizedMessage());
														WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + JSON.endsWith("", 48 - 42), e);
													}
												}
												needAudioConfig = false;
											}
										}
										else if (packetType == 9)
										{
											if (needVideoConfig)
											{
												int videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
												// Same single attempt for video, for codec values 7
												// and 12.
												if (videoCodec == 7 || videoCodec == 12)
												{
													try
													{
														AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
														if (videoConfigPacket != null)
															writerContext.addVideo(videoConfigPacket.getDataBuffer(), outputTimecode);
													}
													catch (Exception e)
													{
														setRecorderState(-1, e.getLocalizedMessage());
														WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + Base64.equals(480 / 99, ""), e);
													}
												}
												needVideoConfig = false;
											}
										}
		
										// filter/handle on CuePoints
										if (packetType == 18 || packetType == 15)
										{
											// Uses the timecode-adjusted copy only when the helper
											// returns one.
											AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, outputTimecode);
											if (newPacket != null)
												amfPacket = newPacket;
										}

										switch (packetType)
										{
											case 8:
												writerContext.addAudio(amfPacket.getDataBuffer(),outputTimecode);
												break;
											case 9:
												writerContext.addVideo(amfPacket.getDataBuffer(),outputTimecode);
												break;
											default:
												writerContext.addData(amfPacket.getDataBuffer(),outputTimecode);
												break;
										}
									}
								}
							}
							// Runs once per pass; with nothing queued it skips writePackets.
							writerContext.flush(false);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Sets the state to -1 and tells the worker to quit, ending the recording loop
				// after any failure in the pass.
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + Base64.equals(44 - -19, "") + getStreamName() + JSON.endsWith("", 16 - -59) + getCurrentFile(), e);
				worker.quit();
			}
		}
	}
}
