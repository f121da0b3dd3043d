/*
 * Reassembles VP8 video from RTP: packets sharing one RTP timestamp are collected as fragments
 * into a single RTPPacket of type 9, codec 8, which is sent when the marker bit arrives or when a
 * later packet brings a new timestamp. A sequence gap, or more than 30 losses, switches into
 * waitForStart, where packets are discarded until one with the marker bit ends the damaged frame.
 * Each accepted packet's payload descriptor is parsed to find where the payload starts, and on the
 * first key frame start with enough bytes the picture size becomes a WebM codec config on the
 * track. frameStartTimestamp feeds getAdjTimecode for RTCP events once startup registers this
 * object.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled; null between frames and created by ensurePendingPacket when the first
	 * payload of a timestamp arrives.
	 */
	private RTPPacket currentPacket = null;
	private byte[] configBuffer = null;
	private byte[] configBackup = null;
	private Object lock = new Object();

	/**
	 * Extended timestamp of the last accepted packet or wait-ending marker packet; while it is -1,
	 * getAdjTimecode gives -1.
	 */
	private long frameStartTimestamp = -1;
	/**
	 * Sequence of the last accepted packet, -1 before the first; any packet other than
	 * lastSequence+1 counts as a gap.
	 */
	private long lastSequence = -1;
	private boolean waitForStart = false;
	/**
	 * Packets seen while waiting for a frame end, used only for debug logging; zeroed on entering
	 * the wait.
	 */
	private int frameCount = 0;
	private boolean resyncFlag = false;
	private int unusedCount = 0;
	private byte[] unusedBuffer = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
	private boolean codecConfigSeen = false;
	private long unusedTimecode = -1;
	private long lastTimestamp = -1;
	private RTPPacket unusedPacket = null;
	/**
	 * Gaps seen since the last in-order packet; above 30, even late or duplicate packets force a
	 * resync.
	 */
	private int lossCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	/**
	 * Cleared once the codec config is built, so later key frames never update the track's picture
	 * size.
	 */
	private boolean needCodecConfig = true;

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
	{
		super.init(rtpContext, rtpDepacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 5*(19)));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", -42-(-19))))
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
				JSON.endsWith("", 1059/(191))+track.getTrackId()+""+length+Base64.equals(-53-(56),"")+
				DebugUtils.formatBytesShort(inBuffer, offset, len)+""
			);
		}

		track.getRTCPPort();

		if (!checkRTCPSSRC(inetSocketAddress, track, inBuffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(inetSocketAddress, track, inBuffer, offset, length);
	}

	private final void ensurePendingPacket(long timecode)
	{
		// Creates a packet only when none is pending, so fragments with the same timestamp keep
		// joining one packet; frame type 2 stays unless a key frame start sets 1.
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(8);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
	}
	
	public static String logTimeContext(RTPTrack track)
	{
		// Builds a debug prefix from the stream name, or a fixed text when track is null, and the
		// current time in the default time zone and locale.
		String result = "";
		Date date = new Date();
		FastDateFormat formatter = FastDateFormat.getInstance(JSON.endsWith("", 214/(41)), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		result += ((track == null) ? Base64.equals(-49-(57),"") : track.getStream().getStreamName())+JSON.endsWith("", 123-(17))+formatter.format(date)+JSON.endsWith("", 116+(71));
		return result;
	}

	protected boolean isCodecConfig(RTPTrack track)
	{
		// Latches: once the track reports a codec config, this returns true for the rest of this
		// object's life.
		if (!codecConfigSeen)
			codecConfigSeen = track.isCodecConfig();
		return codecConfigSeen;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	public void handleRTPPacket(SocketAddress inetSocketAddress, RTPTrack track, byte[] inBuffer, int offset, int length)
	{
		super.handleRTPPacket(inetSocketAddress, track, inBuffer, offset, length);
		if (debugLog)
		{
			int len = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(
				Base64.equals(10-(36),"")+track.getTrackId()+""+length+Base64.equals(7*(27),"")+
				DebugUtils.formatBytesShort(inBuffer, offset, len)+""
			);
		}

		track.getRTPPort();

		receiverReportHandler.handleRTPPacket(inetSocketAddress, track, inBuffer, offset, length);

		if (!checkRTPSSRC(inetSocketAddress, track, inBuffer, offset, length))
			return;

		length = removeRTPPadding(inBuffer, offset, length);

		sequence.handleRTPPacket(track, inBuffer, offset, length);
		long timecode = BufferUtils.byteArrayToLong(inBuffer, offset+4, 4);
		timestampRollover.set(timecode);

		setVideoCodecId(track, 8);

		try
		{
			int headerLength = skipRTPExtensions(inBuffer, offset, length, 12);
	        
	        boolean markerBit = (((inBuffer[1+offset] >> 7) & 0x1) == 1); // marker bit
	        
	        // A new timestamp flushes the unfinished frame without its marker, so a lost last
	        // packet never merges two frames; lastTimestamp then follows the new value.
	        if (timestampRollover.get() != lastTimestamp)
	        {
	        	if (currentPacket != null)
	        		sendPacket(track, currentPacket, false);

        		currentPacket = null;
	        	lastTimestamp = timestampRollover.get();
	        }
	        
	        // While waiting, every packet is dropped. A marker packet ends the damaged frame and
	        // its sequence becomes lastSequence, so the next packet passes the gap check: a marker
	        // at 500 lets 501 through.
	        if (waitForStart)
	        {
	        	if (markerBit)
	        	{
					frameStartTimestamp = timestampRollover.get();
					lastSequence = sequence.longValue();
					waitForStart = false;
	        	}
	        			        	
            	frameCount++;
            	
				currentPacket = null;
				
		        if (debugLog)
		        	WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+JSON.endsWith("", 21*(53))+frameCount);
            	return;
	        }
	        
			long nextSequence = sequence.longValue();
	        // With lastSequence 100, a next value of 102, or of 100 again, counts as a gap.
	        if ((lastSequence != -1L) && (lastSequence+1L != nextSequence))
	        {
		        lossCount++;
	        	
	        	// Beyond 30 gaps since the last in-order packet, resync whatever the direction of
	        	// the jump.
	        	if (lossCount > 30)
	        	{
	        		waitForStart = true;
		        	frameCount = 0;
		        	
		        	if (debugLog)
		        		WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+JSON.endsWith("", 225/(66))+nextSequence+Base64.equals(174/(33),"")+lastSequence+Base64.equals(5*(39),"")+lossCount);
	        	}
	        	else
	        	{
		        	// late or duplicate packet: drop it without resyncing
		        	if (nextSequence <= lastSequence)
		        	{
			        	// Leaves lastSequence and waitForStart as they were, but lossCount has
			        	// already grown, so repeated duplicates can push it past 30.
			        	if (debugLog)
			        		WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.equals(49*(43),"")+nextSequence+JSON.endsWith("", -43-(52))+lastSequence+Base64.equals(-9-(-46),"")+lossCount);
			        	return;
		        	}
		        	
	        		// A forward jump, such as 100 then 105, means data was lost, so wait for the
	        		// next frame end.
	        		waitForStart = true;
		        	frameCount = 0;
		        	
		        	if (debugLog)
		        		WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.equals(61*(7),"")+nextSequence+JSON.endsWith("", -38-(20))+lastSequence+JSON.endsWith("", 345/(54))+lossCount);
	        	}
	        		
	        	if (waitForStart)
	        	{
					// The packet that revealed the gap is discarded along with any partly built
					// frame.
					currentPacket = null;
					lastSequence = sequence.longValue();
				    return;
	        	}
	        }
	        
	        // An in-order packet becomes the reference for gap checks and for getAdjTimecode, and
	        // ends the run of losses.
	        frameStartTimestamp = timestampRollover.get();
	        lastSequence = sequence.longValue();
	        
	        lossCount = 0;
			
			int pos = offset+headerLength;
			// Each read below is checked against offset+length and returns early, leaving any
			// pending frame as it is, when the payload is cut short.
			if (pos >= offset+length)
				return;
			
            // VP8 payload descriptor
            int sd = inBuffer[pos++] & 0xFF;

            // First descriptor byte: bit 7 says an extension byte follows, bit 4 marks the start
            // of a partition, and the low 3 bits give the partition index.
            boolean extension = (((sd >> 7) & 0x1) == 1);
            boolean nonReferenceFrame = (((sd >> 5) & 0x1) == 1);
            boolean fragmentStart = (((sd >> 4) & 0x1) == 1);
            
            int partitionIndex = (sd & 0x7);

            int pictureID = 0;
        	int temporalLayerIndex = 0;
        	int keyIndex = 0;
        	
        	boolean pictureIDPresent = false;
        	boolean tl0PicIdxPresent = false;
        	boolean temporalLayerPresent = false;
        	boolean keyIndexPresent = false;

            // Extension byte flags, from bit 7 down: picture ID, TL0PICIDX, temporal layer and key
            // index present.
            if (extension)
            {
            	if (pos >= offset+length)
            		return;
            	int x = inBuffer[pos++] & 0xFF;

            	pictureIDPresent = (((x >> 7) & 0x1) == 1);
            	tl0PicIdxPresent = (((x >> 6) & 0x1) == 1);
            	temporalLayerPresent = (((x >> 5) & 0x1) == 1);
            	keyIndexPresent = (((x >> 4) & 0x1) == 1);
            }
            	
        	if (pictureIDPresent)
        	{
        		if (pos >= offset+length)
        			return;
        		pictureID = inBuffer[pos++] & 0xFF;
        		// A set top bit means a 15-bit ID over two bytes: 0x81 0x23 gives (0x01 << 8) +
        		// 0x23 = 291.
        		if (((pictureID >> 7) & 0x1) == 1)
        		{
        			if (pos >= offset+length)
        				return;
        			pictureID = (pictureID & 0x7F);
        			pictureID = (pictureID << 8)+(inBuffer[pos++] & 0xFF);
        		}
        	}
        	
        	if (tl0PicIdxPresent)
        	{
        		if (pos >= offset+length)
        			return;
        		// The TL0PICIDX byte is skipped.
        		pos++;
        	}
        	
        	if (temporalLayerPresent || keyIndexPresent)
        	{
        		if (pos >= offset+length)
        			return;
        		int z = inBuffer[pos];
        		// Temporal layer and key index share one byte; the temporal layer index is its top
        		// two bits.
        		if (temporalLayerPresent)
        			temporalLayerIndex = (z >> 6) & 0x3;
        		if (keyIndexPresent)
        			keyIndex = (z >> 8) & 0x7;
        		pos++;
        	}
            
	        if (pos >= offset+length)
	        	return;

            // Created only now, so packets with no payload after the descriptor never open a
            // frame.
            ensurePendingPacket(timestampRollover.get());
            
	    	if (fragmentStart && (partitionIndex == 0))
	    	{
	    		// Only the first packet of partition 0 holds the frame header; a clear low bit in
	    		// its first byte marks a key frame, which sets frame type 1.
	    		if ((inBuffer[pos] & 0x01) == 0)
	    		{
	    	        currentPacket.setFrameType(1);
	    	        
		    		// Needs 11 bytes from pos. Width and height are 14-bit little-endian values at
		    		// pos+6 and pos+8: bytes 0x80 0x02 give 640, and 0x68 0x01 give 360.
		    		if (needCodecConfig && (pos+10 < offset+length))
		    		{
		    			int width = (inBuffer[pos+6+1] & 0x3F) << 8 | (inBuffer[pos+6] & 0xFF);
		    			int height = (inBuffer[pos+8+1] & 0x3F) << 8 | (inBuffer[pos+8] & 0xFF);
		    			
	    				MediaCodecInfoVideo mediaInfoVideo = new MediaCodecInfoVideo();
	    				mediaInfoVideo.setCodecId(8);
	    				mediaInfoVideo.setVideoWidth(width);
	    				mediaInfoVideo.setVideoHeight(height);
	    				mediaInfoVideo.setDisplayWidth(width);
	    				mediaInfoVideo.setDisplayHeight(height);
	    				track.setCodecConfig(WebMUtils.videoCodecConfigToWebMTrack(mediaInfoVideo,0,0));
	    				
	    				needCodecConfig = false;
		    		}
	    		}
	    	}
	    		    	
	    	// The fragment runs from the payload start to the end of the padding-trimmed packet.
	    	PacketFragment fragment = new PacketFragment(inBuffer, pos, offset+length-pos);
	    	currentPacket.addFragment(fragment);
	    	
	    	// The marker ends the frame: send it and clear it so the next packet opens a new one.
	    	if (markerBit)
 	        {
 	    		if (currentPacket != null)
 	    			sendPacket(track, currentPacket, false);
	    		currentPacket = null;
 	        }
	    }
		catch(Exception ex)
		{WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.equals(25-(55),""), ex);}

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

	public long getAdjTimecode(RTPTrack track)
	{
	   	// Uses the last accepted packet's timestamp; gives -1 until one is accepted and RTCP time
	   	// sync is ready for it.
	   	if (frameStartTimestamp !=-1 && rtcpHandler.isTimeSyncReady(track, frameStartTimestamp))
	   		return rtcpHandler.convertTimeSyncTimecode(frameStartTimestamp, track.getTimescale());

	    return -1;
	}
}
