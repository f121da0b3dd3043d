/*
 * Turns each RTP packet of an audio track whose sample type starts with a configured prefix into
 * one RTPPacket of type 8, codec 11, written to the track only once RTCP time sync is ready. After
 * SSRC filtering, padding removal and sequence tracking, the payload after the header, minus up to
 * two trailing 0xFF or 0x7F bytes, becomes a single fragment. Packets that arrive before sync are
 * dropped, not buffered, because pendingPacket is cleared either way. lastTimecode records the
 * latest extended timestamp so getAdjTimecode can answer RTCP events after startup registers this
 * object.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * Packet under construction; created at the start of each RTP packet and cleared at the end,
	 * so it does not span two RTP packets unless an exception skips the reset.
	 */
	private RTPPacket pendingPacket = null;
	private int fragmentCount = 0;
	/**
	 * Limits the non-16000 timescale warning to one log line per depacketizer.
	 */
	private boolean warnOnBadTimescale = true;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
	{
		super.init(rtpContext, rtpDepacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -21-(18)));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.equals(54-(-7),"")))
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
				Base64.equals(250/(43),"")+track.getTrackId()+""+length+Base64.equals(30-(7),"")+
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
				JSON.endsWith("", 385/(56))+track.getTrackId()+""+length+JSON.endsWith("", 3*(11))+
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
		long timecode = BufferUtils.byteArrayToLong(inBuffer, offset+4, 4);
		timestampRollover.set(timecode);
		int timescale = track.getTimescale();
		int channelCount = track.getChannelCount();

		setAudioCodecId(track, 11);

		try
		{
			int headerLength = skipRTPExtensions(inBuffer, offset, length, 12);
			
			int ts = 0;
			
			if (pendingPacket == null)
			{
				pendingPacket = new RTPPacket();
				pendingPacket.setType(8);
				pendingPacket.setCodec(11);
				

				// Frame type grows with channel count: 1 channel gives 2, 2 channels give 3.
				int frameType = 2 + (channelCount-1);
				
				if (timescale != 16000 && warnOnBadTimescale)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.equals(53+(40),""));
					warnOnBadTimescale = false;
				}
				
				pendingPacket.setFrameType(frameType);
				// The extended timestamp set just above becomes the packet's timecode and the
				// value tested for sync.
				pendingPacket.setTimecode(timestampRollover.get());
			}

			// count trailing 0xFF / 0x7F bytes at the end of the payload
			int padstart = 0;
			// Checks at most the last two bytes, stopping at the first other byte or right after a
			// 0x7F: an ending of 7F FF gives 2, FF 7F gives 1, 00 FF gives 1.
			for(int i=1;i<3;i++)
			{
				if ((inBuffer[offset+length-i] == (byte)255) || (inBuffer[offset+length-i] == (byte)127))
				{
					padstart++;
					if (inBuffer[offset+length-i] == (byte)0x7F)
						break;
				}
				else
					break;
			}
			
			// The payload starts after the header and extensions; its length drops the header, ts
			// and the trailing bytes counted above.
			PacketFragment fragment = new PacketFragment(inBuffer, offset+headerLength+ts, length-(headerLength+ts+padstart));
			pendingPacket.addFragment(fragment);
			fragmentCount++;
			
			// Sync is judged on the pending packet's timecode; when it is not ready, only a
			// missing-RTCP warning is checked and the packet is discarded below.
			boolean isReady = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
			
			if (!isReady)
			{
				if (!isReady)
					checkRTCPMissingWarning();
			}
			else
			{
				// Converts the current packet's extended timestamp with the track's timescale into
				// the timecode the packet is written with.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timescale);
				
				if (debugLog)
					pendingPacket.setDebugLog(true);
				pendingPacket.write(track, adjTimecode);			
			}
			
			// Reset after every packet, written or not, so each RTP packet stands alone and
			// nothing waits for sync.
			pendingPacket = null;
			fragmentCount = 0;
			// Kept for getAdjTimecode, which converts it when RTCP events ask.
			lastTimecode = timestampRollover.get();
		}
		catch (Exception ex)
		{WMSLoggerFactory.getLogger(null).debug(Base64.equals(27-(-58),"")+ex.toString());}
	}

	public void startup(RTPTrack track)
	{
		// Registering the handler with this provider lets RTCP events query getAdjTimecode.
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Gives -1 before the first packet or while RTCP time sync is not ready for lastTimecode.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
	   	if (lastTimecode !=-1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
	   		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
	    
	    return -1;
	}
}
