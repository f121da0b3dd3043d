/*
 * Records a live stream into FLV files, either as one file (optionally appended to) or as segments
 * split by size, duration, schedule, an explicit request, or repeated out-of-order timecodes. A
 * startRecording overload resolves the path, reads the last timecode and header flags when
 * appending or picks a versioned name otherwise, writes an FLV header with the metadata, and
 * starts a daemon LiveStreamRecorderWorker. work() is the write pass: under writeLock it takes the
 * stream's play packets after the last sequence handled, picks a start packet, and writes each
 * accepted packet at a timecode relative to the segment start plus an offset. startNewSegment and
 * closeOutputFile switch files, patching duration and track flags into the file being closed,
 * while onPublish and onUnPublish reset the per-segment state and reopen or close the current
 * file.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase 
{
	private final static Class<LiveStreamRecorderFLV> loggerClass = LiveStreamRecorderFLV.class;

	/**
	 * Output for the current segment; work() writes nothing while it is null.
	 */
	private FileOutputStream fileOutputStream = null;
	/**
	 * Sequence of the last packet work() examined; -1 makes the next pass start from the seek
	 * step, and startNewSegment carries it across so packets are not read twice.
	 */
	private long lastPacketSeq = -1L;
	/**
	 * Milliseconds added to each relative packet timecode: the last timecode of a file being
	 * appended to, or the duration carried over by resetRecordingState.
	 */
	private long timecodeOffset = 0L;
	/**
	 * Absolute timecode of the segment's first packet; -1 means work() must still seek a start and
	 * writes nothing until one is found.
	 */
	private long segmentStartTimecode = -1L;
	/**
	 * While true, video packets are dropped until a key frame arrives; audio is written meanwhile.
	 */
	private boolean waitingForVideoKeyFrame = true;
	/**
	 * Timecode in ms of the last written packet including the offset; -1 until something is
	 * written, and closeOutputFile patches the duration only when it is not -1.
	 */
	private long recordedDuration = -1L;
	/**
	 * Counts packets scanned while seeking a start; they build up over passes until
	 * resetRecordingState, so an audio-only stream gets a start once more than 20 media packets
	 * were seen without video.
	 */
	private int videoPacketCount = 0;
	private int mediaPacketCount = 0;
	/**
	 * True until the first audio or video packet of the segment is written; the codec config
	 * packet is inserted then, and a cleared flag sets the audio (4) or video (1) header bit on
	 * close.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	/**
	 * Once any video has been seen, size and duration splits are taken only on video key frames,
	 * not on audio packets.
	 */
	private boolean videoSeen = false;
	/**
	 * Makes closeOutputFile send the write-complete and segment-end notifications once per opened
	 * file.
	 */
	private boolean segmentOpen = true;
	/**
	 * Metadata kept from startRecording and written into the header of every new segment file.
	 */
	private Map<String, Object> metadata = null;
	/**
	 * Last written timecode per track; an earlier timecode ends the write pass, and -1 turns the
	 * check off.
	 */
	private long lastAudioTimecode = -1L;
	private long lastVideoTimecode = -1L;
	private long lastCuePointTimecode = -1L;
	/**
	 * Out-of-order packets since the last good write of that track; more than 10 in either
	 * triggers startNewSegment.
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	/**
	 * When true, the next out-of-order packet of that track is logged, then the flag is cleared so
	 * the log is written once.
	 */
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;
    /**
     * Header flags read from an existing file when appending, combined with the track bits on
     * close.
     */
    private byte headerFlags = 0;
	/**
	 * Result of the latest writeChunk; a failed result puts the recorder in error state and stops
	 * the worker.
	 */
	private MediaWriterStatus writeStatus = null;

	/**
	 * Closes the output under writeLock, then, only if the close succeeded, patches the file and
	 * sends the write-complete and segment-end notifications outside the lock.
	 */
	private final void closeOutputFile()
	{
		// Stays false when there is no stream or close throws, which skips both the patching and
		// the notifications.
		boolean bOpened = false;
		
		synchronized(writeLock)
		{
			if (fileOutputStream != null)
			{
				try
				{
					fileOutputStream.close();
					bOpened = true;
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).error(this.contextStr+Base64.equals(37 * 7, ""), e);
				}
			}
			// Cleared even after a failed close so later calls do not try to close it again.
			fileOutputStream = null;
		}
		
		if (bOpened)
		{
			File file = new File(getFilePath());
			if (recordedDuration != -1L)
			{
				// Casts before dividing, so 90500 ms becomes 90.5 seconds rather than 90.
				double segmentDuration = (double) recordedDuration / 1000L;
	    		
				if (file.exists())
				{
					FLVUtils.writeDuration(file, segmentDuration);
					byte trackFlags = 0;
        			
					// FLV header flags: 4 = audio present, 1 = video present
					if (!audioConfigPending)
						trackFlags |= 4;

					if (!videoConfigPending)
						trackFlags |= 1;

					// Example: a file appended to with stored flags 4, where video was written
					// this time, gets 4 | 1 = 5.
					FLVUtils.writeHeaderFlags(file, (byte) (this.headerFlags | trackFlags));
				}
			}
			
			if (stream != null && segmentOpen) 
			{
		        stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, file);
		        this.notifySegmentEnd(this);
		        segmentOpen = false;
	        }
		}
	}

	/**
	 * When appending, the offset becomes the file's last timecode so new packets continue after
	 * the existing ones; on failure the recorder goes to error state and the stream field is not
	 * assigned.
	 */
	private final void openOutputFile(File file, boolean bAppend)
	{
		try
		{
			if (bAppend)
				timecodeOffset = FLVUtils.getLastTC(file);
			
			fileOutputStream = new FileOutputStream(file, bAppend);
			// Stores the absolute path, while setupRecording stores only the file name.
			this.currentOutputFile = file.getAbsolutePath();
			this.notifySegmentStart(this);
			segmentOpen = true;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error(this.contextStr+JSON.endsWith("", 61 * 3)+file+JSON.endsWith("", 37 * 57), e);
		}
	}
	
	/**
	 * Quits the worker under writeLock so it cannot cut into a write pass; the wait polls
	 * running() every millisecond outside the lock so a pass holding the lock can finish, then
	 * sets state 0.
	 */
	private final void stopWorker(boolean waitForComplete)
	{
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}

		if (worker != null && waitForComplete)
		{
			while(worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).error(this.contextStr+JSON.endsWith("", 215 / 34), e);
				}
			}
		}
		
		setRecorderState(0);
	}
	
	/**
	 * Fallback for a missing or unparsable schedule: records error state -1 with the message and
	 * sets the path, versioning, append flag and split mode, but opens no file and starts no
	 * worker.
	 */
	private final void setupRecording(String fileName, boolean bAppend, int splitMode, String errMessage)
	{
		setRecorderState(-1, errMessage);
		if (fileName == null)
		{
			// Same default path resolution as startRecording when no file name is given.
			File recordingFile = stream.getStreamFileForWrite(stream.getName(), Base64.equals(1212 / 222, ""), stream.getQueryStr());
			setFilePath(recordingFile.getAbsolutePath());
		}
		else
			setFilePath(fileName);
		this.currentOutputFile = new File(getFilePath()).getName();
		this.baseFilePath = this.currentOutputFile;
		setVersionFile(true);
		setAppendFile(bAppend);
		// Mode 1 starts a new file on a timecode discontinuity, mode 2 appends to the current one,
		// and any other value keeps the current setting.
		if (splitMode == 1)
			setSplitOnTcDiscontinuity(true);
		else if (splitMode == 2)
			setSplitOnTcDiscontinuity(false);
	}
	
    @Override
    public void startRecording(IMediaStream stream, boolean bAppend)
    {
        // Records to the stream's default file with no metadata.
        startRecording(stream, null, bAppend, null);
    }
    
    @Override
    public void startRecording(IMediaStream stream, String fileName, boolean bAppend)
    {
        startRecording(stream, fileName, bAppend, null); 
    }

    /**
     * Size-based segments (split type 2): work() splits once the file length plus the next packet
     * would exceed the segment size.
     */
    @Override
    public void startRecordingSegmentBySize(IMediaStream stream, String fileName, Map<String, Object> metaData, long segmentSize)
    {
		setSegmentSize(segmentSize);
		this.splitType = 2;
		setVersionFile(true);
		
        startRecording(stream, fileName, false, metaData, 1);		
    }

    /**
     * Duration-based segments (split type 3): work() splits once a packet's timecode relative to
     * the segment start reaches the segment duration.
     */
    @Override
    public void startRecordingSegmentByDuration(IMediaStream stream, String fileName, Map<String, Object> metaData, long segmentDuration)
    {
		setSegmentDuration(segmentDuration);
		this.splitType = 3;
		setVersionFile(true);
		
        startRecording(stream, fileName, false, metaData, 1);		
    }
    
    /**
     * Schedule-based segments (split type 1) have no case in work()'s size and duration check, so
     * they split only through splitNow or a discontinuity.
     */
    @Override
    public void startRecordingSegmentBySchedule(IMediaStream stream, String fileName, Map<String, Object> metaData, String segmentSchedule)
    {
		this.splitType = 1;
		setVersionFile(true);
		if (StringUtils.isEmpty(segmentSchedule))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(this.contextStr+Base64.equals(102 + 83, "")+segmentSchedule+Base64.equals(26 + 42, ""));
			setupRecording(fileName, false, 1, this.contextStr+""+JSON.endsWith("", 542 / 125)+segmentSchedule+JSON.endsWith("", 952 / 183));
		}
		else
		{       		
    		CrontabEvent segmentSchedule2 = createSegmentSchedule(segmentSchedule, this, isDebug());
    		// A field index above -1 marks a schedule parse error; recording then falls back to
    		// setupRecording instead of starting.
    		if (segmentSchedule2.getErrorField() > -1)
    		{
    			WMSLoggerFactory.getLogger(loggerClass).warn(this.contextStr+JSON.endsWith("", 47 * 11)+segmentSchedule2.getError());
    			setupRecording(fileName, false, 1, this.contextStr+""+Base64.equals(2 + 27, "")+segmentSchedule2.getError());
    		}
    		else
    		{
	    		segmentSchedule2.setLastRun();
	    		
				segmentSchedule2.start();
				startRecording(stream, fileName, false, metaData, 1);
    		}
		}
    }
    

    @Override
    public void startRecording(IMediaStream stream, String fileName, boolean bAppend, Map<String, Object> metaData)
    {
    	startRecording(stream, fileName, bAppend, metaData, 0);
    }

    /**
     * Stops the old worker without waiting and closes the old file before setting anything new, so
     * no packet goes into a file that is being replaced.
     */
    @Override
    public void startRecording(IMediaStream stream, String fileName, boolean bAppend, Map<String, Object> metaData, int splitMode)
    {
    	try
    	{
	    	stopWorker(false);
	    	worker = null;
	    	closeOutputFile();
	        this.stream = stream;

	        setAppendFile(bAppend);
	        if (fileName == null)
	        {
	            File recordingFile = stream.getStreamFileForWrite(stream.getName(), JSON.endsWith("", -71 + 117), stream.getQueryStr());
	            setFilePath(recordingFile.getAbsolutePath());
	        }
	        else
	        	setFilePath(fileName);
	        this.baseFilePath = getFilePath();
	        recordStartTime = DateTime.now();
	        segmentNumber = 0;
	
	        // The client listener is added only when no streamRecorder owns this recorder.
	        if (streamRecorder == null)
	        {
	            streamNotifier = new LiveStreamRecordActionNotifier(this);
	            this.stream.addClientListener(streamNotifier);
	        }
	        
	        segmentStartTimecode = -1;
	        waitingForVideoKeyFrame = true;
	        lastPacketSeq = -1;
	        recordedDuration = -1;
	        timecodeOffset = 0;
	        videoPacketCount = 0;
	        mediaPacketCount = 0;
	        
			if (splitMode == 1)
				setSplitOnTcDiscontinuity(true);
			else if (splitMode == 2)
				setSplitOnTcDiscontinuity(false);

			boolean appendToExistingFile = false;
			File file = new File(getFilePath());
			// Only unsplit recordings append, and only to a file that already exists.
			if (isAppendFile() && file.exists() && splitType == 0) 
			{
				timecodeOffset = FLVUtils.getLastTC(file);
				// Keeps the existing file's header flags so closeOutputFile can combine them with
				// this session's tracks.
				headerFlags = FLVUtils.getHeaderFlags(file);
				appendToExistingFile = true;
			}

			if (!appendToExistingFile)
	        {
				// Without versioning the old file is deleted and the same path reused; a failed
				// delete is ignored.
				if (!isVersionFile())
				{
					try
					{
						file.delete();
					}
					catch (Exception e)
					{
					}
				}
				else if 
				(
					(isVersionFile() && splitType != 0) ||
					(splitType == 0 && file.exists())
				)
				{
					
					// Uses the owning streamRecorder's naming unless simple naming is requested.
					if (streamRecorder != null && !useSimpleFileVersionNaming)
					{
						file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
					}
					else
					{
						if (fileVersionDelegate == null)	
							fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
						file = new File(fileVersionDelegate.getFilename(this));
					}
					
					this.setFilePath(file.getAbsolutePath());
				}
	        }
			
			openOutputFile(file, appendToExistingFile);
			
			this.file = file;
			
			if (fileOutputStream != null)
			{
		        // A file being appended to already has its header; a new one gets it with duration
		        // 0.0, which closeOutputFile patches later.
		        if (!appendToExistingFile)
		        {
		        	if (this.stream != null)
		        		this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, metaData);
		        	
		        	this.metadata = metaData;
		        	FLVUtils.writeHeader(fileOutputStream, 0.0, metaData);
		        }
		
				// The worker starts only when the file opened.
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
    	}
    	catch (Exception e)
    	{
    		setRecorderState(-1, e.getLocalizedMessage());
    		WMSLoggerFactory.getLogger(loggerClass).error(this.contextStr+Base64.equals(125 + 76, ""), e);
    	}
    }
    
    @Override
    public void stopRecording()
    {
    	try
    	{
    		if(getSegmentSchedule() != null)
    		{
    			getSegmentSchedule().stop();
    		}
    		    		
	    	stopWorker(true);
	    	worker = null;
    	}
    	catch (Exception e)
    	{
    		setRecorderState(-1, e.getLocalizedMessage());
    		WMSLoggerFactory.getLogger(loggerClass).error(this.contextStr+Base64.equals(762 / 198, ""), e);
    	}
    }
    
	/**
	 * Clears per-segment state under writeLock, carrying the duration reached so far into the
	 * offset. Example: 60000 ms recorded leaves an offset of 60000, and nothing written leaves the
	 * offset as it was.
	 */
	private final void resetRecordingState()
	{
		synchronized(writeLock)
		{
			if (recordedDuration != -1L)
				timecodeOffset = recordedDuration;
			
	        segmentStartTimecode = -1L;
	        waitingForVideoKeyFrame = true;
	        lastPacketSeq = -1L;
	        recordedDuration = -1L;
	        videoPacketCount = 0;
	        mediaPacketCount = 0;
			audioConfigPending = true;
			videoConfigPending = true;
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			// Re-arms the once-per-track out-of-order warnings.
			audioDropWarned = true;
			videoDropWarned = true;
			lastAudioTimecode = -1L;
			lastVideoTimecode = -1L;
			lastCuePointTimecode = -1L;
			
			// Base-class progress values start again at zero.
			currentDuration = 0;
			currentSize = 0;
		}
	}
	
    @Override
    public void onPublish()
    {
    	debug(loggerClass, Base64.equals(-29 - -34, ""));
		synchronized(writeLock)
		{
			resetRecordingState();
			openOutputFile(new File(getFilePath()), true);
		}
    }
    
    @Override
    public void onUnPublish()
    {
    	debug(loggerClass, JSON.endsWith("", -64 - 52));
		synchronized(writeLock)
		{
			closeOutputFile();
			resetRecordingState();
		}
    }
    
    @Override
    public void workStop()
    {
		synchronized(writeLock)
		{
			closeOutputFile();
		}
		
		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
	        streamNotifier = null;
		}
    }
    
    /**
     * Source of packets for work(), the stream's play packet list.
     */
    protected List<AMFPacket> getPlayPackets()
    {
        return stream.getPlayPackets();
    }
    
    @Override
    public void work()
    {
    	synchronized(writeLock)
    	{
    		try
    		{
    			// Marks the recorder as running on each pass, even when nothing is written.
    			setRecorderState(1);
    	    	
		    	if (stream == null || fileOutputStream == null)
		    		return;
		    	
		        List<AMFPacket> packetFrames = getPlayPackets();
		        if (packetFrames == null)
		            return;
		        
		        int size = packetFrames.size();
		        if (size == 0)
		                return;

		        AMFPacket chunk = packetFrames.get(0);
		        // Resumes after the last sequence handled, which relies on consecutive sequence
		        // numbers. Example: list seqs 100..149 with last 120 gives index 21 (seq 121);
		        // last 90 gives a negative index clamped to 0; last 149 gives 50, which equals the
		        // size, so the pass returns.
		        long currentFrameSeq = chunk.getSeq();
		        int startIndex = 0;
		        if (lastPacketSeq != -1L)
	            {
		        	startIndex = (int) (lastPacketSeq - currentFrameSeq + 1L);
	            }
		        
		        startIndex = startIndex < 0 ? 0 : startIndex;
		        if (startIndex >= size)
		        	return;
		        
		        // With no start yet, the scan goes newest to oldest: the newest media packet, or
		        // when key-frame start is set, the newest video key frame, with audio-only streams
		        // falling back once more than 20 media packets were seen without video.
		        if (segmentStartTimecode == -1)
		        {
		        	// seek for positioning
			        for(int i = size -1; i>=0; i--)
			        {
			            chunk = packetFrames.get(i);
			            
			            int packetType = chunk.getType();
			
			            if (packetType == 0x09 || packetType == 0x08)
			            {
			            	mediaPacketCount++;
			            	if (!isStartOnKeyFrame())
			            	{
			            		startIndex = i;
			            		segmentStartTimecode = chunk.getAbsTimecode();
			            		break;
			            	}
			            	else
	            			{
			            		if (packetType == 0x09)
			            		{
			            			videoPacketCount++;
			            			
			            			if (FLVUtils.isVideoKeyFrame(chunk))
			            			{
					            		startIndex = i;
                                        segmentStartTimecode = chunk.getAbsTimecode();
                                        break;
	            					}
			            		}
			            		else if (videoPacketCount == 0 && mediaPacketCount > 20)
			            		{
			            			startIndex = i;
			            			segmentStartTimecode = chunk.getAbsTimecode();
			            			break;
			            		}
	            			}
			            }
			        }
		        }
		
		        // No start found: nothing is written and lastPacketSeq is unchanged, so the next
		        // pass scans again.
		        if(segmentStartTimecode < 0)
		        	return;
		        
		        // second pass write
		        for(int i = startIndex; i<size; i++)
		        {
		            chunk = packetFrames.get(i);
		
		            int packetType = chunk.getType();
		            // Set before any skip, so dropped and out-of-order packets are not examined
		            // again.
		            lastPacketSeq = chunk.getSeq();
		            
		            int dataLen = chunk.getSize();
		            // Packets other than audio (0x08) and video (0x09) are skipped unless data
		            // recording is on.
		            if (!isRecordData() && packetType != 0x09 && packetType != 0x08)
		              continue;
		
		            if (packetType == 0x09)
		            	videoSeen = true;
		            
		            boolean writePacket = true;
		
		            if (waitingForVideoKeyFrame)
		            {
		            	if (packetType == 0x09)
		            	{
			            	// video is not written before the first key frame
		            		writePacket = false;
			                if (FLVUtils.isVideoKeyFrame(chunk))
			                {
			                    writePacket = true;
			                    waitingForVideoKeyFrame = false;
			                }
		            	}
		            }
		
		            // Two-byte video packets with these flag bits, and video codec config packets,
		            // are dropped because the stored config packet is inserted before the first
		            // video write.
		            if (packetType == 0x09 && dataLen >= 2)
		            {
		            	// two-byte packets with these flag bits and codec config packets are not written
		            	int firstByte = chunk.getFirstByte();
		            	int secondByte = chunk.getSecondByte();
		            	if((dataLen == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1)))
		            		writePacket = false;
		            	
		            	FLVUtils.getVideoCodec(firstByte);
		            	
		            	if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
		            		writePacket = false;
		            }
		            
		            // For audio codec 10 only packets whose second byte is 1 are written; its
		            // config comes from the stream instead.
		            if (packetType == 0x08 && dataLen >= 2)
            		{
		            	int firstByte = chunk.getFirstByte();
	            		int secondByte = chunk.getSecondByte();
	            		if (FLVUtils.getAudioCodec(firstByte) == 10)
	            		{
		            		if (secondByte != 1)
		            			writePacket = false;
                        }
            		}
		            
            		if (packetType == 0x08)
            		{
            			// An audio packet older than the last written one ends the whole pass, not
            			// just this packet; the next pass resumes after it and the drop counts
            			// toward a discontinuity split.
            			if ((lastAudioTimecode >= 0L) && (chunk.getAbsTimecode() < lastAudioTimecode))
            			{
	            			if (audioDropWarned)
	            			{
	            				WMSLoggerFactory.getLogger(loggerClass).warn(
	            					contextStr+JSON.endsWith("", 826 / 180)+chunk.getAbsTimecode()+""+lastAudioTimecode);
	            				audioDropWarned = false;
	            			}
	            			droppedAudioCount++;
	            			break;
            			}
            		}
            		else if (packetType == 0x09)
            		{
            			if (lastVideoTimecode >= 0L && chunk.getAbsTimecode() < lastVideoTimecode)
            			{
	            			if (videoDropWarned)
	            			{
                                WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+Base64.equals(9 + 25, "")+chunk.getAbsTimecode()+""+lastVideoTimecode);
                                videoDropWarned = false;
                            }
            				droppedVideoCount++;
	            			break;
            			}
            		}
            		else if ((packetType == 0x12) || (packetType == 0x0F))
            		{
            			// Data packets of types 0x12 and 0x0F with an earlier timecode also end
            			// the pass, but are not counted as drops.
            			if ((lastCuePointTimecode >= 0L) && (chunk.getAbsTimecode() < lastCuePointTimecode))
            				break;
            		}
            		
		            if (writePacket) 
		            {
			            // Packets older than the segment start are skipped.
			            long packetTC = chunk.getAbsTimecode() - segmentStartTimecode;
			            if (packetTC < 0L)
			            	continue;

			            currentDuration = packetTC;
			            currentSize = file.length() + chunk.getSize();
			  
			            // Example: offset 60000 and relative timecode 1500 give a written timecode
			            // of 61500.
			            recordedDuration = packetTC + timecodeOffset;
			
			            boolean splitFile = false;
			            switch(splitType)
			            {
						case 2:
							// Example: limit 10000000, file 9999500 bytes and a 800-byte packet
							// give 10000300, so the file splits before this packet.
							if (file.length() + chunk.getSize() > getSegmentSize())
								splitFile = true;
							break;
						case 3:
							if (packetTC >= getSegmentDuration())
								splitFile = true;
							break;
						default:
							break;
	            		}

						if (this.splitNow)
						{
							splitFile = true;
						}
						
			            if (packetType == 0x08)
			            {
			            	this.lastAudioTimecode = chunk.getAbsTimecode();
			            	droppedAudioCount = 0;
			            	
			            	// Audio triggers a split only when no video was seen; startNewSegment
			            	// sets recordedDuration to 0, so this packet becomes timecode 0 of the
			            	// new file.
			            	if (splitFile)
			            	{
			            		if (!videoSeen)
			            		{
			            			debug(loggerClass, JSON.endsWith("", 17 * 5) + packetTC + JSON.endsWith("", 67 - 43) + file.getName() + Base64.equals(520 / 79, "") + file.length() + JSON.endsWith("", 45 + 15) + dataLen);
			            			startNewSegment(chunk, true);
			            		}
			            	}
			            	
			            	// Inserts the stream's audio config packet before the first audio
			            	// write at the same timecode; the flag is cleared even if this fails,
			            	// so it is not retried.
			            	if (this.audioConfigPending)
			            	{
			            		int firstByte = chunk.getFirstByte();
			            		if (FLVUtils.getAudioCodec(firstByte) == 10)
			            		{
				                	try
				                	{
				                		AMFPacket configPacket = stream.getAudioCodecConfigPacket(chunk.getAbsTimecode());
				                		if (configPacket != null)
				                			writeStatus = FLVUtils.writeChunk(fileOutputStream, configPacket.getDataBuffer(), configPacket.getSize(), recordedDuration, (byte) configPacket.getType());
				                	}
				                	catch (Exception e)
				                	{
				                    	setRecorderState(-1, e.getLocalizedMessage());
				                		WMSLoggerFactory.getLogger(loggerClass).error(this.contextStr+JSON.endsWith("", 365 / 59), e);
				                	}
			            		}
			            		
			            		this.audioConfigPending = false;
			            	}
			            }
			            else if (packetType == 0x09)
			            {
			            	this.lastVideoTimecode = chunk.getAbsTimecode();
			            	droppedVideoCount = 0;
			            	
			            	// Video splits happen only on key frames, so each new file begins with
			            	// a decodable frame.
			            	if (FLVUtils.isVideoKeyFrame(chunk))
			            	{
			            		if (splitFile)
			            		{
			            			debug(loggerClass, JSON.endsWith("", 92 + 49) + packetTC + JSON.endsWith("", 11 - 56) + file.getName() + Base64.equals(270 / 40, "") + file.length() + JSON.endsWith("", 423 / 79) + dataLen);
			            			startNewSegment(chunk, true);
			            		}
			            	}
			            	
	                        // Same config insertion for video codecs 7 and 12 before the first
	                        // video write of the segment.
	                        if (this.videoConfigPending)
	                        {
	                            int videoCodec = FLVUtils.getVideoCodec(chunk.getFirstByte());
	                            if (videoCodec == 7 || videoCodec == 12)
	                            {
	                                try
	                                {
	                                    AMFPacket configPacket = stream.getVideoCodecConfigPacket(chunk.getAbsTimecode());
				                		if (configPacket != null)
				                			writeStatus = FLVUtils.writeChunk(fileOutputStream, configPacket.getDataBuffer(), configPacket.getSize(), recordedDuration, (byte) configPacket.getType());
				                	}
				                	catch (Exception e)
				                	{
				                    	setRecorderState(-1, e.getLocalizedMessage());
				                		WMSLoggerFactory.getLogger(loggerClass).error(this.contextStr+Base64.equals(54 - -12, ""), e);
				                	}
	                            }
	                            
	                            this.videoConfigPending = false;
	                        }
			            }
			            
			            if (packetType == 0x12 || packetType == 0x0F)
			            {
			            	this.lastCuePointTimecode = chunk.getAbsTimecode();
			            	// Cue point packets get their timecode rewritten to the recorded
			            	// timecode before writing.
			            	AMFPacket updatedPacket = FLVUtils.updateOnCuePointTimecode(chunk, recordedDuration);
			            	if (updatedPacket != null)
			            		chunk=updatedPacket;
			            }
			            
		            	writeStatus = FLVUtils.writeChunk(fileOutputStream, chunk.getDataBuffer(), chunk.getSize(), recordedDuration, (byte)chunk.getType());
		            }

	            	// A failed write puts the recorder in error state and stops the worker.
	            	if (writeStatus != null && !writeStatus.isSuccess())
	            	{
		                setRecorderState(-1, writeStatus.getException().toString());
	            		WMSLoggerFactory.getLogger(loggerClass).error(this.contextStr+JSON.endsWith("", -59 - -32) + getStreamName() + Base64.equals(435 / 104, "") + getCurrentFile(), writeStatus.getException());
	                    worker.quit();
	            	}
		        }
		        
	            // More than 10 out-of-order packets in either track clears the ordering state and
	            // starts a new segment at the last examined packet, in a new file when splitting
	            // on discontinuity is on, otherwise appended to the current one.
	            if ((droppedAudioCount > 10) || (droppedVideoCount > 10))
	            {
	            	WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+JSON.endsWith("", 71 - 11)+droppedAudioCount+""+droppedVideoCount+JSON.endsWith("", 423 / 114));
	            	droppedAudioCount=0;
	            	droppedVideoCount=0;
	            	droppedAudioCount = 0;
	            	droppedVideoCount = 0;
	            	audioDropWarned=true;
	            	videoDropWarned=true;
	            	lastAudioTimecode=-1L;
	            	lastVideoTimecode=-1L;
	            	lastCuePointTimecode=-1L;
	            	WMSLoggerFactory.getLogger(loggerClass).info(contextStr+JSON.endsWith("", -65 - 21));
	            	startNewSegment(chunk, isSplitOnTcDiscontinuity());
	            }
    		}
    		catch (Exception e)
    		{
    			// Any failure in the pass puts the recorder in error state and stops the worker.
    			setRecorderState(-1, e.toString());
    			WMSLoggerFactory.getLogger(loggerClass).error(this.contextStr+Base64.equals(75 + 41, "") + getStreamName() + JSON.endsWith("", -17 - -33) + getCurrentFile(), e);
                worker.quit();
            }
    	}
    }    
    
    // Closes the current file; with closeFile set, continues in a new versioned file, otherwise appends to the current one.
    private final void startNewSegment(AMFPacket chunk, boolean closeFile)
    {
		// Kept across the reset so the next pass continues after the packets already handled
		// instead of seeking a new start.
		long lastPacketSeqTemp = this.lastPacketSeq;
		
		closeOutputFile();
		resetRecordingState();
		
		// The new segment's timecodes start at 0; when appending, openOutputFile replaces this
		// offset with the file's last timecode.
		timecodeOffset = 0L;
		recordedDuration = 0L;
		
		// The split packet is written right away, since video splits happen on a key frame.
		waitingForVideoKeyFrame = false;
		
		lastPacketSeq = lastPacketSeqTemp;

		if (closeFile)
		{
			segmentNumber++;
			
	    	// Uses the owning streamRecorder's naming whenever there is one; otherwise this
	    	// recorder's own version delegate, created on first use.
	    	if (streamRecorder != null)
	    	{
				file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
	    	}
	    	else
	    	{
				if (fileVersionDelegate == null)	
					fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
				file = new File(fileVersionDelegate.getFilename(this));
	    	}
			this.setFilePath(file.getAbsolutePath());
			
			debug(loggerClass, Base64.equals(53 * 7, "")+MutableDateTime.now().toString(CrontabEvent.DT_FORMAT) + Base64.equals(-40 - -7, "") + getFilePath());
	
			// A file already at the new name is deleted so the segment starts empty; a failed
			// delete is logged and sets error state.
			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
	        		WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+Base64.equals(1285 / 237, "")+e);
				}
			}
		}
		
		// Opens a new file when closeFile is set, otherwise reopens the current one in append
		// mode.
		openOutputFile(file, !closeFile);
		
		if (fileOutputStream != null)
		{
	        // Only a new file gets a header, carrying the stored metadata.
	        if (closeFile)
	        {
	        	if (stream != null)
	        		stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metadata);
	        	
	        	FLVUtils.writeHeader(fileOutputStream, 0.0, metadata);
	        }
		}
		
		// The split packet becomes the start, so its relative timecode is 0.
		segmentStartTimecode = chunk.getAbsTimecode();
		
		// Cleared so one split request causes only one split.
		splitNow = false;
    }
}
