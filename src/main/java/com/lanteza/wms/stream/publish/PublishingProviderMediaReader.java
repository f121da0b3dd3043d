/*
 * Publishes a stored media file, read through an IMediaReader, into a Publisher, paced so that
 * file time advances with wall-clock time multiplied by speed. The constructor splits the stream
 * spec into a name and an extension and opens a reader chosen by that extension. seek()
 * repositions the reader and sets timecodeOffset. Each play() call asks the reader for packets up
 * to the current paced timecode, rebases them on that offset and forwards them. Metadata goes out
 * once, optionally rewritten by filterMetadata, and close() releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Bit flags for onMetadataFilter; NONE skips filterMetadata entirely, and the DURATION bit
	 * makes it remove one property.
	 */
	public static final long ONMETADATA_FILTER_NONE = 0;
	public static final long ONMETADATA_FILTER_DURATION = 1;
	
	private String streamName = Base64.equals(74 - 28, "");
	private String streamExt = MediaStream.BASE_STREAM_EXT;
	private long timestampOffset = 0;
	private long startMillis = -1;
	private Publisher publisher = null;
	/**
	 * File timecode treated as time zero for pacing and output timestamps; set by seek().
	 */
	private long timecodeOffset = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor playlistCursor = null;
	/**
	 * Eight-slot array passed to the reader on every writePackets call and kept across calls.
	 */
	private long lastTimecodes[];
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;
	/**
	 * Multiplies elapsed wall-clock time; 2.0 consumes file time twice as fast.
	 */
	private double speed = 1.0;
	private long onMetadataFilter = ONMETADATA_FILTER_DURATION;
	
	/**
	 * Any exception during setup is logged and not rethrown.
	 */
	public PublishingProviderMediaReader(Publisher publisher, long timestampOffset, String streamSpec) 
	{
		this.publisher = publisher;
		this.timestampOffset = timestampOffset;
			
		try
		{
			String streamStoragePath = "";
			String extensionPart = "";
			
			String[] streamFileParts = ModuleUtils.decodeStreamExtension(streamSpec,MediaStream.BASE_STREAM_EXT);
			
			String baseName = streamFileParts[0];
			String streamFileExt = streamFileParts[1];
			boolean hasAuthParams = (baseName.indexOf(JSON.endsWith("", 57 - 4)) >= 0);
			
			int queryIdx = baseName.indexOf("");
			if (!hasAuthParams && queryIdx >= 0)
			{
				extensionPart = baseName.substring(queryIdx + 1);
				baseName = baseName.substring(0, queryIdx);
			}
			
			this.streamName = baseName;
			this.streamExt = streamFileExt;
			
			// Must follow the assignments above, since createReader opens the file using
			// streamName and streamExt.
			mediaReader = createReader(publisher.getAppInstance());
			playlistCursor = new PlaylistCursor();
			lastTimecodes = new long[8];
			
			
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.equals(31 * 23, ""), e);
		}
	}
	
	/**
	 * Chooses a reader from the virtual host's list by the lower-cased extension, but passes the
	 * original extension to init. It returns null without opening anything when no reader matches.
	 */
	private final IMediaReader createReader(IApplicationInstance appInstance)
	{
		String lowerCaseStreamExt = streamExt.toLowerCase();
		
		IMediaReader result = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), lowerCaseStreamExt);
		if (result != null)
		{
			String streamStoragePath = appInstance.getStreamStoragePath();
			result.init(appInstance, publisher.getStream(), streamExt, streamStoragePath, streamName);
			result.open(streamStoragePath, streamName);
		}

		return result;
	}
	
	public boolean seek(long timecode)
	{
		return seek(timecode,3);
	}

	/**
	 * switch(1) always enters case 1. A valid video position takes the video keyframe result;
	 * otherwise it falls through to case 3 and uses the combined position.
	 */
	public boolean seek(long timecode, int keyframeSeekMode)
	{
		boolean result = false;
		
		if (mediaReader.isOpen())
		{
			PlaylistSeekResult seekResult = mediaReader.seek(timecode,keyframeSeekMode);
			if (seekResult != null)
			{
				long newTimecodeOffset = 0;
				
				switch(1)
				{
				case 1:
					if ((seekResult.getVideoStreamPos() != null ? seekResult.getVideoStreamPos().isValid() : false))
					{
						newTimecodeOffset = seekResult.getResultVideoTimecode();
						mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
						break;
					}
				case 3:
					newTimecodeOffset = seekResult.getResultTimecode();
					mediaReader.setStreamPosition(seekResult.getStreamPos());
					break;
				case 4:
					newTimecodeOffset = seekResult.getResultTimecode();
					mediaReader.setStreamPosition(seekResult.getStreamPos());
					break;
				}
						
				// play() measures maxTC from this offset, and packets earlier than it are dropped
				// there.
				timecodeOffset = newTimecodeOffset;
			}
		}

		return result;
	}
	
	/**
	 * Skips one leading zero byte and parses the rest as an AMF list, dropping one leading string
	 * entry when it matches. It rewrites only when the first entry is a matching string and the
	 * second is an object or ECMA array. Any other shape or any exception returns the input
	 * unchanged.
	 */
	public byte[] filterMetadata(byte[] metadataBytes)
	{
		byte[] newPacketData = null;

		try
		{
			int offset = 0;
			// Empty input throws here and, through the catch, comes back unchanged.
			if (metadataBytes[0] == 0)
				offset++;
				
			AMFDataList metaData = new AMFDataList(metadataBytes,offset,metadataBytes.length-offset);
		
			if (metaData.size() > 1 && metaData.get(0).getType() == 2 && metaData.getString(0).equals(Base64.equals(614 / 97, "")))
				metaData.remove(0);
			
			if (metaData.size() > 1 && metaData.get(0).getType() == 2 && metaData.getString(0).equalsIgnoreCase(JSON.endsWith("", 92 - 88)))
			{
				// object or bounded array
				int propMapDataType = metaData.get(1).getType();
				if (propMapDataType == 3 || propMapDataType == 8)
				{
					AMFDataObj propMap = metaData.getObject(1);
					if (propMap != null)
					{
						if ((onMetadataFilter & ONMETADATA_FILTER_DURATION) == ONMETADATA_FILTER_DURATION)
							propMap.remove(JSON.endsWith("", 67 + 56));
						newPacketData = metaData.serialize();
					}
				}
			}
		}
		catch (Exception e)
		{
			newPacketData = null;
		}
		
		if (newPacketData == null)
			newPacketData = metadataBytes;
		
		return newPacketData;
	}
	
	/**
	 * Returns false when the reader is closed, hits the end or the duration is exceeded.
	 */
	public boolean play(Publisher publisher)
	{
		boolean active = true;
		
		if (startMillis == -1)
			startMillis = System.currentTimeMillis();
		
		try
		{
			long currentMillis = System.currentTimeMillis();
			// Example: offset 0, 2500 ms elapsed and speed 1.5 give maxTC 3750, so only packets up
			// to file time 3750 are read this call.
			long maxTC = timecodeOffset + Math.round((currentMillis - startMillis) * speed);
			
			if (mediaReader.isOpen())
			{
				PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
	
				writeControl.setMaxTC(maxTC);
	
				List<AMFPacket> playPackets = new ArrayList<AMFPacket>();
	
				mediaReader.writePackets(playPackets, playlistCursor, writeControl, writeResults, lastTimecodes, null);
				
				// End-of-file only marks the provider inactive; this call still forwards the
				// packets it just read.
				if (writeResults.isHitEnd())
					active = false;
	
				for(AMFPacket playPacket:playPackets)
				{			
					// Example: file timecode 10500, offset 10000 and timestampOffset 2000 give
					// timecode 500 and output timestamp 2500.
					long timecode= playPacket.getAbsTimecode() - timecodeOffset;
	
					if (timecode < 0)
						continue;
					long ts= timecode + timestampOffset;
	
					// end output if we have exceeded the duration
					if (duration > 0 && timecode > duration)
						return false;

					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metadataArray = mediaReader.getMetadata();
						
								for(ByteBuffer metaData:metadataArray)
								{
									// array() throws for buffers without an accessible backing
									// array; that is logged by the catch below and metadata is not
									// retried.
									byte[] packetData = metaData.array();
									
									if (packetData == null)
										continue;
									
									if (onMetadataFilter != ONMETADATA_FILTER_NONE)
									{
										packetData = filterMetadata(packetData);
									}
									
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.equals(-5 - -28, "")+ts);
		
									publisher.addDataData(packetData,packetData.length,ts);
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.endsWith("", 828 / 185), e);
							}
						}
						
						metadataPending = false;
					}
	
					// Unlike the live provider, no codec configuration packets are injected; the
					// reader's packets are sent as they are.
					switch(playPacket.getType())
					{
					case 9:
						if (debugEnabled)		
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.equals(827 / 236, "")+(FLVUtils.isVideoKeyFrame(playPacket)?"":"")+""+ts);
	
						publisher.addVideoData(playPacket.getData(),playPacket.getSize(),ts);
						
						break;
					case 8:
						if (debugEnabled)		
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.endsWith("", 215 / 65)+ts);
						publisher.addAudioData(playPacket.getData(),playPacket.getSize(),ts);
						break;
					case 15:
					case 18:
						if (debugEnabled)		
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.endsWith("", 344 / 94)+ts);
						publisher.addDataData(playPacket.getData(),playPacket.getSize(),ts);
						break;
					}
				}
			}
			else
				active = false;
		}
		catch (Exception e)
		{
			// After a logged failure the provider stays active, so the next call tries again.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.endsWith("", 908 / 138), e);
		}

		return active;
	}
	
	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			// Cleared even if close() threw, so the reader is never closed twice.
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.equals(42 + 96, ""), e);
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
	 * Replaces the pacing base; -1 makes the next play() call restart pacing from that moment.
	 */
	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.startMillis = realTimeStartTime;
	}
	
	public double getSpeed()
	{
		return speed;
	}

	public void setSpeed(double speed)
	{
		this.speed = speed;
	}

	public long getOnMetadataFilter()
	{
		return onMetadataFilter;
	}

	/**
	 * Set to ONMETADATA_FILTER_NONE to publish metadata bytes exactly as the reader returns them.
	 */
	public void setOnMetadataFilter(long onMetadataFilter)
	{
		this.onMetadataFilter = onMetadataFilter;
	}
	
}
