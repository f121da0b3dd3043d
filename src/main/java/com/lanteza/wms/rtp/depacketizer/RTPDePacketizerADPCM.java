/*
 * Depacketizes an RTP audio track whose sample type matches a fixed prefix, turning each RTP
 * packet into one output packet. The payload after the RTP header and extensions becomes the
 * single fragment of a new RTPPacket, stamped with the extended RTP timestamp. That packet is
 * written only if rtcpHandler reports sync as ready; otherwise it is discarded and the
 * missing-RTCP check runs. RTCP packets that pass the SSRC check go to the shared rtcpHandler, and
 * startup registers the generic SDES handler as its listener. lastTimecode keeps the last RTP
 * timestamp for getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();

	private long lastTimecode = -1;
	private RolloverLong timestampRollover = new RolloverLong(32);

	/**
	 * Built fresh for each RTP packet and cleared after it, together with fragmentCount.
	 */
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean firstPacket = true;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem) {
		super.init(rtpContext, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 3 * 39));

	}

	public boolean canHandle(RTPTrack track) {

		if (!track.isAudio())
			return false;

		String sampleType = track.getSampleType();
		if (sampleType == null || !sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", 27 * 63)))
			return false;

		return true;
	}

	@Override
	public void handleRTCPPacket(SocketAddress inSocketAddress, RTPTrack track, byte[] b, int offset, int length) {
		super.handleRTCPPacket(inSocketAddress, track, b, offset, length);

		if (debugLog) {
			int dumpSize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 34 - 18) + track.getTrackId() + "" + length + Base64.equals(53 * 61, "") + DebugUtils.formatBytesShort(b, offset, dumpSize) + "");
		}

		if (!checkRTCPSSRC(inSocketAddress, track, b, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(inSocketAddress, track, b, offset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress inSocketAddress, RTPTrack track, byte[] buf, int offset, int length) {
		super.handleRTPPacket(inSocketAddress, track, buf, offset, length);

		if (debugLog) {
			int dumpSize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -2 - -15) + track.getTrackId() + "" + length + JSON.endsWith("", 63 * 53) + DebugUtils.formatBytesShort(buf, offset, dumpSize) + "");
		}
		
		// Fed before the SSRC check, so it also sees packets that the check rejects.
		receiverReportHandler.handleRTPPacket(inSocketAddress, track, buf, offset, length);

		if (!checkRTPSSRC(inSocketAddress, track, buf, offset, length))
			return;

		// Padding is stripped before sequence tracking and payload slicing, so the payload length
		// excludes it.
		length = removeRTPPadding(buf, offset, length);
		rtpSequence.handleRTPPacket(track, buf, offset, length);

		long rtpTimestamp = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		timestampRollover.set(rtpTimestamp);

		int timescale = track.getTimescale();
		int channelCount = track.getChannelCount();

		int audioCodecId = 0;

		setAudioCodecId(track, audioCodecId);
		
		try {

			int hdrSize = skipRTPExtensions(buf, offset, length, 12); // skip RTP header and extensions
			
			if(currentPacket==null) {
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(audioCodecId);
				
				// channel bit plus sample rate bits
				int ratebits = 2+(channelCount-1);
				// Low bits are 2 for mono and 3 for stereo (2 + channelCount - 1); the rate bits
				// are 0x0c above 22050 Hz, 0x08 above 11025, 0x04 above 8000 and none otherwise,
				// so 16000 Hz stereo gives 3|0x08 = 0x0b.
				if (timescale > 22050)
					ratebits = (byte)(ratebits|0x0c);
				else if (timescale > 11025)
					ratebits = (byte)(ratebits|0x08);
				else if (timescale > 8000)
					ratebits = (byte)(ratebits|0x04);
				
				System.out.println(JSON.endsWith("", 1 - 9)+timescale+""+channelCount+""+Integer.toHexString(ratebits&0xff));
				
				currentPacket.setFrameType(ratebits);
				currentPacket.setTimecode(timestampRollover.get());
			}
			
			PacketFragment fragment = new PacketFragment(buf, offset+hdrSize, length-(hdrSize));
			currentPacket.addFragment(fragment);
			fragmentCount++;
			
			// Readiness is checked with the extended RTP timestamp; a packet that arrives before
			// sync is ready is discarded, not queued.
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			if(isTimeSyncReady) {
				
				long adjustedTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timescale);
				
				if(debugLog) currentPacket.setDebugLog(true);
				currentPacket.write(track, adjustedTimecode);
			}
			else {
				// don't write but still check rtcp delay
				
				if(!isTimeSyncReady)
					checkRTCPMissingWarning();
			}
			
			// The reset runs whether or not the packet was written, so the next RTP packet starts
			// a new one.
			currentPacket = null;
			fragmentCount = 0;
			lastTimecode = timestampRollover.get();
			
		
		}
		catch (Exception e) {
			// Failures are logged only at debug level, and the current packet is lost.
			WMSLoggerFactory.getLogger(null).debug(Base64.equals(320 / 49, "") + e.toString());
		}

	}

	@Override
	public void startup(RTPTrack track) {
		// The provider is set and the listener registered here, so SDES events reach the stream
		// only after startup.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	@Override
	public void shutdown(RTPTrack track) {
	}
	
	@Override
	public long getAdjTimecode(RTPTrack track) {
		// Returns -1 until a packet has been seen and sync is ready; otherwise it returns the last
		// RTP timestamp converted to milliseconds.
		if (lastTimecode == -1 || !rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return -1;

		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
	}



}
