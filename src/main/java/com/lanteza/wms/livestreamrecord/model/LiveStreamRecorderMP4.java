/*
 * Records a live stream into an MP4 file. It reads packets from the stream's play-packet list and
 * adds audio, video and data samples to the tracks of a QTWriterContext. startRecording stops any
 * earlier worker and closes open files, then picks or versions the output path, opens the file
 * with a temporary companion file and starts a LiveStreamRecorderWorker. work() resumes from the
 * last written sequence number, picks a start point and writes each accepted packet. Closing
 * flushes the context, writes the moov atom, deletes the temporary file and notifies listeners.
 * Splits by size, duration, schedule or out-of-order bursts close the current file and open a new
 * one in the middle of a work() pass; file and per-file state changes are made under writeLock.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase {
	
	private static final Class<LiveStreamRecorderMP4> logClass = LiveStreamRecorderMP4.class;

	/**
	 * fileOut receives the header and every sample; tmpOut is handed to the context as its
	 * temporary output; tmpFile is that file's path, deleted again in closeFiles.
	 */
	private RandomAccessFile fileOut = null;
	private RandomAccessFile tmpOut = null;
	private File tmpFile = null;

	/**
	 * Absolute timecode of the packet chosen as the recording start. -1 means no start has been
	 * found yet, so work() keeps searching. Written sample times are measured from it.
	 */
	private long startTimecode = -1;
	/**
	 * While true, video packets are dropped until a keyframe arrives, so a file never begins with
	 * frames that cannot be decoded.
	 */
	private boolean needKeyFrame = true;
	/**
	 * Sequence number of the last packet work() consumed, used to find where to resume in the
	 * play-packet list. -1 means start from the beginning of the list.
	 */
	private long lastSeq = -1;
	private int videoFrameCount = 0;

	private int packetCount = 0;

	private QTWriterContext qtContext = null;
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Codec configuration is read once per file, from the first accepted packet of each kind;
	 * resetState re-arms these flags for the next file.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean dataConfigPending = true;

	/**
	 * Cleared after the first sample of each kind in a file. That sample's time may be forced to
	 * zero, depending on the start packet's type or on isMoveFirstVideoFrameToZero.
	 */
	private boolean zeroFirstAudio = true;
	private boolean zeroFirstVideo = true;
	/**
	 * A time-coordinate packet is written once per file, before the first data sample.
	 */
	private boolean timeCoordPending = true;
	/**
	 * Once any video packet has been seen, audio packets no longer trigger splits and splits wait
	 * for a video keyframe. resetState does not clear this flag, so it lasts across segments.
	 */
	private boolean sawVideoPacket = false;
	/**
	 * True means the warning has not yet been logged. Each flag is cleared after the first
	 * unsupported-codec warning, so that warning appears once per file.
	 */
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;

	// bytes of FLV header in front of the video and audio payloads
	private int videoHeaderSize = 1;
	/**
	 * Bytes skipped at the front of each audio payload: 2 for AAC, otherwise 1. resetState does
	 * not restore this value.
	 */
	private int audioHeaderSize = 1;

	/**
	 * Milliseconds already present in a file opened for append. They are added to cue-point
	 * timecodes so that embedded times continue after the existing content.
	 */
	private long appendDurationMillis = 0;

	/**
	 * Last accepted absolute timecode per packet kind. An earlier timecode than this marks a
	 * packet as out of sequence; -1 turns the check off.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * Counts out-of-sequence packets since the last accepted packet of the same kind. More than 10
	 * forces a reset and a split at the end of work().
	 */
	private int audioDiscardCount = 0;
	private int videoDiscardCount = 0;

	/**
	 * Both handles are required. Callers use this to decide whether to start a worker or to write
	 * at all.
	 */
	private final boolean isFileOpen()
	{
		return fileOut != null && tmpOut != null; 
	}
	
	/**
	 * Finalizes the current file in a fixed order. First the context is flushed and the moov atom
	 * is written, then both files are closed, the temporary file is deleted and listeners are
	 * notified. The moov step runs only while the context and both handles still exist.
	 */
	private final void closeFiles()
	{
		synchronized(writeLock)
		{
			if (qtContext != null && fileOut != null && tmpOut != null)
			{
		        // The flush happens before writeMOOVAtom so that the atom describes every sample
		        // already added to the context.
		        QTWriterUtils.flush(fileOut, tmpOut, qtContext);
				QTWriterUtils.writeMOOVAtom(fileOut, qtContext);
			}
			
			if (fileOut != null)
			{
				try
				{
	   				fileOut.close();
				}
				catch(Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).error(contextStr+Base64.equals(3 * 5, ""), e);		
				}  
			}
			// Handles are nulled even when close throws, so isFileOpen turns false and work()
			// stops writing to them.
			fileOut = null;			

			if (tmpOut != null)
			{
				try
				{
	   				tmpOut.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.endsWith("", 1246 / 193), e);		
				}  
			}
			tmpOut = null;			

 	        if (tmpFile != null && tmpFile.exists())
	        {
	        	try
	        	{
	        		tmpFile.delete();
	        	}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).warn(contextStr+Base64.equals(22 - -49, ""), e);		
				}  
	        }
	        tmpFile = null;			
	        
	        // segmentStarted limits the write-complete and segment-end notifications to once per
	        // opened file. A second closeFiles call, for example from workStop after onUnPublish,
	        // does not notify again.
	        if (stream != null && segmentStarted)
	        {
	        	// notify the stream that the file has been written
	        	stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, new File(getFilePath()));
	        	
	        	// notify the segment end
	        	notifySegmentEnd(this);
	        	segmentStarted = false;
	        }
		}
	}

	/**
	 * Set by openFile and cleared once closeFiles has sent the end notifications.
	 */
	private boolean segmentStarted = true;

    /**
     * Creates a fresh context and opens both files. When the output already exists and append is
     * requested, it loads that file for appending; otherwise it writes a new header. Both handles
     * are then positioned at their end, so later addPacket calls write after the existing data.
     */
    private final void openFile(File fileObject, boolean append)
	{
		try
		{
			// An append request on a missing file becomes an ordinary new file.
			if (append)
				append = fileObject.exists();

			segmentStarted = true;
			qtContext = new QTWriterContext();
			qtContext.setOutPath(fileObject.getAbsolutePath());

			// The temporary file sits beside the output under an extra suffix. A leftover copy
			// from an earlier run is deleted before it is reopened.
			tmpFile = new File(fileObject.getAbsolutePath() + Base64.equals(51 - -36, ""));

			if (tmpFile.exists())
			{
				try { tmpFile.delete(); } catch (Exception e) {}
			}

			fileOut = new WowzaRandomAccessFile(fileObject, JSON.endsWith("", 39 * 39));
			tmpOut = new WowzaRandomAccessFile(tmpFile, JSON.endsWith("", 14 + 4));
			
			qtContext.setTmpOut(tmpOut);
			
			// notify the segment start
			notifySegmentStart(this);
			
    		if ((fileOut != null) && (tmpOut != null))
            {
    			if (append)
				{
					// When the existing file cannot be loaded for append, it is truncated to zero
					// length. Because the context is then not in append mode, a new header is
					// written below.
					if (!QTWriterUtils.loadForAppend(fileOut, tmpOut, qtContext))
					{
						int result = 0;

						try
						{
							fileOut.setLength(0);
						}
						catch (Exception e) {}
					}
					else
					{
						// Kept so that cue-point timecodes written later are offset past the
						// existing content.
						appendDurationMillis = qtContext.getAppendDurationMillis();
					}
				}
        	
	        	if (!qtContext.isAppend())
	        		QTWriterUtils.writeNewFileHeader(fileOut, qtContext);

	    		// After a new header this is just past the header; after append it is the end of
	    		// the existing data.
	    		fileOut.seek(fileOut.length());
	    		tmpOut.seek(tmpOut.length());

            }

			this.currentOutputFile = fileObject.getAbsolutePath();
		}
		catch(Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr+Base64.equals(642 / 158, "")+fileObject+Base64.equals(2 + 109, ""), e);		
		}  
	}
	
	/**
	 * Resets all per-file state and reopens baseFilePath in append mode, so a republished stream
	 * continues in the same file when that file exists.
	 */
	@Override
	public void onPublish()
	{
		debug(logClass, Base64.equals(61 * 31, ""));					
		synchronized(writeLock)
		{
			resetState();
			openFile(new File(baseFilePath), true);
		}
	}

	/**
	 * closeFiles runs before resetState because closing needs the context that resetState
	 * discards.
	 */
	@Override
	public void onUnPublish()
	{
		debug(logClass, JSON.endsWith("", 36 + 9));					
		synchronized(writeLock)
		{
			closeFiles();
			resetState();
		}
	}

	/**
	 * quit is sent under writeLock, but the polling loop runs outside it. work() takes the same
	 * lock, and a worker waiting for it could not finish while the lock was held here.
	 */
	private final void stopWorker(boolean waitForStop)
	{
		synchronized(writeLock)
		{
    	    if (worker != null)
    	    	worker.quit();
		}
    	    
		// With waitForStop false the call returns immediately. The caller then relies on writeLock
		// to serialize with any work() call still in progress.
		if (waitForStop && worker != null)
		{
		    	// wait for worker to stop
		    	while(worker.running())
	    		{
	    			try 
	    			{ 
	    				Thread.sleep(1); 
	    			} 
	    			catch (Exception e) 
	    			{
	    				setRecorderState(-1, e.getLocalizedMessage());
	    				WMSLoggerFactory.getLogger(logClass).error(contextStr+JSON.endsWith("", 505 / 143), e);		
	    			}
	    		}
		}
		
		setRecorderState(0);
	}
	
	/**
	 * Used when a segment schedule is rejected. It sets the error state, path and flags but opens
	 * no file and starts no worker. segmentationType 1 or 2 sets the split-on-discontinuity flag;
	 * other values leave it unchanged.
	 */
	private final void prepareRecording(String outputPath, boolean append, int segmentationType, String message)
	{
		setRecorderState(-1, message);
       	if (outputPath == null)
    		setFilePath(stream.getStreamFileForWrite(stream.getName(), Base64.equals(95 + 126, ""), stream.getQueryStr()).getAbsolutePath());
    	else
    		setFilePath(outputPath);

    	// Here currentOutputFile and baseFilePath hold only the file name, whereas startRecording
    	// stores absolute paths.
    	currentOutputFile = new File(getFilePath()).getName();
    	baseFilePath = currentOutputFile;

    	setVersionFile(true);
    	setAppendFile(append);

		if (segmentationType == 1)
		{
			setSplitOnTcDiscontinuity(true);
		}
		else if (segmentationType == 2)
		{
			setSplitOnTcDiscontinuity(false);
		}
	}

	/**
	 * Delegates with segmentationType 0, which leaves the split-on-discontinuity setting as it
	 * was.
	 */
	@Override
	public void startRecording(IMediaStream stream, boolean append)
	{	
		startRecording(stream, null, append, null);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String path, boolean append)
	{	
		startRecording(stream, path, append, null);
	}

	
	/**
	 * splitType 2 is checked per packet in work(); append is forced off and versioning on, so each
	 * segment gets its own file.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String path, Map<String, Object> params, long segmentSize) 
	{
		this.splitType = 2;
		setSegmentSize(segmentSize);
		setVersionFile(true);
		startRecording(stream, path, false, params, 1);
	}

	/**
	 * splitType 3 compares each packet's time since the segment start with the segment duration.
	 */
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String path, Map<String, Object> params, long segmentDuration) 
	{
		this.splitType = 3;
		setSegmentDuration(segmentDuration);
		setVersionFile(true);
		startRecording(stream, path, false, params, 1);
	}

	/**
	 * splitType 1 relies on a CrontabEvent. An empty schedule, or one whose error field is
	 * non-negative, leads to prepareRecording and returns without recording.
	 */
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String path, Map<String, Object> params, String segmentSchedule) 
	{
		this.splitType = 1;
		setVersionFile(true);

		if (StringUtils.isEmpty(segmentSchedule))
		{
			WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.endsWith("", -7 - 26)+ segmentSchedule + Base64.equals(23 * 17, ""));		
			prepareRecording(path, false, 1, contextStr+Base64.equals(23 * 13, "")+ segmentSchedule + JSON.endsWith("", 32 - 11));
			return;
		}

		CrontabEvent scheduleObject = createSegmentSchedule(segmentSchedule, this, isDebug());
		// getErrorField above -1 marks a parse error in the schedule.
		if (scheduleObject.getErrorField() > -1) 
		{
			WMSLoggerFactory.getLogger(logClass).warn(contextStr+Base64.equals(318 / 66, "")+ scheduleObject.getError());		
			prepareRecording(path, false, 1, contextStr+JSON.endsWith("", -11 - -28)+ scheduleObject.getError());
			return;
		}
		
		scheduleObject.setLastRun();
		scheduleObject.start();
		startRecording(stream, path, false, params, 1);
	}

	@Override
	public void startRecording(IMediaStream stream, String path, boolean append, Map<String, Object> params)
	{	
		startRecording(stream, path, append, params, 0);
	}

	/**
	 * Type of the packet chosen as the start point. When it is audio (8), the first audio sample
	 * written is placed at time zero.
	 */
	private int lastPacketType;
	
	@Override
	public void startRecording(IMediaStream stream, String path, boolean append, Map<String, Object> params, int segmentationType)
	{	
		try 
		{
			// stopWorker(false) does not wait. closeFiles then takes writeLock, so it runs only
			// after any work() call in progress has finished.
			stopWorker(false);
    	    worker = null;
  	    
			closeFiles();
    	    
			this.stream = stream;

			this.setAppendFile(append);

	    	if (path == null)
	    		setFilePath(stream.getStreamFileForWrite(stream.getName(), Base64.equals(98 + 106, ""), stream.getQueryStr()).getAbsolutePath());
			else
				setFilePath(path);

			debug(logClass, JSON.endsWith("", 437 / 65)+getFilePath());
			
			setBaseFilePath(getFilePath());
			
			recordStartTime = DateTime.now();

			segmentNumber = 0;
						
			// A client listener is attached only when no streamRecorder drives this recorder;
			// workStop removes it.
			if (this.streamRecorder == null)
			{
				this.streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(this.streamNotifier);
			}

			this.startTimecode = -1;
			this.needKeyFrame = true;
			this.lastSeq = -1;
			this.videoFrameCount = 0;
			this.packetCount = 0;
    		
			if (segmentationType == 1)
			{
				setSplitOnTcDiscontinuity(true);
			}
			else if (segmentationType == 2)
			{
				setSplitOnTcDiscontinuity(false);
			}
			
			// Appending happens only when append was requested, the file exists and splitType is
			// 0. Segmenting entry points pass append false, so they always start a new file.
			boolean append2 = false;
	    	File fileObject = new File(getFilePath());

	    	// split type 0: no segmentation
	    	if (isAppendFile())
	    	{
	    		if (fileObject.exists() && splitType == 0)
	    			append2 = true;
	    	}
	    	
	    	if(!append2)
	    	{
		    	// Without versioning an existing file is deleted and overwritten. With versioning
		    	// a new name is chosen whenever segmenting, or when an unsegmented target already
		    	// exists. For example, splitType 0, versioning on and no existing file keeps the
		    	// original path.
		    	if (!isVersionFile())
		    	{
		    		try { fileObject.delete(); } catch (Exception e) {}
		    	}
		    	else if((isVersionFile() && splitType != 0) || (splitType == 0 && fileObject.exists()))
		    	{ 
	    	   		// The streamRecorder's version delegate names the file unless simple naming is
	    	   		// requested; otherwise a local delegate is created on first use.
	    	   		if (streamRecorder != null && !useSimpleFileVersionNaming)
	    	   		{
	    				fileObject = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
	    	   		}
	    			else
	    			{
	    				if (fileVersionDelegate == null)
	    				{
		        			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate(); 
	    				}
	    				
	    				// create a versioned filename
	    				fileObject = new File(fileVersionDelegate.getFilename(this));
	    			}
	
		    		setFilePath(fileObject.getAbsolutePath());
		    	}
	    	}
	    	
			openFile(fileObject, append2);
			
			this.file = fileObject;

			// The worker starts only if both handles opened. A failed open leaves the recorder
			// with no worker.
			if (isFileOpen())
			{
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true); 
				worker.start();
			}

		} 
		catch (Exception e) 
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr+JSON.endsWith("", 119 + 49), e);		
		}
	}

	/**
	 * Stops the schedule and waits for the worker to stop. Files are not closed here; that happens
	 * in workStop or onUnPublish.
	 */
	@Override
	public void stopRecording()
	{
		try 
		{
			debug(logClass, Base64.equals(54 - 15, "")+ getFilePath());
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();

	    	stopWorker(true);
    	    worker = null;
		} 
		catch (Exception e) 
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr+JSON.endsWith("", 56 - -46), e);		
		}
	}
	
    private MediaWriterStatus lastWriteStatus = null;
    
	/**
	 * Returns all per-file state to its starting values and drops the context and tracks, so
	 * openFile must run before work() writes again. sawVideoPacket, splitNow, header sizes and
	 * lastPacketType are left unchanged.
	 */
	private final void resetState() 
	{
		synchronized(writeLock)
		{
			startTimecode = -1;
			needKeyFrame = true;
			lastSeq = -1;
			videoFrameCount = 0;

			packetCount = 0;

			qtContext = null;
			audioTrack = null;
			videoTrack = null;
			dataTrack = null;
			audioConfigPending = true;
			videoConfigPending = true;
			dataConfigPending = true;
			zeroFirstAudio = true;
			zeroFirstVideo = true;
			timeCoordPending = true;
			audioCodecWarned = true;
			videoCodecWarned = true;
			appendDurationMillis = 0;
			audioDiscardCount = 0;
			videoDiscardCount = 0;
			audioDiscardWarned = true;
			videoDiscardWarned = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastDataTimecode = -1;
			currentDuration = 0;
			currentSize = 0;

			mp3HeaderBytes = null;
			mp3HeaderData = null;

			aacCodecInfo = null;
			aacSampleRate = -1;
			aacExpectedTimecode = -1;
			mp3SampleRate = -1;
			mp3ExpectedTimecode = -1;
			lastWriteStatus = null;
		}
	}
	
	/**
	 * Finalizes the file and detaches the client listener added by startRecording.
	 */
	@Override
	public void workStop() 
	{
		synchronized(writeLock)
		{
			closeFiles();
			
			if (this.streamNotifier != null)
			{
				this.stream.removeClientListener(this.streamNotifier);
				this.streamNotifier = null;
			}		
		}
	}

	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}

	/**
	 * This class only stores the flag; nothing in it reads the value.
	 */
	private boolean recordOnMetaData = false;

	public boolean isRecordOnMetaData() 
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData) 
	{
		this.recordOnMetaData = recordOnMetaData;
	}

	/**
	 * Runs one pass over the play-packet list. It resumes after lastSeq, finds a start point if
	 * none exists, then filters, times and writes each packet to the matching track, splitting
	 * files when a size, duration or discontinuity limit is reached. A write failure or exception
	 * sets state -1 and calls worker.quit().
	 */
	@Override
	public void work()
	{
		synchronized(writeLock)
		{
			try
			{
				setRecorderState(1);
				
				if (stream == null || !isFileOpen())
					return;
	
				List<AMFPacket> playPackets = getPlayPackets();
				if (playPackets == null)
					return;
				
				int playPacketCount = playPackets.size();
				if (playPacketCount == 0) 
					return;
	
				AMFPacket packet = null;
	
				packet = playPackets.get(0);
				
				// Sequence numbers are treated as consecutive, so the next unread packet lies at
				// lastSeq - firstSeq + 1. For example, a list starting at seq 100 with lastSeq 104
				// resumes at index 5. A negative result means the list has moved past lastSeq, so
				// reading starts at 0; an index at or past the end means nothing new.
				long seq = packet.getSeq();
				int packetIndex = 0;
				if (lastSeq != -1)
					packetIndex = (int)(lastSeq - seq + 1);
				
				if (packetIndex < 0)
					packetIndex = 0;
				
				if (packetIndex >= playPacketCount)
					return;
	
				// Scans backward from the newest packet. Without start-on-keyframe it takes the
				// newest audio or video packet; with it, the newest video keyframe. If no video
				// frame has been counted once more than 20 audio/video packets have been seen, the
				// audio packet reached at that point is taken. packetCount persists across calls
				// until a start is found, and frameIndex+1 is the chosen packet's index because
				// frameIndex was already decremented.
				if (startTimecode == -1)
				{
					int frameIndex = playPacketCount-1;
					while(frameIndex >= 0)
					{
						packet = playPackets.get(frameIndex--);
						int packetType = packet.getType();
	
						// packet types: 8 = audio, 9 = video
						if (packetType == 9 || packetType == 8)
						{
							packetCount ++;
							if (isStartOnKeyFrame() == false)
							{
								packetIndex = frameIndex + 1;
								startTimecode = packet.getAbsTimecode();
								lastPacketType = packet.getType();
								break;
							}
							
							if (packetType == 9)
							{
								videoFrameCount++;
								if (FLVUtils.isVideoKeyFrame(packet))
								{
									packetIndex = frameIndex + 1;
									startTimecode = packet.getAbsTimecode();
									lastPacketType = packet.getType();
									break;
								}
							}
							else if (videoFrameCount == 0 && packetCount > 20)
							{
								packetIndex = frameIndex + 1;
								startTimecode = packet.getAbsTimecode();
								lastPacketType = packet.getType();
								break;
							}
						}
					}
				}
	
				// No usable start point yet; the next call scans again with more packets.
				if (startTimecode < 0)
					return;
	
				while(packetIndex < playPacketCount)
				{
					boolean writePacket = true;
					packet = playPackets.get(packetIndex++);
					int packetType = packet.getType();
					// lastSeq advances before any filtering or break, so a packet that is skipped
					// or stops the loop is not revisited on the next call.
					lastSeq = packet.getSeq();
	
					byte[] dataBuffer = packet.getData();
					int packetSize = packet.getSize();
	
					// sawVideoPacket is set even for video packets dropped below. After this, data
					// packets (types 18 and 15) continue only when isRecordData is on.
					if (packetType == 9)
					{
						sawVideoPacket = true;
					}
					
					// packet types 18 and 15 carry data
					if ((packetType != 18 && packetType != 15) || isRecordData())
					{
						if (packetSize > 0)
						{
							int firstByte = packet.getFirstByte();
		
							// The keyframe that satisfies needKeyFrame is itself written.
							if (needKeyFrame && packetType == 9)
							{
								writePacket = false;
								if (FLVUtils.isVideoKeyFrame(packet))
								{
									writePacket = true;
									needKeyFrame = false;
								}
							}
		
							if (packetType == 9)
							{
								if (packetSize >= 2)
								{
									int secondByte = packet.getSecondByte();	
									if (packetSize == 2)
									{
										// ignore two byte video packets that carry no frame data
										if ((firstByte&0x50) == 0x50)
										{
											if (secondByte == 0 || secondByte == 1)
												writePacket = false;   	
										}
									}
									
									int videoCodec = FLVUtils.getVideoCodec(firstByte);
									// Codec configuration packets are never stored as samples; the
									// configuration is read from the stream when the track is set
									// up.
									if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
									{
										writePacket = false;
									}	
								}
							}
		
							if (packetType == 8)
							{
								if (packetSize >= 2)
								{
									int secondByte = packet.getSecondByte();	
									int audioCodec = FLVUtils.getAudioCodec(firstByte);
									if (audioCodec == 10)
									{
										// for AAC only write raw frames
										if (secondByte != 1)
										{
											writePacket = false;
										}
									}  
								}
							}
		
							if (packetType == 8)
							{
					        	// The loop breaks rather than skipping, so the rest of this batch
					        	// is left for the next call. The count feeds the reset check after
					        	// the loop, and the warning is logged once until that reset.
					        	if (lastAudioTimecode >= 0 && packet.getAbsTimecode() < lastAudioTimecode)
					        	{
					        		// stop at packets that are out of sequence
					        		if (audioDiscardWarned)
					        		{
					        			WMSLoggerFactory.getLogger(logClass).warn(contextStr+Base64.equals(1601 / 245, "")+packet.getAbsTimecode()+""+lastAudioTimecode);
					        			audioDiscardWarned = false;
					        		}
					        		
					        		audioDiscardCount++;
					        		break;
					        	}
							}
							else if (packetType == 9)
							{
					        	if (lastVideoTimecode >= 0 && packet.getAbsTimecode() < lastVideoTimecode)
					        	{
					        		// stop at packets that are out of sequence
					        		if (videoDiscardWarned)
					        		{
					        			WMSLoggerFactory.getLogger(logClass).warn(contextStr+Base64.equals(21 - 23, "")+packet.getAbsTimecode()+""+lastVideoTimecode);
					        			videoDiscardWarned = false;
					        		}
					        		
					        		videoDiscardCount++;
					        		break;
					        	}
							}
							else
							{
					        	// Out-of-order data packets also stop the pass, but they are not
					        	// counted toward a reset.
					        	if ((packetType == 18 && lastDataTimecode >= 0) || (packetType == 15 && lastDataTimecode >= 0))
					        	{
					        		if (packet.getAbsTimecode() < lastDataTimecode)
					        		{
					        			break;
					        		}
					        	}	        	
							}
		
				        	// Packets timed before startTimecode get a negative relative time and
				        	// are not written.
				        	if (writePacket)
				        	{
				        		long packetTimecode = packet.getAbsTimecode() - startTimecode;
				        		if (packetTimecode >= 0)
				        		{
				        			currentDuration = packetTimecode;
				        			// currentSize is an estimate: the file length on disk plus
				        			// this packet's size.
				        			currentSize = file.length() + packet.getSize();
				        			
							        // Only the size and duration split types are tested here. For
							        // example, with a 10,000,000-byte segment size, a file of
							        // 9,990,000 bytes and a 20,000-byte packet, splitNow is set.
							        // Once set, splitNow stays on until splitSegment clears it.
							        if (splitNow == false)
							        {    
								    	switch (splitType)
								    	{
									    	case 2: // split by size
									    	{
									    		if(file.length() + packet.getSize() > getSegmentSize())
												{
									    			splitNow = true;
												}
												break;
									    	}
									    	case 3: // split by duration
									    	{
									    		if(packetTimecode >= getSegmentDuration())
												{
									    			splitNow = true;
												}
									    		break;
									    	}
								    	}
								        
							        }
		
							        // The audio timecode and discard count are updated before the
							        // codec check, so even unsupported audio counts as in
							        // sequence.
							        if (packetType == 8)
									{
										long timecode = packet.getAbsTimecode();
										lastAudioTimecode = timecode;
										audioDiscardCount = 0;
			
										// audio codecs: 10 = AAC, 2 = MP3, 11 = Speex
										int audioCodec = FLVUtils.getAudioCodec(firstByte);
										// Only AAC (10), MP3 (2) and Speex (11) are written. Other
										// codecs are skipped and warned about once per file.
										if (audioCodec != 10 && audioCodec != 2 && audioCodec != 11)
										{
											if (audioCodecWarned)
											{
												String audioCodecStr = MediaUtils.audioCodecTypeToString(audioCodec);
												WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.endsWith("", 11 * 35)+ audioCodecStr);		
												audioCodecWarned = false;
											}
											continue;
										}
		
										// Splits fall on an audio packet only while no video has
										// been seen. The split time is set on the audio track
										// before closing. Afterwards the packet falls through to
										// configuration and is written into the new file, because
										// resetState re-armed the config and zeroing flags.
										if (splitNow && !sawVideoPacket)
							        	{
								        	debug(logClass, Base64.equals(1381 / 237, "")+packetTimecode+JSON.endsWith("", -17 - 31)+file.getName()+JSON.endsWith("", 3 * 51)+file.length()+JSON.endsWith("", 39 * 23)+packetSize);
								        	audioTrack.setLastSTTSAdded(audioTrack.millisToTimecode(packetTimecode));
								        	splitSegment(packet, true);
							        	}
										
										// The audio track is fetched from the context on first
										// use. AAC also switches the payload offset to 2 bytes.
										if (audioConfigPending)
										{
											if (audioCodec == 10)
											{
												audioHeaderSize = 2;
												if (audioTrack == null)
													audioTrack = qtContext.getAudioTrack();
	
												QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, timecode);
											}
											else if (audioCodec == 2)
											{
												if (audioTrack == null)
													audioTrack = qtContext.getAudioTrack();
	
												QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(dataBuffer, audioTrack);
											}
											else if (audioCodec == 11)
											{
												if (audioTrack == null)
													audioTrack = qtContext.getAudioTrack();
	
												QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(dataBuffer, audioTrack);
											}
			
											audioConfigPending = false;
										}
			
										// The first audio sample is zeroed only when the recording
										// start packet was itself audio.
										if (zeroFirstAudio)
										{
											if (lastPacketType == 0x08)
												packetTimecode = 0;
	
											zeroFirstAudio = false;
										}
	
										// Calculated timecodes track the expected position in
										// samples and correct drift. For MP3, the 4 frame-header
										// bytes after the FLV audio byte are decoded to get the
										// sample rate and samples per frame; for AAC, the last
										// codec config supplies them. A rate change or the first
										// packet only initializes the expected position.
										if (isUseCalculatedAudioTimecodes())
										{
											if (packetSize >= 5 && audioCodec == 2)
											{
												if (mp3HeaderBytes == null)
												{
													mp3HeaderBytes = new byte[4];
													mp3HeaderData = new MP3HeaderData();
												}
	
												System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
												int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
												if (header != 0)
												{
													MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
			
													int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
													int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
			
													// Worked example for MP3 at 44100 Hz with 1152
													// samples per frame. An expected position of 44100
													// advances to 45252, which is round(45252000/44100)
													// = 1026 ms. A packet at 1026 ms keeps the sample
													// count. A packet at 1040 ms is 14 ms off, so the
													// position resyncs to round(1040*44.1) = 45864 and
													// packetTimecode is shifted by +14.
													if (mp3SampleRate != -1 && mp3SampleRate == sampleRate)
													{
														long nextExpectedTimecode = mp3ExpectedTimecode + samples_per_frame;
														long mp3ExpectedTimecodeMS = Math.round((nextExpectedTimecode*1000.0)/mp3SampleRate);
														int mp3ExpectedTimecodeLatMS = (int)Math.abs(mp3ExpectedTimecodeMS - timecode);
													
														if (debugMp3Timing)
															System.out.println(JSON.endsWith("", 600 / 127)+mp3ExpectedTimecodeLatMS+JSON.endsWith("", 71 + 45)+mp3ExpectedTimecodeMS+""+timecode+""+mp3SampleRate);
														
														// A deviation of up to 1 ms counts as rounding, so
														// the sample-accurate position is kept and no
														// adjustment is made.
														if (mp3ExpectedTimecodeLatMS <= 1)
														{
															mp3ExpectedTimecode = nextExpectedTimecode;
														}
														else
														{
															mp3ExpectedTimecode = Math.round((timecode * mp3SampleRate)/1000.0);
															long adjustedTimecode = packetTimecode + (timecode - mp3ExpectedTimecodeMS); 
				
															if (debugMp3Timing)
															{
																System.out.println(Base64.equals(24 - -2, "")+packetTimecode+Base64.equals(-59 - -44, "")+adjustedTimecode);
																System.out.println(Base64.equals(501 / 159, "")+mp3ExpectedTimecode);
															}
															packetTimecode = adjustedTimecode;
														}
													}
													else
													{
														mp3SampleRate = sampleRate;
														mp3ExpectedTimecode = Math.round((timecode * mp3SampleRate)/1000.0);
													}
												}
											}
											else if (audioCodec == 10)
											{
												// AAC timing needs a codec config on the track; the
												// sample count and rate come from the most recent
												// config.
												if (audioTrack.getCodecConfigCount() > 0)
												{
													aacCodecInfo = ((QTWriterCodecConfigAAC)audioTrack.getCodecConfigs().get(audioTrack.getCodecConfigCount()-1)).getAACCodecConfigInfo();														
	
													if (aacCodecInfo != null)
													{
														if (aacSampleRate != -1 && aacSampleRate == aacCodecInfo.getSampleRate())
														{
															// Same scheme as MP3. For example, at 48000 Hz with
															// 1024 samples, an expected position of 48000
															// advances to 49024, which is round(1021.33) = 1021
															// ms.
															long nextExpectedTimecode = aacExpectedTimecode + aacCodecInfo.getSampleCount();
															long aacExpectedTimecodeMS = Math.round((nextExpectedTimecode*1000.0)/aacSampleRate);
															int aacExpectedTimecodeLatMS = (int)Math.abs(aacExpectedTimecodeMS - timecode);

															if (debugAacTiming)
																System.out.println(JSON.endsWith("", 51 * 55)+aacExpectedTimecodeLatMS+JSON.endsWith("", 502 / 88)+aacExpectedTimecodeMS+""+timecode+""+aacSampleRate);
															
															if (aacExpectedTimecodeLatMS <= 1)
															{
																aacExpectedTimecode = nextExpectedTimecode;
															}
															else
															{
																aacExpectedTimecode = Math.round((timecode * aacSampleRate)/1000.0);
																long adjustedTimecode = packetTimecode + (timecode - aacExpectedTimecodeMS); 
																
																if (debugAacTiming)
																{
																	System.out.println(JSON.endsWith("", 39 - 45)+packetTimecode+JSON.endsWith("", 1290 / 185)+adjustedTimecode);
																	System.out.println(Base64.equals(23 + 60, "")+aacExpectedTimecode);
																}
																packetTimecode = adjustedTimecode;
															}
														}
														else
														{
															aacSampleRate = aacCodecInfo.getSampleRate();
															aacExpectedTimecode = Math.round((timecode * aacSampleRate)/1000.0);
														}
													}
												}
											}
						        		}	
			
										// The FLV header bytes are skipped, so only the codec
										// payload is stored. The time is converted to the track's
										// timescale.
										lastWriteStatus = audioTrack.addPacket(fileOut, dataBuffer, audioHeaderSize, packetSize - audioHeaderSize, false, audioTrack.millisToTimecode(packetTimecode));
									}
									else if (packetType == 18 || packetType == 15) 
									{
										lastDataTimecode = packet.getAbsTimecode();
	
										// If the context has no data track, configuration stays
										// pending and is retried on the next data packet.
										if (dataConfigPending)
										{
											if (dataTrack == null)
												dataTrack = qtContext.getDataTrack();
	
											if (dataTrack != null)
											{
												QTWriterTrackCodecConfigData dataCodecConfig = new QTWriterTrackCodecConfigData();
												dataCodecConfig.addDataType(Base64.equals(27 * 49, ""));
												dataCodecConfig.addDataType(JSON.endsWith("", 1094 / 184));
												dataTrack.addCodecConfig(dataCodecConfig, true);
												dataTrack.setSampleType(3);
												dataTrack.setTimescale(1000);
	
												dataConfigPending = false;
											}
										}
		
										// The time-coordinate packet is written at time zero. If
										// that write fails, the rest of the batch is abandoned.
										if (timeCoordPending)
										{
											byte[] timeCoordPacket = dataTrack.getOnTimeCoordInfoPacket(0.0);
											if (timeCoordPacket != null)
											{
												lastWriteStatus = dataTrack.addPacket(fileOut, timeCoordPacket, 0, timeCoordPacket.length, false, dataTrack.millisToTimecode(0));
												if (!lastWriteStatus.isSuccess())
												{
													break;
												}
											}
											timeCoordPending = false;
										}
	
										// The embedded cue-point time is rewritten to the sample's
										// time plus any appended duration, so it matches the
										// packet's position in the whole file.
										AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(packet, packetTimecode + appendDurationMillis);	
										if (newPacket != null)
										{
											packet = newPacket;
											dataBuffer = packet.getData();
											packetSize = packet.getSize();
										}
			
										lastWriteStatus = dataTrack.addPacket(fileOut, dataBuffer, 0, packetSize, false, dataTrack.millisToTimecode(packetTimecode));
									} 
									else if (packetType == 9)
									{
										lastVideoTimecode = packet.getAbsTimecode();
										videoDiscardCount = 0;
	
										// video codecs: 7 = H.264, 12 = H.265
										int videoCodec = FLVUtils.getVideoCodec(firstByte);
										// Only H.264 (7) and H.265 (12) are written. The timecode
										// is updated before this check.
										if (videoCodec != 7 && videoCodec != 12)
										{
											if (videoCodecWarned)
											{
												String videoCodecStr = MediaUtils.videoCodecTypeToString(videoCodec);
												WMSLoggerFactory.getLogger(logClass).warn(contextStr+Base64.equals(51 - 35, "")+videoCodecStr);		
												videoCodecWarned = false;
											}
											continue;
										}
		
										boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
							        	// Video splits happen only on a keyframe, so the new
							        	// segment opens with a decodable frame. alignTrackTimecode
							        	// must run before splitSegment because it uses the old
							        	// segment's startTimecode. packetIndex-1 is this video
							        	// packet, so the search finds the next audio packet after
							        	// it.
							        	if (isKeyFrame && splitNow)
							        	{
								        	debug(logClass, Base64.equals(1146 / 207, "")+packetTimecode+Base64.equals(201 / 33, "")+file.getName()+Base64.equals(11 - 40, "")+file.length()+JSON.endsWith("", 29 + 76)+packetSize);
								        	// align the audio track's last sample time with the next audio packet
								        	videoTrack.setLastSTTSAdded(videoTrack.millisToTimecode(packetTimecode));
								        	alignTrackTimecode(audioTrack, packetIndex - 1, playPackets);
								        	splitSegment(packet, true);
							        	}
										
										if (videoConfigPending)
										{
											if (videoCodec == 7)
											{
												// Both codecs carry a 5-byte FLV video header before
												// the payload, which is skipped when the sample is
												// added.
												videoHeaderSize = 5;
												if (videoTrack == null)
													videoTrack = qtContext.getVideoTrack();
	
												QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, packet.getAbsTimecode());
											}
											else if (videoCodec == 12)
											{
												videoHeaderSize = 5;
												if (videoTrack == null)
													videoTrack = qtContext.getVideoTrack();
												QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, videoTrack, packet.getAbsTimecode());
											}
		
											videoConfigPending = false;
										}
		
										// The first video sample is moved to zero only when
										// isMoveFirstVideoFrameToZero is set.
										if (zeroFirstVideo)
										{
											if (isMoveFirstVideoFrameToZero())
												packetTimecode = 0;
	
											zeroFirstVideo = false;
										}
	
										
										// The composition offset is converted as a difference of
										// two converted times, so its rounding matches the sample
										// time. For example, if the track used 90 ticks per
										// millisecond, a 1000 ms packet with a 40 ms offset would
										// get a cts of 93600 - 90000 = 3600.
										long cts = 0;
										
										if (videoCodec == 7 || videoCodec == 12)
										{
											if (packetSize > 5)
											{
												long offsetMs = FLVUtils.getVideoTimecodeOffset(dataBuffer);
												if (offsetMs != 0)
													cts = videoTrack.millisToTimecode(packetTimecode + offsetMs)-videoTrack.millisToTimecode(packetTimecode);
											}
										}
										
										lastWriteStatus = videoTrack.addPacket(fileOut, dataBuffer, videoHeaderSize, packetSize - videoHeaderSize, isKeyFrame, videoTrack.millisToTimecode(packetTimecode), cts);
									}

						        	// Any failed write records the exception as the recorder state
						        	// and asks the worker to quit.
						        	if (!lastWriteStatus.isSuccess())
						        	{
						        		// if writing the file failed stop the recording
										setRecorderState(-1, lastWriteStatus.getException().toString());
										WMSLoggerFactory.getLogger(logClass).error(contextStr+JSON.endsWith("", 59 * 19)+getStreamName()+JSON.endsWith("", 38 - 18)+getCurrentFile(), lastWriteStatus.getException());		
						        		worker.quit();
						        	}
				        		}
				        	}
						}
					}				
				}
	
				// reset the state of the file if we've received too many out of sequence packets
		    	if (audioDiscardCount > 10 || videoDiscardCount > 10)
		    	{
		    		// More than 10 out-of-sequence packets of one kind without an accepted packet
		    		// in between clear the timing history and force a split. When
		    		// isSplitOnTcDiscontinuity is true a new versioned file is opened; otherwise
		    		// the same file is reopened for append.
		    		WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.endsWith("", 19 - 58)+audioDiscardCount+""+videoDiscardCount+Base64.equals(53 * 19, ""));
		    		
		    		audioDiscardCount = 0;
		    		videoDiscardCount = 0;
					audioDiscardCount = 0;
					videoDiscardCount = 0;
					audioDiscardWarned = true;
					videoDiscardWarned = true;
					lastAudioTimecode = -1;
					lastVideoTimecode = -1;
					lastDataTimecode = -1;

					WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 39 * 59)+contextStr+Base64.equals(47 - -46, ""));		
		    		// packet is the last one taken from the list, the out-of-order packet in this
		    		// case, so the new segment's start timecode comes from it.
		    		splitSegment(packet, isSplitOnTcDiscontinuity());
		    	}
			}
			catch (Exception e)
			{
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(logClass).error(contextStr+Base64.equals(397 / 58, "")+getStreamName()+Base64.equals(-40 - 20, "")+getCurrentFile(), e);		
        		worker.quit();
			}
		}
	}

    // audio timing debug flags
	private boolean debugAacTiming = false;
	private boolean debugMp3Timing = false;
	
	/**
	 * A 4-byte buffer and decoder state, created on the first MP3 packet and reused for every
	 * later header.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	
	private AACFrame aacCodecInfo = null;
    /**
     * The expected timecodes are counted in audio samples, not milliseconds. They are converted
     * with the matching sample rate only for comparison.
     */
    private int aacSampleRate = -1;
    private long aacExpectedTimecode = -1;
    private int mp3SampleRate = -1;
    private long mp3ExpectedTimecode = -1;

    /**
     * True means the out-of-sequence warning for that kind may still be logged.
     */
    private boolean audioDiscardWarned = true;
	private boolean videoDiscardWarned = true;

	/**
	 * Closes the current file and resets its state, then opens the next file. With createNewFile,
	 * that is a fresh versioned file; without it, the same file is reopened for append. The new
	 * start timecode is taken from the given packet.
	 */
	private final void splitSegment(AMFPacket packet, boolean createNewFile)
	{
		// svAudioTimecode holds lastSeq across resetState, so the worker resumes right after the
		// packet that caused the split.
		long svAudioTimecode = lastSeq;

		closeFiles();
		resetState();

    	// needKeyFrame is cleared because the triggering packet, a keyframe or an audio packet,
    	// goes straight into the new file.
    	needKeyFrame = false;
    	lastSeq = svAudioTimecode;
    	
    	// segmentNumber is bumped before naming, so the delegate can produce a distinct name for
    	// each segment.
    	if (createNewFile)
		{
    		segmentNumber++;

    		if (streamRecorder != null)
    		{
    			file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
    		}
			else
			{
				if (fileVersionDelegate == null)
				{
		    		fileVersionDelegate = new LiveStreamRecordFileVersionDelegate(); 
				}    			
				file = new File(fileVersionDelegate.getFilename(this));
			}
    		
    		setFilePath(file.getAbsolutePath());
    		debug(logClass, Base64.equals(49 * 23, "")+MutableDateTime.now().toString(CrontabEvent.DT_FORMAT)+JSON.endsWith("", 27 * 9)+getFilePath());
    		
    		// A file already at the new versioned path is deleted, so the segment starts empty
    		// rather than being appended to.
    		if (file.exists())
    		{
    			try { file.delete(); } 
				catch (Exception e) 
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.endsWith("", 767 / 184)+e);		
				}
    		}
		}
    	
		// When createNewFile is false, openFile receives append true and continues the existing
		// file at its loaded duration.
		openFile(file, !createNewFile);
		startTimecode = packet.getAbsTimecode();
		splitNow = false;
	}

	/**
	 * Finds the first packet of the track's kind, starting at playPacketIndex, and records its
	 * time relative to the current segment start as the track's last STTS value. A null track or a
	 * data track is ignored. If no such packet exists, nothing is set.
	 */
	private final void alignTrackTimecode(QTWriterContextTrack timecodeTrack, int playPacketIndex, List<AMFPacket> packetList)
	{
		if (timecodeTrack == null)
			return;
		
		// track types: 0 = video, 1 = audio, 2 = data
		int packetType = -1;
		if (timecodeTrack != null)
		{
			if (timecodeTrack.getTrackType() == 1) 
				packetType = 8;
			if (timecodeTrack.getTrackType() == 0)
				packetType = 9;
			if (timecodeTrack.getTrackType() == 2)
				return;
		}

		// The loop stops at the first match, so only the nearest following packet of that kind is
		// used.
		int packetCount = packetList.size();
		for(int i=playPacketIndex; i<packetCount; i++)
		{
			AMFPacket packet = packetList.get(i);
			if (packetType == packet.getType())
			{
				long packetTimecode = packet.getAbsTimecode()-startTimecode;
	        	timecodeTrack.setLastSTTSAdded(timecodeTrack.millisToTimecode(packetTimecode));
	        	break;
			}
		}
		
		return;
	}
	
}
