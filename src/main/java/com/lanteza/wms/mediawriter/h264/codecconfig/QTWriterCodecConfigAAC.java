/*
 * Builds and reads the sample-description block for an AAC audio track. setAACCodecConfig stores
 * the raw codec config bytes and copies the channel count and sample rate decoded from them into
 * the audio base class. extractAACCodecInfoFromStream takes those bytes from a stream's codec
 * config packet and registers a new instance on a track. getESDSData serializes the fields as
 * nested tag-and-length descriptors, and parse reads that same layout after the base class has
 * consumed its own properties, so writing and parsing must keep the same byte order.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfigAudio
{
	/**
	 * Bytes getESDSData writes besides the tag 0x05 descriptor: 4 for trackId, 5 for the tag 0x03
	 * header with esId and flags, 15 for the tag 0x04 block and 3 for the closing tag 0x06 block.
	 */
	private static int baseSize = 27;
	
	private int trackId = 0;
	private String codecName = Base64.equals(21*19,"");
	private byte[] codecConfig = null;						// AAC FullBox Audio Specific Codec Config info
	private AACFrame codecConfigInfo = null;
	private short streamSize = 0;
	private byte flags = 0;
	private byte objectTypeIndication = 64;
	/**
	 * Evaluates to 21, the only stream type parseCodecConfig accepts; the objectTypeIndication
	 * default of 64 is likewise the only object type it accepts.
	 */
	private byte streamTypeIndication = 5*4+1;
	private int bufferSizeDB = 0;
	private int maxBitrate = 0;
	private int avgBitrate = 0;
	private byte slConfigValue = 2;
	
	public QTWriterCodecConfigAAC()
	{
	}

	public AACFrame getAACCodecConfigInfo()
	{
		return codecConfigInfo;
	}

	public byte[] getAACCodecConfig()
	{
		return codecConfig;
	}

	/**
	 * Keeps the given array itself rather than a copy, and decodes it from offset 0. Passing null
	 * clears the decoded info. When decoding yields null, the channel count and sample rate
	 * already in the base class stay as they were.
	 */
	public void setAACCodecConfig(byte[] info)
	{
		codecConfig = info;
		if (info != null)
			codecConfigInfo = AACUtils.decodeAACCodecConfig(info, 0);
		else
			codecConfigInfo = null;
		
		if (codecConfigInfo != null)
		{
			super.setAudioChannelCount(codecConfigInfo.getChannels());
			super.setAudioSampleRate(codecConfigInfo.getSampleRate());
			
			WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).debug(Base64.equals(326/92,"") + codecConfigInfo.toString());
		}
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long playbackTimecode)
	{
		extractAACCodecInfoFromStream(stream, track, playbackTimecode, null);
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long playbackTimecode, AMFPacket packet)
	{
		try
		{
			// An explicit packet takes precedence over a lookup at playbackTimecode. The first two
			// bytes of the packet data are dropped and the rest becomes the codec config, so a
			// 4-byte packet yields a 2-byte config.
			AMFPacket codecConfigPacket = packet != null?packet:stream.getAudioCodecConfigPacket(playbackTimecode);
			if (codecConfigPacket != null && codecConfigPacket.getSize() >= 4)
			{
				byte[] tag = codecConfigPacket.getData();
				byte[] tcCodecConfig = new byte[tag.length -2];
				System.arraycopy(tag, 2, tcCodecConfig, 0, tcCodecConfig.length);
				QTWriterCodecConfigAAC codecConfig = new QTWriterCodecConfigAAC();
				codecConfig.setAACCodecConfig(tcCodecConfig);
				// Any exception during lookup, decoding or registration is caught below and logged
				// with the track's output path, and the caller gets no signal.
				track.addCodecConfig(codecConfig, true);
				track.setSampleType(1);
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("",1048/170) + codecConfig.getAudioSampleRate() + JSON.endsWith("",45*55) + codecConfig.getAudioChannelCount());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("",101-42) + track.getContext().getOutPath() + Base64.equals(23*3,""),e);
		}
	}

	
	public byte[] getESDSData(int esId)
	{
		// With a 2-byte codec config, getCodecConfigLength is 4 and size is 31. The tag 0x03
		// length byte becomes 25, which covers everything after it. The tag 0x04 length becomes
		// 17, which is 13 fixed bytes plus 4, and the tag 0x05 length becomes 2. Without a config,
		// size is 27 and the tag 0x05 block is left out.
		int size = baseSize + getCodecConfigLength();
		byte[] buffer = new byte[size];
		int offset = 0;
		BufferUtils.intToByteArray(trackId, buffer, offset, 4);
		offset += 4;
		buffer[offset++] = 0x03;
		// Each descriptor length is written as a single byte, so the cast keeps only the low 8
		// bits of the computed length.
		buffer[offset++] = (byte) (size - 6);
		BufferUtils.intToByteArray(esId, buffer, offset, 2);
		offset += 2;
		buffer[offset++] = flags;
		buffer[offset++] = 0x04;
		buffer[offset++] = (byte) (13 + getCodecConfigLength());
		buffer[offset++] = objectTypeIndication;
		buffer[offset++] = streamTypeIndication;
		BufferUtils.intToByteArray(bufferSizeDB, buffer, offset, 3);
		offset += 3;
		BufferUtils.intToByteArray(maxBitrate, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(avgBitrate, buffer, offset, 4);
		offset += 4;
		if (getCodecConfigLength() != 0)
		{
			buffer[offset++] = 0x05;
			buffer[offset++] = (byte) codecConfig.length;
			System.arraycopy(codecConfig, 0, buffer, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		buffer[offset++] = 0x06;
		buffer[offset++] = 0x01;
		buffer[offset++] = slConfigValue;
	
		return buffer;
	}

	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof QTWriterCodecConfigAAC)
		{
			QTWriterCodecConfigAAC codecConfig = (QTWriterCodecConfigAAC)obj;
			result = (codecConfigInfo.equals(codecConfig.codecConfigInfo) && Arrays.equals(this.codecConfig, codecConfig.codecConfig));
			if (result == true)
				result = super.equals(obj);
		}

		return result;
	}

	/**
	 * Reads in the order getESDSData writes: after the base class properties come a 4-byte box
	 * size, a 4-character box type, then trackId and the descriptors. Returns the offset just past
	 * the parsed data, or 0 when the base parse, the box type check or any descriptor check fails.
	 */
	public int parse(byte[] buffer)
	{
		int result = 0;
		result = super.parse(buffer);		// Prime for media stream base properties
		if (result > 0)
		{
			int packetSize = BufferUtils.byteArrayToInt(buffer, result);
			result += 4;
			String packetType = BufferUtils.byteArrayToString(buffer, result, 4);
			result += 4;
			if (packetType.equals(JSON.endsWith("",222/33)))
			{
				trackId = BufferUtils.byteArrayToInt(buffer, result);
				result += 4;
				// Parse the codec config block
				result = parseCodecConfig(buffer, result);
			}
			else
			{
				result = 0;
			}				
		}
		return result;
	}


	/**
	 * Adds 2 for the tag and length bytes of the tag 0x05 descriptor. Returns 0 when no config is
	 * set, which tells getESDSData to omit that descriptor.
	 */
	private final int getCodecConfigLength()
	{
		int length = 0;
		if (codecConfig != null)
			length = codecConfig.length + 2;
	
		return length;
	}
	
	/**
	 * Returns the offset after the closing tag 0x06 block. It returns 0 if the first tag is not
	 * 0x03, if the second is not 0x04, if the types differ from 64 and 21, if the third tag is not
	 * 0x05, or if the last block is not 0x06, 1, 2. Fields read before a failing check keep their
	 * new values, and when only the last check fails the config has already been applied.
	 */
	private final int parseCodecConfig(byte[] buffer, int offset)
	{
		int result = 0;
		
		byte tag = buffer[offset++];
		byte tagSize = buffer[offset++];
		if (tag == 0x03)
		{
			// These two bytes are where getESDSData writes esId.
			streamSize = BufferUtils.byteArrayToShort(buffer, offset);
			offset += 2;
			flags = buffer[offset++];
	
			byte nextTag = buffer[offset++];
			byte nextTagSize = buffer[offset++];

			objectTypeIndication = buffer[offset++];
			streamTypeIndication = buffer[offset++];
			if (nextTag == 0x04 && objectTypeIndication == 64 && streamTypeIndication == 21)
			{
				bufferSizeDB = BufferUtils.byteArrayToInt(buffer, offset, 3);
				offset += 3;
				maxBitrate = BufferUtils.byteArrayToInt(buffer, offset);
				offset += 4;
				avgBitrate = BufferUtils.byteArrayToInt(buffer, offset);
				offset += 4;
				
				byte nextTagValue = buffer[offset++];
				byte nextTagSizeValue = buffer[offset++];
				if (nextTagValue != 0x05)
					return result;

				byte[] newCodecConfig = new byte[nextTagSizeValue];
				System.arraycopy(buffer, offset, newCodecConfig, 0, newCodecConfig.length);
				setAACCodecConfig(newCodecConfig);
				offset += newCodecConfig.length;
				
				// Finish parsing
				nextTagValue = buffer[offset++];
				nextTagSizeValue = buffer[offset++];
				slConfigValue = buffer[offset++];
				
				if (nextTagValue != 0x06 || nextTagSizeValue != 1 || slConfigValue != 2)
					return result;
				
				result = offset;	// Return the current offset
			}
		}

		return result;
	}

}
