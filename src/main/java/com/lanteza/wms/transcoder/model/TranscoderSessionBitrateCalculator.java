/*
 * Estimates the incoming audio and video bitrates of a stream during a short wall-clock window.
 * handlePacket routes audio (type 8) and video (type 9) packets to a separate CalculatorValues
 * accumulator each, skipping codec config packets, and sends metadata (type 18) to
 * inspectOnMetaData. Calculation ends once metadata has supplied both rates or the configured
 * duration has elapsed. The getters prefer metadata rates over measured ones. init loads the
 * tuning properties and labels before packets arrive.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Calculate the bitrate of the incoming stream
 */
public class TranscoderSessionBitrateCalculator 
{
	class CalculatorValues
	{
		long firstTimecode = -1;	
		long lastTimecode = -1;		
		int lastSize = -1;			
		long totalBytes = -1;		
		long totalDuration = -1;
		int defaultDuration = 30;
		int maxDuration = 1000;
		String label = "";

		/**
		 * Each packet's size is counted against the gap until the next packet, so the newest
		 * packet's bytes are not counted yet. Gaps are clamped: with default 30 and max 1000, a
		 * gap of -20 or 1500 is counted as 30.
		 */
		public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
			long ts = packet.getAbsTimecode();
			int size = packet.getSize();
			if (firstTimecode < 0)
			{
				firstTimecode = ts;
			}
			else
			{
				long dur = ts - lastTimecode;
				if (dur < 0) // use default for negative durations
				{
					dur = defaultDuration;
				}
				else if (dur > maxDuration) // use default when greater than max expected frame duration
				{
					dur = defaultDuration;
				}
				
				totalDuration += dur;
				totalBytes += lastSize;
			}
			lastTimecode = ts;
			lastSize = size;
		}
		
		/**
		 * Converts bytes per millisecond to bits per second, e.g. 3750 bytes over 1000 ms gives
		 * 3750*8*1000/1000 = 30000. Returns 0 until some duration has accumulated.
		 */
		public long getBitrate()
		{
			if (totalDuration > 0)
			{
				return (totalBytes * 8L * 1000L) / totalDuration;
			}
			return 0;
		}
	}
	
	protected boolean calculating = true;
	/**
	 * Wall-clock milliseconds of the first handled packet, not a stream timecode.
	 */
	protected long startTimecode = -1;
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;
	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();

	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;
	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;

	/**
	 * Each of the five properties falls back to the current field value when absent. Both
	 * accumulators share a label built from the context and stream name, each with its own suffix.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream ts)
	{
		WMSProperties props = liveStreamTranscoder.getProperties();
		bitrateCalculatorDuration = props.getPropertyInt(Base64.equals(1437 / 249, ""), bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(JSON.endsWith("", -3 - 4), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(Base64.equals(-28 - 42, ""), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = props.getPropertyInt(JSON.endsWith("", 15 - 51), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = props.getPropertyInt(JSON.endsWith("", 690 / 194), bitrateCalculatorMaxVideoDuration);
		String label = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.label = label+JSON.endsWith("", 91 - 30);
		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.label = label+JSON.endsWith("", 43 * 21);
	}
	
	/**
	 * Metadata rates are scaled by 1024 and truncated to int, e.g. 128 becomes 131072. Only
	 * positive values are taken, so a zero or missing rate leaves measurement in charge.
	 */
	public void inspectOnMetaData(IMediaStream stream, AMFPacket packet)
	{
		OnMetadataBasic basic = FLVUtils.getOnMetadataData(packet);
		if (basic != null)
		{
			if (basic.audiodatarate > 0)
			{
				haveAudioDataRate = true;
				audioDataRate = (int)(basic.audiodatarate * 1024);
			}
			if (basic.videodatarate > 0)
			{
				haveVideoDataRate = true;
				videoDataRate = (int)(basic.videodatarate * 1024);
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		long now = System.currentTimeMillis();
		if (startTimecode < 0)
			startTimecode = now;

		switch(packet.getType())
		{
		case 8:
			if (!FLVUtils.isAudioCodecConfig(packet))
			{
				audioValues.handlePacket(stream, packet);
			}
			break;
		case 9:
			if (!FLVUtils.isVideoCodecConfig(packet))
			{
				videoValues.handlePacket(stream, packet);
			}
			break;
		case 18:
			inspectOnMetaData(stream, packet);
			break;
		}
		
		// Stops immediately when metadata gave both rates. Otherwise it stops once more than the
		// configured duration has passed, e.g. a packet 3001 ms after the first with the 3000
		// default. The time test only runs when a packet arrives.
		if ((haveAudioDataRate && haveVideoDataRate) || 
			(now - startTimecode) > bitrateCalculatorDuration)
		{
			calculating = false;
		}
	}

	public boolean isCalculating()
	{
		return calculating;
	}
	
	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}
	
	/**
	 * Uses a metadata rate whenever one was seen, even while measurement is still running.
	 */
	public long getVideoBitrate()
	{
		if (haveVideoDataRate)
			return videoDataRate;
		else
			return videoValues.getBitrate();
	}

	public long getAudioBitrate()
	{
		if (haveAudioDataRate)
			return audioDataRate;
		else
			return audioValues.getBitrate();
	}
	
}
