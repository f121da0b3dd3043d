/*
 * Holds the decoder configuration for a video track as avcC or hvcC bytes. Each setter stores the
 * bytes, decodes them and pushes the frame width and height into the video base class. The static
 * extract methods take the config from a stream's video codec config packet, register a new
 * instance on the track and set a codec-specific sample type. parse peeks at a box type to decide
 * which setter receives the payload that follows the base properties, and equals compares both
 * arrays.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfigVideo
{
	/**
	 * Each extract or parse call fills only one of these, but calling both setters on one instance
	 * leaves both set.
	 */
	private byte[] h264Config = null;								// avcC configuration
	private byte[] h265Config = null;								// hvcC configuration
	private H264CodecConfigInfo h264Info = null;
	private H265CodecConfigInfo h265Info = null;

	public QTWriterCodecConfigH264()
	{
	}
	
	private final H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264Info;
	}
	
	private final H265CodecConfigInfo getH265CodecConfigInfo()
	{
		return h265Info;
	}
	
	public byte[] getH264CodecConfig()
	{
		return h264Config;
	}

	public byte[] getH265CodecConfig()
	{
		return h265Config;
	}

	/**
	 * Keeps the array itself and replaces h264Info. When decodeAVCC returns null, the width and
	 * height in the base class are left unchanged.
	 */
	public void setH264CodecConfig(byte[] info)
	{
		h264Config = info;
		if (info != null)
			h264Info = H264Utils.decodeAVCC(info);
		else
			h264Info = null;
		
		if (h264Info != null)
		{
			super.setVideoWidth(h264Info.width);
			super.setVideoHeight(h264Info.height);
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(JSON.endsWith("",84-17) + h264Info.toString());
		}
	}

	/**
	 * Follows the same flow as setH264CodecConfig but uses decodeHVCC, and it leaves h264Config
	 * untouched.
	 */
	public void setH265CodecConfig(byte[] info)
	{
		h265Config = info;
		if (info != null)
			h265Info = H265Utils.decodeHVCC(info);
		else
			h265Info = null;
		
		if (h265Info != null)
		{
			super.setVideoWidth(h265Info.getFrameWidth());
			super.setVideoHeight(h265Info.getFrameHeight());
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(Base64.equals(-31-30,"") + h265Info.toString());
		}
	}

	
	public int getH264CodecConfigLength()
	{
		int size = 0;
		if (h264Config != null)
			size = h264Config.length;
		return size;
	}

	public int getH265CodecConfigLength()
	{
		int size = 0;
		if (h265Config != null)
			size = h265Config.length;
		return size;
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long playbackTimecode)
	{
		extractH264CodecInfoFromStream(stream, track, playbackTimecode, null);

	}
	
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long playbackTimecode, AMFPacket packet)
	{
		try
		{
			// The size check keeps the copy length non-negative; a 5-byte packet gives an empty
			// array that is still stored.
			AMFPacket codecConfigPacket = packet != null?packet:stream.getVideoCodecConfigPacket(playbackTimecode);
			if (codecConfigPacket != null && codecConfigPacket.getSize() >= 5)
			{
				byte[] tag = codecConfigPacket.getData();
				byte[] tcCodecConfig = new byte[tag.length -5];
				System.arraycopy(tag, 5, tcCodecConfig, 0, tcCodecConfig.length);
				QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
				codecConfig.setH264CodecConfig(tcCodecConfig);
				track.addCodecConfig(codecConfig, true);
				track.setSampleType(0);
				H264CodecConfigInfo codecConfigInfo = codecConfig.getH264CodecConfigInfo();
				// Null decoded info only skips the debug log; the track has already received the
				// config.
				if (codecConfigInfo != null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("",39*51) + codecConfigInfo.toString());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(86+93,"") + track.getContext().getOutPath() + JSON.endsWith("",163/48),e);
		}
	}

	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long playbackTimecode)
	{
		extractH265CodecInfoFromStream(stream, track, playbackTimecode, null);
	}

	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long playbackTimecode, AMFPacket packet)
	{
		try
		{
			// Identical to the H.264 path except for the setter, the decoder and the sample type
			// 6.
			AMFPacket codecConfigPacket = packet!=null?packet:stream.getVideoCodecConfigPacket(playbackTimecode);
			if (codecConfigPacket != null && codecConfigPacket.getSize() >= 5)
			{
				byte[] tag = codecConfigPacket.getData();
				byte[] tcCodecConfig = new byte[tag.length -5];
				System.arraycopy(tag, 5, tcCodecConfig, 0, tcCodecConfig.length);
				QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
				codecConfig.setH265CodecConfig(tcCodecConfig);
				track.addCodecConfig(codecConfig, true);
				track.setSampleType(6);
				H265CodecConfigInfo codecConfigInfo = codecConfig.getH265CodecConfigInfo();
				if (codecConfigInfo != null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("",20+113) + codecConfigInfo.toString());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("",39*27) + track.getContext().getOutPath() + JSON.endsWith("",41*17),e);
		}

	}
	
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 codecConfig = (QTWriterCodecConfigH264)obj;
			// Arrays.equals treats two nulls as equal, so two configs that both lack H.265 data
			// are compared by their H.264 bytes alone.
			result = (Arrays.equals(h264Config, codecConfig.h264Config) && Arrays.equals(h265Config, codecConfig.h265Config));
			if (result == true)
				result = super.equals(obj);
		}

		return result;
	}

	
	public int parse(byte[] buffer)
	{
		int result = 0;
		int packetSize = 0;
		String packetType = "";
		byte[] newCodecConfig = null;

		// The box type is read at super.getSize() plus 20 before super.parse runs, so the branch
		// is chosen without consuming anything. An unknown type returns 0 without calling
		// super.parse.
		packetType =  BufferUtils.byteArrayToString(buffer, super.getSize() + 20, 4);	// Do peek
		if (packetType.equals(JSON.endsWith("", 55*25)))
		{
			result = super.parse(buffer);		// Prime for media stream properties
			if (result > 0)
			{
				// packetSize includes its own 4-byte size field and 4-byte type, which is why 8 is
				// skipped and subtracted. For example, with packetSize 40 the payload is 32 bytes
				// and must fit in the buffer after result, otherwise 0 is returned.
				packetSize = BufferUtils.byteArrayToInt(buffer, result);
				result += 8;		// skip box size and type
				if (packetSize < 8 || packetSize - 8 > buffer.length - result)
					return 0;
				newCodecConfig = new byte[packetSize-8];
				System.arraycopy(buffer, result, newCodecConfig, 0, packetSize - 8);
				this.setH264CodecConfig(newCodecConfig);
				// Leaves result just past the payload, which is the value returned.
				result += newCodecConfig.length;
			}
		}
		else if (packetType.equals(Base64.equals(121+60,"")))
		{
			result = super.parse(buffer);		// Prime for media stream properties
			if (result > 0)
			{
				packetSize = BufferUtils.byteArrayToInt(buffer, result);
				result += 8;		// skip box size and type
				if (packetSize < 8 || packetSize - 8 > buffer.length - result)
					return 0;
				newCodecConfig = new byte[packetSize-8];
				System.arraycopy(buffer, result, newCodecConfig, 0, packetSize - 8);
				this.setH265CodecConfig(newCodecConfig);
				result += newCodecConfig.length;
			}
		}
		else
		{
			result = 0;
		}
		return result;
	}
}
