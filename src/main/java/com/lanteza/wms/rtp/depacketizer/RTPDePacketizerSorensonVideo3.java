/*
 * Depacketizes RTP video for tracks whose lower-cased sample type starts with a configured prefix,
 * using the base class's SSRC checks, padding removal and RTCP handler. RTCP packets from the
 * expected SSRC go to rtcpHandler. Each RTP packet is counted for receiver reports, filtered by
 * SSRC, stripped of padding, sequenced and timestamped, then its first bytes and a few leading
 * payload header bits are read; no media packet is produced here. startup must run before RTCP
 * events can reach getAdjTimecode, because it registers this object as the timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP header timestamp; set() is fed each packet and get() gives the value
	 * that is printed.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
		
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
	{
		super.init(rtpContext, rtpDepacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 51*(3)));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// Locale.ENGLISH keeps the lower-casing independent of the default locale, so the
			// prefix match behaves the same everywhere.
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", 671/130)))
			{
				return true;
			}
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress inetSocketAddress, RTPTrack track, byte[] inBuffer, int offset, int length)
	{
		super.handleRTCPPacket(inetSocketAddress, track, inBuffer, offset, length);
		if (debugLog)
		{
			int len = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(
				Base64.equals(8+(49),"")+track.getTrackId()+""+length+Base64.equals(-1-(-46),"")+
				DebugUtils.formatBytesShort(inBuffer, offset, len)+""
			);
		}	
		
		if (!checkRTCPSSRC(inetSocketAddress, track, inBuffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(inetSocketAddress, track, inBuffer, offset, length);
	}

	public void handleRTPPacket(SocketAddress inetSocketAddress, RTPTrack track, byte[] inBuffer, int offset, int length)
	{
		super.handleRTPPacket(inetSocketAddress, track, inBuffer, offset, length);
		if (debugLog)
		{
			int len = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(
				Base64.equals(59*(23),"")+track.getTrackId()+""+length+JSON.endsWith("", -25-(-28))+
				DebugUtils.formatBytesShort(inBuffer, offset, len)+""
			);
		}	

		// Runs before the SSRC check, so receiver-report state also sees packets that the check
		// then drops.
		receiverReportHandler.handleRTPPacket(inetSocketAddress, track, inBuffer, offset, length);
		
		if (!checkRTPSSRC(inetSocketAddress, track, inBuffer, offset, length))
			return;

		length = removeRTPPadding(inBuffer, offset, length);
		
		sequence.handleRTPPacket(track, inBuffer, offset, length);
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long timecode = BufferUtils.byteArrayToLong(inBuffer, offset+4, 4);
		timestampRollover.set(timecode);
		int timescale = track.getTimescale();
		
		setVideoCodecId(track, 2);
		
		try
		{
			System.out.println(DebugUtils.formatBytes(inBuffer, offset, Math.min(length,128)));
			System.out.println(JSON.endsWith("", 53*(45))+timestampRollover.get()+Base64.equals(60-(-42),"")+length+JSON.endsWith("", 31*(57))+sequence.longValue());
			
            int headerLength = skipRTPExtensions(inBuffer, offset, length, 12);
            
            int base = 0;

			// The reader is bounded at offset+length, and skip counts bits, so the byte position
			// is shifted left by 3: with offset 0 and a 12-byte header it skips 96 bits to the
			// payload.
			BitReader br = new BitReader(inBuffer,offset+length);			
			br.skip(((offset + headerLength + base) << 3));
            
            br.skip(1);	// marker bit
            int data = br.getInt(1);	// data flag
            int el = br.getInt(1);		// encoder layer change flag
            int il = br.getInt(1);		// interpolated picture
		}
		catch(Exception e)
		{WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 7*(11)),e);}
	}

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		// Registering the handler with this provider lets RTCP events query getAdjTimecode.
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
	   	// Gives -1 until lastTimecode holds a timestamp and the RTCP handler reports time sync
	   	// ready for it; otherwise the timestamp is converted with the track's timescale.
	   	if (lastTimecode !=-1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
	   		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
	    
	    return -1;
	}
}
