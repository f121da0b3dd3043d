/*
 * Records an incoming stream's audio, video and data packets into a QuickTime-style file, writing
 * one batch per call. Each call opens the stream file for media data and a sibling scratch file
 * that the shared writer context uses for temporary output. The first batch of a recording can
 * delete, version or reload an existing file for appending, and fixes each track's codec
 * configuration from that batch. Packets are then interleaved, re-timed relative to the first
 * packet written, and appended to their tracks. When a call asks to close, the context is flushed,
 * the MOOV atom is written, the scratch file is removed and the application is notified once.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream stream = null;
	private MediaWriterItem mediaWriterItem = null;

	private Map extraMetadata = new HashMap();
	private boolean versionFile = false;

	/**
	 * Each track's codec setup runs once. A flag is cleared only after its setup step actually
	 * runs, so an empty first buffer or an absent data track leaves it to be retried on a later
	 * batch.
	 */
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
	private boolean needDataConfig = true;

	/**
	 * Force the first audio and first video sample written to timecode 0, whatever offset the
	 * interleaved timeline gives them.
	 */
	private boolean resetAudioTimecode = true;
	private boolean resetVideoTimecode = true;
	private boolean needCoordInfo = true;
	
	private int audioCodecId = -1;
	private int videoCodecId = -1;
	
	/**
	 * Bytes of FLV tag header stripped before a frame is stored. The value 1 covers the codec
	 * byte; codec setup raises it to 2 for AAC (packet-type byte) and to 5 for H.264/H.265 (packet
	 * type plus 3-byte composition offset).
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	
	private int unusedInt = 1; // not used
	private QTWriterContext context = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * The same array is passed to the interleaver on every call, so whatever it records there
	 * carries over into the next batch.
	 */
	private long[] interleaveState = new long[3];
	
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	/**
	 * When set, video is dropped until the first key frame, and audio can be held back with it
	 * (see skipAudio below).
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipAudio = false;
	private boolean keyFrameStarted = false;
	
	/**
	 * Timeline origin: the first packet written sets firstTimecode to its absolute timecode, and
	 * every later packet is stored relative to it.
	 */
	private long firstTimecode = 0;
	private boolean started = false;
	private double unusedDouble = 0; // not used
	private long duration = 0;
	
	private boolean debugLog = false;
	private long appendDurationMillis = 0;

	public static final boolean DEFAULT_RECORDDATA = true;
	private boolean recordData = DEFAULT_RECORDDATA;
	/**
	 * True until the first write has read the stream properties. Values given to the setters
	 * before then serve as the defaults for that lookup.
	 */
	private boolean settingsLoaded = true;

	public static final boolean DEFAULT_RECORDONMETADATA = false;
	private boolean recordOnMetaData = DEFAULT_RECORDONMETADATA;

	/**
	 * Re-armed on each new file so the write-complete notification fires at most once per file.
	 */
	protected boolean notifyWriteComplete = true;

	public MediaWriterH264()
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 49 + 118));
	}

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).info(Base64.equals(22 - -5, "") + getLogClientId() + JSON.endsWith("", 64 + 23) + mediaWriterItem);

		this.mediaWriterItem = mediaWriterItem;
	}

	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		if (debugLog)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 111 + 119) + getLogClientId() + Base64.equals(1335 / 191, "") + stream);
	}
	
	/**
	 * Writes one batch and then empties every list passed in, so the caller can refill the same
	 * lists for the next batch. The cue-point list may be null.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List fileOnCuePointPackets, boolean complete, boolean closeOnComplete)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 156 / 33) + getLogClientId() + Base64.equals(57 * 45, "") + complete + JSON.endsWith("", 54 + 67) + complete);
		
		writePacketsInternal(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, fileOnCuePointPackets, complete, closeOnComplete);
		audioBuffers.clear();
		videoBuffers.clear();
		dataBuffers.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if (fileOnCuePointPackets != null)
			fileOnCuePointPackets.clear();
	}
	
	/**
	 * Falls back to a fixed text when there is no stream or no client, so log lines can be built
	 * before setParent is called.
	 */
	private final String getLogClientId()
	{
		String clientId = Base64.equals(4 - 39, "");
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				clientId = client.getClientId() + "";
			}
		}
		return clientId;
	}
	
	/**
	 * Needs setParent to have been called, because the output path comes from the stream. A call
	 * with complete set starts a new file. A call with closeOnComplete set finishes the file after
	 * writing this batch. Both flags may be set on the same call.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List fileOnCuePointPackets, boolean complete, boolean closeOnComplete)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 17 * 43) + getLogClientId() + JSON.endsWith("", -65 - 54) + complete + Base64.equals(349 / 88, "") + complete + JSON.endsWith("", 92 + 53) + stream.isAppend());
			
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.equals(1028 / 249, "") + complete + Base64.equals(112 + 30, "") + closeOnComplete + Base64.equals(14 - 8, "") + audioBuffers.size() + Base64.equals(49 * 51, "") + videoBuffers.size() + Base64.equals(39 * 19, "") + dataBuffers.size());

		File fileMOOV = null;
		File fileMDAT = null;

		boolean appendStream = false;
		boolean versionFileOnReset = false;

		fileMDAT = stream.getStreamFileForWrite();
		
		// The scratch file is a sibling of the output file, named by adding a suffix to its
		// absolute path.
		fileMOOV = new File(fileMDAT.getAbsolutePath() + JSON.endsWith("", 18 - -48));

		// Property values override the fields only once, on the first call. Later setter calls
		// still take effect, because this block does not run again.
		if (settingsLoaded)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				recordData = props.getPropertyBoolean(Base64.equals(32 + 38, ""), recordData);
				recordOnMetaData = props.getPropertyBoolean(JSON.endsWith("", 33 * 39), recordOnMetaData);
			}
			settingsLoaded = false;
		}
		
		//
		// Start a new file
		//
		if (complete)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.equals(49 + 104, "") + fileMDAT.getAbsolutePath() + JSON.endsWith("", -31 + 60) + fileMOOV.getAbsolutePath());
			
			// versionFileOnReset starts as the configured setting but is forced true when an
			// append load fails, so an existing file is then kept under a new version name rather
			// than deleted.
			versionFileOnReset = versionFile;
			appendStream = stream.isAppend();
			notifyWriteComplete = true;
						
			context.setOutPath(fileMDAT.getAbsolutePath());

			// A scratch file left over from an earlier recording is removed so stale bytes are not
			// mixed into this one.
			if (fileMOOV.exists())
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(Base64.equals(60 - -28, "") + getLogClientId() + Base64.equals(35 * 57, ""));

				try
				{
					fileMOOV.delete();
				}
				catch (Exception e)
				{
				}
			}

			if (fileMDAT.exists())
			{
				// When appending, the existing file is read into the context, and loadForAppend
				// uses the scratch file as its output. If either file cannot be opened,
				// appendStream stays true and no load is attempted.
				if (appendStream)
				{
					WowzaRandomAccessFile fileIn = null;
					WowzaRandomAccessFile fileOut = null;
					try
					{
						fileIn = new WowzaRandomAccessFile(fileMDAT, JSON.endsWith("", 45 * 45));
					}
					catch (Exception e)
					{
					}

					if (fileIn != null)
					{
						try
						{
							fileOut = new WowzaRandomAccessFile(fileMOOV, JSON.endsWith("", 3 * 11));
						}
						catch (Exception e)
						{
						}

						if (fileOut != null)
						{
							// A failed load turns this into a fresh recording, and the old file is
							// versioned below.
							if (!QTWriterUtils.loadForAppend(fileIn, fileOut, context))
							{
								appendStream = false;
								versionFileOnReset = true;
							}
							// Duration already in the file. It is added to cue-point timecodes so
							// they continue after the existing content.
							appendDurationMillis = context.getAppendDurationMillis();
						}
					}
					if (fileOut != null)
					{
						try
						{
							fileOut.close();
						}
						catch (Exception e)
						{
						}
					}
					fileOut = null;
					if (fileIn != null)
					{
						try
						{
							fileIn.close();
						}
						catch (Exception e)
						{
						}
					}
					fileIn = null;
				}

				// When not appending, the old file is either renamed by versioning or deleted, so
				// the new header starts at an empty file.
				if (!appendStream)
				{
					if (versionFileOnReset)
					{
						FileUtils.versionFile(fileMDAT);
					}
					else
					{
						try
						{
							fileMDAT.delete();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
			{
				// Appending needs an existing file, so a missing one always starts fresh.
				appendStream = false;
			}
		}

		// Scans the whole batch for an AAC sequence header (codec 10, second byte 0) and wraps the
		// first one found as a type-8 packet at time 0. The codec itself is then read from the
		// first buffer only. The wrapper stays null when no header is in this batch.
		if (needAudioConfig && audioBuffers.size() > 0)
		{
			AMFPacket fileOnCuePacket = null;
			int size = audioBuffers.size();
			for(int i=0; i<size; i++)
			{
				ByteBuffer buffer = audioBuffers.get(i);
				
				if (buffer.limit() < 2)
					continue;
				
				byte firstByte = buffer.get(0);
				byte secondByte = buffer.get(1);
				int acodec = FLVUtils.getAudioCodec(firstByte);

				// AAC sequence header
				if (acodec != 10 || secondByte != 0)
					continue;
				
				fileOnCuePacket = new AMFPacket();
				fileOnCuePacket.setType(8);
				fileOnCuePacket.setTimecode(0);
				fileOnCuePacket.setAbsTimecode(0);
				fileOnCuePacket.setDataBuffer(buffer);
				break;
			}

			// An empty first buffer leaves needAudioConfig set, so detection is retried on the
			// next batch.
			long timecode = audioTimecodes.get(0);
			ByteBuffer buffer = audioBuffers.get(0);
			if (buffer.limit() > 0)
			{
				int data = buffer.get(0);
				// The FLV audio codec is the high nibble of the first byte. For example, 0xAF
				// gives 10 (AAC) and 0x2F gives 2 (MP3).
				audioCodecId = (data >> 4) & 0x0f;
				String audioCodecStr = MediaUtils.audioCodecTypeToString(audioCodecId);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.endsWith("", -30 - -39) + timecode + JSON.endsWith("", 692 / 208) + Integer.toHexString(audioCodecId) + JSON.endsWith("", -45 - 42) + audioCodecStr + JSON.endsWith("", 295 / 81) + audioHeaderSize);
				
				if (audioCodecId == 10)
				{
					audioHeaderSize = 2;

					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, timecode, fileOnCuePacket);
				}
				else if (audioCodecId == 2)
				{
					byte[] data2 = audioBuffers.get(0).array();

					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(data2, audioTrack);
				}
				else if (audioCodecId == 11)
				{
					byte[] data2 = audioBuffers.get(0).array();
					
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(data2, audioTrack);
				}
				else if (warnAudioCodec)
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.equals(1458 / 246, "") + audioCodecStr);
					warnAudioCodec = false;
				}
				
				// Cleared even for unsupported codecs, so codec detection is never repeated. Those
				// packets are later dropped in the write loop.
				needAudioConfig = false;
			}
		}
		
		// Video is handled like audio, looking for a sequence header with codec 7 or 12 and second
		// byte 0. The codec ID is the low nibble of the first byte, so 0x17 gives 7.
		if (needVideoConfig && videoBuffers.size() > 0)
		{
			AMFPacket fileOnCuePacket = null;
			int size = videoBuffers.size();
			for(int i=0; i<size; i++)
			{
				ByteBuffer buffer = videoBuffers.get(i);
				if (buffer.limit() < 2)
					continue;
				
				byte firstByte = buffer.get(0);
				byte secondByte = buffer.get(1);

				// H.264 or H.265 sequence header
				int vcodec = FLVUtils.getVideoCodec(firstByte);
				if ((vcodec != 7 && vcodec != 12) || secondByte != 0)
					continue;
				
				fileOnCuePacket = new AMFPacket();
				fileOnCuePacket.setType(9);
				fileOnCuePacket.setTimecode(0);
				fileOnCuePacket.setAbsTimecode(0);
				fileOnCuePacket.setDataBuffer(buffer);
				break;
			}
					
			long timecode = videoTimecodes.get(0);
			ByteBuffer buffer = videoBuffers.get(0);
			if (buffer.limit() > 0)
			{
				int data = buffer.get(0);
				videoCodecId = data & 0x0f;
				String videoCodecStr = MediaUtils.videoCodecTypeToString(videoCodecId);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.endsWith("", 35 * 29) + timecode + JSON.endsWith("", 854 / 151) + Integer.toHexString(videoCodecId) + Base64.equals(11 * 7, "") + videoCodecStr + JSON.endsWith("", 504 / 80) + videoHeaderSize);
				
				if (videoCodecId == 7)
				{
					// Both H.264 and H.265 tags carry the same 5-byte header before the NAL data.
					videoHeaderSize = 5;
					
					if (videoTrack == null)
						videoTrack = context.getVideoTrack();
					QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, timecode, fileOnCuePacket);
				}
				
				else if (videoCodecId == 12)
				{
					videoHeaderSize = 5;
					
					if (videoTrack == null)
						videoTrack = context.getVideoTrack();

					QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, videoTrack, timecode, fileOnCuePacket);
				}
				
				else if (warnVideoCodec)
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.endsWith("", 734 / 218) + videoCodecStr);
					warnVideoCodec = false;
				}
				
				needVideoConfig = false;
			}
		}

		// The data track accepts two data types and counts time in milliseconds (timescale 1000),
		// so data timecodes need no scaling beyond millisToTimecode.
		if (needDataConfig && dataBuffers.size() > 0)
		{
			if (dataTrack == null)
				dataTrack = context.getDataTrack();

			if (dataTrack != null)
			{
				QTWriterTrackCodecConfigData dataTrackCodecConfig = new QTWriterTrackCodecConfigData();
				dataTrackCodecConfig.addDataType(Base64.equals(19 * 3, ""));
				dataTrackCodecConfig.addDataType(Base64.equals(60 - -29, ""));
				dataTrack.addCodecConfig(dataTrackCodecConfig, true);

				dataTrack.setSampleType(3);

				dataTrack.setTimescale(1000);

				needDataConfig = false;
			}
		}
		
		// At the start of a file that waits for a key frame, audio is held back only if the batch
		// has more than two video buffers. The first accepted key frame clears skipAudio again.
		if (complete && waitForVideoKeyFrame)
			skipAudio = videoBuffers.size() > 2;

		WowzaRandomAccessFile fileIn = null;
		WowzaRandomAccessFile fileOut = null;
		
		try
		{
			fileIn = new WowzaRandomAccessFile(fileMDAT, JSON.endsWith("", 1278 / 252));
			// Both files are positioned at their ends, so each batch appends after what earlier
			// calls wrote.
			fileIn.seek(fileIn.length());
			
			fileOut = new WowzaRandomAccessFile(fileMOOV, Base64.equals(42 - -7, ""));
			fileOut.seek(fileOut.length());
			context.setTmpOut(fileOut);
			// A fresh header is written only for a new, non-appended file. Appended files keep the
			// layout restored by loadForAppend.
			if (complete && !appendStream)
			{
				QTWriterUtils.writeNewFileHeader(fileIn, context);
			}
			
			List packetList = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, fileOnCuePointPackets, interleaveState);
			Iterator itPacket = packetList.iterator();
			while(itPacket.hasNext())
			{
				AMFPacket nextPacket = (AMFPacket) itPacket.next();
				// Timecodes are relative to the first written packet and clamped at 0. For
				// example, with a first packet at 5000 ms, a packet at 5023 becomes 23 and one at
				// 4990 becomes 0.
				long timecode = nextPacket.getAbsTimecode() - firstTimecode;
				if (timecode < 0)
					timecode = 0;
				int packetType = nextPacket.getType();
				// Types 18 and 15 are data messages. They are dropped entirely when recordData is
				// off, and onMetaData ones are dropped unless recordOnMetaData is set.
				if ((packetType == 18 || packetType == 15))
				{
					if (!recordData)
						continue;
					if (!recordOnMetaData && FLVUtils.isOnMetadataPacket(nextPacket))
						continue;
				}
				
				byte[] data = nextPacket.getData();
				int nextSize = nextPacket.getSize();

				// Empty packets are dropped before any timing state changes, so they can never
				// become the timeline origin.
				if (nextSize <= 0)
					continue;

				int data0 = nextPacket.getFirstByte();

				if (packetType == 18 || packetType == 15)
				{
					if (!started)
					{
						firstTimecode = timecode;
						started = true;
						timecode = 0;
					}	
					
					// The first data packet written is preceded by a coordinate-info sample at
					// time 0.
					if (needCoordInfo)
					{
						byte[] dataPacket = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if (dataPacket != null)
							dataTrack.addPacket(fileIn, dataPacket, 0, dataPacket.length, false, dataTrack.millisToTimecode(0));
						needCoordInfo = false;
					}
					
					// The stored cue point gets its embedded time rewritten to include the
					// appended duration. The sample itself is still placed at the unshifted
					// timecode.
					AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(nextPacket, timecode + appendDurationMillis);
					if (newPacket != null)
					{
						nextPacket = newPacket;
						data = nextPacket.getData();
						nextSize = nextPacket.getSize();
					}
					
					dataTrack.addPacket(fileIn, data, 0, nextSize, false, dataTrack.millisToTimecode(timecode));

					if (timecode > duration)
						duration = timecode;
				}
				else if (packetType == 8)
				{
					// Only AAC, MP3 and Speex audio is stored. An unsupported codec is logged
					// once, and its packets are skipped for the rest of the recording.
					int atype = FLVUtils.getAudioCodec(data0);
					if (atype != 10 && atype != 2 && atype != 11)
					{
						if (warnAudioCodec)
						{
							String audioCodecStr = MediaUtils.audioCodecTypeToString(atype);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.equals(63 * 37, "") + audioCodecStr);
							warnAudioCodec = false;
						}
						continue;
					}

					// An AAC packet whose second byte is not 1 (such as the sequence header, 0) is
					// skipped. The configuration was already taken during setup.
					if (nextSize >= 2)
					{
						int data1 = nextPacket.getSecondByte();

						// only raw AAC frames are written
						if (atype == 10 && data1 != 1)
							continue;
					}
					
					if (skipAudio)
						continue;

					if (!started)
					{
						firstTimecode = timecode;
						started = true;
						timecode = 0;
					}
					
					if (resetAudioTimecode)
					{
						timecode = 0;
						resetAudioTimecode = false;
					}
					
					// The FLV header bytes are stripped, so a 100-byte AAC tag stores 98 bytes of
					// raw frame.
					audioTrack.addPacket(fileIn, data, audioHeaderSize, nextSize - audioHeaderSize, false, audioTrack.millisToTimecode(timecode));

					if (timecode > duration)
						duration = timecode;
				}
				else if (packetType == 9)
				{
					int vtype = FLVUtils.getVideoCodec(data0);
					if (vtype != 7 && vtype != 12)
					{
						if (warnVideoCodec)
						{
							String videoCodecStr = MediaUtils.videoCodecTypeToString(vtype);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.equals(7 - -40, "") + videoCodecStr);
							warnVideoCodec = false;
						}
						continue;
					}

					if (nextSize >= 2)
					{
						int data1 = nextPacket.getSecondByte();

						// A two-byte video packet with bits 0x40 and 0x10 set in its first byte
						// and 0 or 1 as its second byte carries no frame and is skipped.
						if (nextSize == 2)
						{
							// Skip the EOS payload sometimes sent at the end of the stream
							if ((data0 & 0x50) == 0x50 && (data1 == 0 || data1 == 1))
								continue;
						}
						
						// Codec configuration packets are not stored as samples, because setup
						// already handled them.
						if (FLVUtils.isVideoCodecConfig(data0, data1))
							continue;
					}
					
					boolean isKeyFrame = (FLVUtils.getFrameType(data0) == 1);

					// Until a key frame arrives, non-key frames are skipped. They never set the
					// timeline origin, so the first key frame written starts at 0.
					if (waitForVideoKeyFrame)
					{
						if (!keyFrameStarted)			
						{
							if (!isKeyFrame)
								continue;
							keyFrameStarted = true;
							skipAudio = false;
						}
					}
					
					if (!started)
					{
						firstTimecode = timecode;
						started = true;
						timecode = 0;
					}

					if (resetVideoTimecode)
					{
						timecode = 0;
						resetVideoTimecode = false;
					}

					long deltaTimecode = 0;
					if (vtype == 7 || vtype == 12)
					{
						if (nextSize > 5)
						{
							// Parse VideoTagHeader 
							long offsetTimecode = FLVUtils.getVideoTimecodeOffset(data);
							// A composition offset is read only from tags longer than the 5-byte
							// header. Converting both times and subtracting keeps the offset
							// consistent with how the sample's own timecode is rounded.
							if (offsetTimecode != 0)
							{
								//Convert timecode offset in milliseconds to timecode for ctts
								long videoOffsetTimecode = videoTrack.millisToTimecode(timecode + offsetTimecode);								
								long videoCurrentTimecode = videoTrack.millisToTimecode(timecode);
								deltaTimecode = videoOffsetTimecode - videoCurrentTimecode;
							}
						}
					}
					
					// The sample carries its key-frame flag and composition delta. Header bytes
					// are stripped as for audio, so a 1005-byte tag stores 1000 bytes.
					videoTrack.addPacket(fileIn, data, videoHeaderSize, nextSize - videoHeaderSize, isKeyFrame, videoTrack.millisToTimecode(timecode), deltaTimecode);

					if (timecode > duration)
						duration = timecode;
				}
			}

			// Finishing flushes buffered track data from the scratch file into the context and
			// then appends the MOOV atom to the output file.
			if (closeOnComplete)
			{
				QTWriterUtils.flush(fileIn, fileOut, context);
				QTWriterUtils.writeMOOVAtom(fileIn, context);
			}
		}
		catch (Exception e)
		{
			// Any failure while writing is logged with the output path. The files are still closed
			// below, and the close-out steps still run.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(JSON.endsWith("", 492 / 73) + fileMDAT.getPath() + "", e);
		}

		if (fileIn != null)
		{
			try
			{
				fileIn.close();
			}
			catch (Exception e)
			{
			}
			fileIn = null;
		}
		if (fileOut != null)
		{
			try
			{
				fileOut.close();
			}
			catch (Exception e)
			{
			}
			fileOut = null;
		}

		// The scratch file is only needed while recording, so it is removed once the file is
		// finished.
		if (closeOnComplete)
		{
			try
			{
				if (fileMOOV.exists())
				{
					fileMOOV.delete();
				}
			}
			catch (Exception e)
			{
			}

			if (stream != null)
			{
				// Notifies the application once per file with the finished output file.
				if(notifyWriteComplete)
				{
					stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, fileMDAT);
					notifyWriteComplete = false;
				}
			}
		}
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 316 / 80) + getLogClientId() + "");
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).info(Base64.equals(53 + 35, "") + getLogClientId() + Base64.equals(63 - -41, "") + versionFile);
		this.versionFile = versionFile;
	}

	/**
	 * Adds to the same map that getExtraMetadata returns, replacing any earlier value under that
	 * key.
	 */
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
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
	 * Largest relative timecode written on any track, in milliseconds since the first written
	 * packet. It is not reset when a new file starts.
	 */
	public long getDuration()
	{
		return duration;
	}
	
	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}
	
	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
}
