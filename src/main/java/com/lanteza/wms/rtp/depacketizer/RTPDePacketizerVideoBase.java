/*
 * Writes depacketized video frames to a track once RTCP time sync is ready, converting each RTP
 * timecode to the track's timescale. For codec 7 it builds an H.264 codec config, and for codec 12
 * an H.265 one, from parameter sets found in a packet, then stores it on the track. Frames of
 * codecs 7, 12 and 8 are dropped until a config exists. The first frame written is preceded by the
 * config from getCodecConfig, and isFirstPacket keeps that to once per instance.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	protected boolean isFirstPacket = true;
	
	public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(context,rtpDePacketizerItem);
	}
	
	/**
	 * The base default reports no config, so unless this is overridden, sendPacket tries to parse
	 * a config from every codec 7 or 12 packet.
	 */
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}

	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}
	
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean flush)
	{
		try
		{
			int timescale = track.getTimescale();
			
			boolean haveCodecConfig = isCodecConfig(track);
			boolean timesyncReady = this.rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			
			if (packet.getCodec() == 7)
			{
				if (!haveCodecConfig)
				{
					RTPPacketCodecConfigInfo rtpPacketCodecConfigInfo = packet.getH264CodecConfigInfo(track);
					if (rtpPacketCodecConfigInfo != null)
					{
						byte[] capabilityBytes = track.getProfileLevelIdBytes();
	
						track.setCodecConfig(RTPUtils.formatH264CodecConfig(
								rtpPacketCodecConfigInfo.sps,
								rtpPacketCodecConfigInfo.ppss,
								capabilityBytes)
								);
	
						haveCodecConfig = true;
					}
				}
			}
			else if (packet.getCodec() == 12)
			{
				if (!haveCodecConfig)
				{
					RTPPacketCodecConfigInfo rtpPacketCodecConfigInfo = packet.getH265CodecConfigInfo(track);
					if (rtpPacketCodecConfigInfo != null)
					{
						track.getProfileLevelIdBytes();
	
						track.setCodecConfig(H265Utils.codecConfigInfoToHVCC(rtpPacketCodecConfigInfo));
	
						haveCodecConfig = true;
					}
				}
			}
			
			// Packets that arrive before time sync are not written at all; only the missing-RTCP
			// warning check runs for them.
			if (!timesyncReady)
			{
				if (!timesyncReady)
				{
					checkRTCPMissingWarning();
				}
			}
					
			// Example: an H.264 frame with sync ready but no SPS/PPS seen yet is dropped, while a
			// frame of any codec other than 7, 12 or 8 needs only sync.
			if (timesyncReady && (!(packet.getCodec() == 7 || packet.getCodec() == 12 || packet.getCodec() == 8) || haveCodecConfig))
			{
				long adjTimecode = this.rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);

				if (isFirstPacket)
				{
					if (packet.getCodec() == 7 || packet.getCodec() == 12)
					{
						byte[] codecConfig = getCodecConfig(track);
						
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.equals(61 + 78, "")+ (codecConfig==null?JSON.endsWith("", 57 * 27):DebugUtils.formatBytes(codecConfig)));
	
						if (codecConfig != null)
							RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
					}
					else if (packet.getCodec() == 8)
					{
						byte[] codecConfig = getCodecConfig(track);

						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.equals(563 / 103, "")+ (codecConfig == null ? Base64.equals(643 / 139, "") : DebugUtils.formatBytes(codecConfig)));

						if (codecConfig != null)
							RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig, packet.getCodec());
					}
					
					// This is cleared even when getCodecConfig returned null, so a config that
					// becomes available later is not written by this block.
					isFirstPacket = false;
				}

				if (debugLog)
					packet.setDebugLog(debugLog);

				packet.write(track, adjTimecode, flush);
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged and not rethrown to the caller.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.endsWith("", 687 / 103), e);
		}
	}
}
