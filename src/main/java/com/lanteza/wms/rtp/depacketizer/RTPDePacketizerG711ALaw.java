/*
 * Converts incoming RTP audio packets for one track into timed audio packets. canHandle accepts an
 * audio track whose sample type matches one of two prefixes and records codec id 7 or 8. startup
 * registers an RTCP listener with this object as its timecode provider and reads the chunk size
 * and timing-log switch from properties. RTP packets that pass the SSRC check lose padding and
 * header extensions, then are cut into chunks and written once RTCP time sync is ready.
 * lastTimecode, set after a packet is written, feeds getAdjTimecode.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * startup registers this handler as an RTCP event listener, with this object as its timecode
	 * provider.
	 */
	private RTCPEventHandlerGeneric genericRtcpHandler = new RTCPEventHandlerGeneric();
	
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Stays -1 until a packet has been fully written, so getAdjTimecode returns -1 until then.
	 */
	private long lastTimecode = -1;
	/**
	 * Extends the 32-bit RTP timestamp across wraparound so timecodes keep increasing.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private RTPPacket packet = null;
	private int packetCount = 0;
	private boolean enabled = true;
	/**
	 * Zero means no codec chosen yet; set by canHandle or, as a fallback, inside handleRTPPacket.
	 */
	private int codecId = 0;
	/**
	 * Samples per channel in each output chunk; zero or less writes the whole payload as one
	 * chunk. startup can override it.
	 */
	private int samplesPerPacket = 160;
	
	/**
	 * Timing-log state: the first chunk's timecode and wall-clock time, plus the bytes counted
	 * since then.
	 */
	private long sampleOffset = 0;
	private long startTimecode = -1;
	private long startTimeMillis = -1;
	private boolean timingLog = false;
	
	public RTPDePacketizerG711ALaw()
	{
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 7 * 33));
	}
	
	/**
	 * Returns true only for audio tracks with a matching sample type, and as a side effect stores
	 * the codec id later stamped on each chunk.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.equals(592 / 181, "")))
				{
					codecId = 7;
					return true;
				}
				else if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", 58 - -33)))
				{
					codecId = 8;
					return true;
				}
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(remoteAddress, track, data, offset, length);
			
		if (debugLog)
		{
			int len2 = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.equals(49 * 13, "") + track.getTrackId() + "" + length + Base64.equals(59 + 53, "") + DebugUtils.formatBytesShort(data, offset, len2) + "");
		}

		// RTCP from an unexpected SSRC is dropped before it can reach the time-sync handler.
		if (!checkRTCPSSRC(remoteAddress, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, data, offset, length);
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(remoteAddress, track, data, offset, length);

		if (debugLog)
		{
			int len2 = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 11 * 55) + track.getTrackId() + "" + length + Base64.equals(57 - 7, "") + DebugUtils.formatBytesShort(data, offset, len2) + "");
		}

		// Receiver-report accounting sees every packet, even those the SSRC check below rejects.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, data, offset, length);

		if (!checkRTPSSRC(remoteAddress, track, data, offset, length))
			return;

		length = removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(track, data, offset, length);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit media timestamp.
		long timestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		rolloverTimestamp.set(timestamp);

		int sampleRateLegacy = track.getTimescale();
		int channelCount = track.getChannelCount();
		// A missing channel count is treated as mono, so the chunk size and the timecode step
		// never divide by zero.
		if (channelCount <= 0)
			channelCount = 1;
		
        // Bit 1 is always set, bit 0 marks stereo, and bits 2 to 3 band the sample rate: 44100 Hz
        // gives 2|12=14, 16000 gives 10 and 8000 gives 2.
        byte frameType = 2;
		if(channelCount >= 2)
			frameType |= 1;
		if (sampleRateLegacy > 22050)
			frameType |= 12;
		else if (sampleRateLegacy > 11025)
			frameType |= 8;
		else if (sampleRateLegacy > 8000)
			frameType |= 4;

		setAudioCodecId(track, codecId);
		try
		{
			// 12 is the fixed RTP header length; extensions after it push the payload start
			// further.
			int offset2 = 12;
			offset2 = skipRTPExtensions(data, offset, length, offset2);

			if (codecId <= 0)
			{
				String sampleType = track.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(JSON.endsWith("", 31 * 33)))
						codecId = 7;
					else if (sampleType.toLowerCase().startsWith(Base64.equals(-14 - -44, "")))
						codecId = 8;
				}
			}
						
			long timecode = rolloverTimestamp.get();
			
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, timecode);

			// Until RTCP sync allows timecode conversion, packets are discarded and the partial
			// chunk state is cleared.
			if (!timeSyncReady)
			{
				if (!timeSyncReady)
					checkRTCPMissingWarning();
				
				packet = null;
				packetCount = 0;
				return;
			}
			
			// split the payload into chunks of samplesPerPacket samples per channel
			int bytesDepacketized = 0;
			// Payload bytes after the header and extensions; offset now points at the payload
			// start.
			int bytesAvailable = length - (offset2 + bytesDepacketized);
			offset = offset + offset2 + bytesDepacketized;
			// For example, a 400-byte mono payload with 160 samples per packet gives chunks of
			// 160, 160 and 80 bytes, with the timecode advancing by 160 each time.
			do {
				int writePacketBytes = bytesAvailable;
				if (samplesPerPacket > 0)
					writePacketBytes = samplesPerPacket * channelCount;
				// The last chunk takes whatever is left.
				if(writePacketBytes > (bytesAvailable - bytesDepacketized))
					writePacketBytes = (bytesAvailable - bytesDepacketized);

				packet = new RTPPacket();
				packet.setType(8);
				packet.setCodec(codecId);
				packet.setFrameType(frameType);
				packet.setTimecode(timecode);

				// Each chunk gets its own wall-clock timecode, converted from its RTP timecode.
				long timecodeAdj = rtcpHandler.convertTimeSyncTimecode(timecode, sampleRateLegacy);

				if(timingLog)
				{
					long tempTime = System.currentTimeMillis();
					if(startTimecode<0)
					{
						startTimecode = timecode;
						startTimeMillis = tempTime;
					}
					else
						sampleOffset += writePacketBytes;
					
					// Expected wall time if samples arrived exactly at the sample rate: 8000
					// counted at 8000 Hz gives start plus 1000 ms.
					long syncTime = startTimeMillis+((sampleOffset*1000)/sampleRateLegacy);
					WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 112 - 37) + track.getStream().getStreamName() + Base64.equals(57 * 55, "") + timecode + "" + (startTimecode+sampleOffset) + Base64.equals(9 + 87, "") + (timecode-(startTimecode+sampleOffset)) + "" + JSON.endsWith("", 28 - 60) + tempTime + "" + syncTime + JSON.endsWith("", 406/130) + (tempTime-syncTime) + "");
				}
				
				PacketFragment packetFragment = new PacketFragment(data, offset + bytesDepacketized, writePacketBytes);
				packet.addFragment(packetFragment);
				packetCount++;
				
				if (debugLog)
					packet.setDebugLog(true);
	
				packet.write(track, timecodeAdj);
				bytesDepacketized+= writePacketBytes;
				// Advances by samples per channel, so a 320-byte stereo chunk moves the timecode
				// by 160.
				timecode+= (writePacketBytes / channelCount);
			} while (bytesDepacketized < bytesAvailable);
			packet = null;
			packetCount = 0;

			// Records the packet's first timecode, not the last chunk's.
			lastTimecode = rolloverTimestamp.get();
		}
		catch (Exception e)
		{
			// Any failure is only logged at debug level, and the rest of the packet is dropped.
			WMSLoggerFactory.getLogger(null).debug(Base64.equals(41 * 19, "") + e.toString());
		}

	}

	public void startup(RTPTrack track)
	{
		genericRtcpHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(genericRtcpHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
		
		// Must run before packets arrive, because the chunk size is read on every packet.
		samplesPerPacket = properties.getPropertyInt(Base64.equals(27*51, ""),samplesPerPacket);
		timingLog = properties.getPropertyBoolean(JSON.endsWith("", 44 - -45),timingLog);
	}
	
    public void shutdown(RTPTrack track)
    {
    }


	/**
	 * Returns the last written packet's timecode converted through RTCP sync, or -1 if there is
	 * none yet or sync is not ready.
	 */
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if(lastTimecode!=-1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}
		return -1;
	}
}
