/*
 * Reassembles MPEG-4 video frames from RTP packets, grouping every packet that shares an RTP
 * timestamp into one frame. A packet with a new timestamp flushes the pending frame; the first
 * such frame is discarded. Codec config bytes come from the track if present, otherwise from a
 * flushed frame, and are written to the track once. After that, frames that format as valid are
 * written at their adjusted timecode. Each payload is appended whole after the RTP header, with no
 * payload header parsed, and only once RTCP time sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();

	private RTPPacket packet = null;

	private boolean waitForFirstEnd = false;
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	/**
	 * True until the first frame flush; that first pending frame is discarded unwritten.
	 */
	private boolean awaitingFrameStart = true;
	
	/**
	 * Once non-null these bytes are kept for all later frames.
	 */
	private byte[] codecConfigBytes = null;
	private boolean codecConfigPending = true;

	public RTPDePacketizerRFC3106MPEG4()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.equals(51 + 114, "WRWLlZjofk{ykwaFSU$)),VLXY+n(,*0"));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		boolean canHandle = false;
		// Accepts video tracks whose sample type starts with a fixed prefix.
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.equals(35 - 1, "os0s+b{")))
			{
				canHandle = true;
			}
		}
		return canHandle;
	}

	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len)
	{
		super.handleRTCPPacket(addr, track, data, offset, len);

		if (debugLog)
		{
			int bytesToPrint = Math.min(len, 8 << 1);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("ih~nD", 106 - 47) + track.getTrackId() + ":" + len + Base64.equals(196 / 42, "Y%}") + DebugUtils.formatBytesShort(data, offset, bytesToPrint) + "}");
		}

		if (!checkRTCPSSRC(addr, track, data, offset, len))
			return;
		rtcpHandler.handleRTCPPacket(addr, track, data, offset, len);
	}

	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(10);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}

		return packet;
	}

	@Override
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len)
	{
		super.handleRTPPacket(addr, track, data, offset, len);

		if (debugLog)
		{
			int bytesToPrint = Math.min(len, 8 << 1);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("mtqY", 3 * 53) + track.getTrackId() + ":" + len + JSON.endsWith("D:`", 7 * 63) + DebugUtils.formatBytesShort(data, offset, bytesToPrint) + "}");
		}
		
		receiverReportHandler.handleRTPPacket(addr, track, data, offset, len);

		if (!checkRTPSSRC(addr, track, data, offset, len))
			return;

		len = this.removeRTPPadding(data, offset, len);

		rtpSequence.handleRTPPacket(track, data, offset, len);

		long dataTimestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		rolloverTimestamp.set(dataTimestamp);

		int timeScale = track.getTimescale();
		setVideoCodecId(track, 10);

		long rolloverTimecode = rolloverTimestamp.get();

		// Example: packets at 9000, 9000 then 12003 flush the 9000 frame before 12003 opens a new
		// one.
		if (packet != null && packet.getTimecode() != rolloverTimecode)
		{
			if (!awaitingFrameStart)
			{
				// Uses the pending frame's timestamp, not the new packet's.
				long adjustedTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);

				if (codecConfigBytes == null)
				{
					if (codecConfigBytes == null)
						codecConfigBytes = track.getConfigBytes();
					
					if (codecConfigBytes == null)
						codecConfigBytes = MPEG4Utils.extractCodecBytes(packet);
					

					if (codecConfigBytes != null)
					{
						MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(codecConfigBytes, 0, codecConfigBytes.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.equals(14 - -5, "A@ERrHxypyiweesPEG677>DZNK9 gq\u007fv\u007fqGBGHxypyi$?") + configInfo.toString());
					}
				}

				if (codecConfigBytes != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfigBytes);
					track.getStream().resetSentMetadataFlag();
					// The config is written at the frame's adjusted timecode, ahead of the frame
					// itself.
					RTPUtils.writeCodecConfig(track, 10, adjustedTimecode, codecConfigBytes);
					codecConfigPending = false;
				}

				// Called even without config, but the frame is written only when config exists and
				// formatting succeeds.
				boolean isValidPacket = MPEG4Utils.formatPacket(packet, codecConfigBytes);

				if (codecConfigBytes != null && isValidPacket)
				{
					packet.write(track, adjustedTimecode);
				}

			}

			// Runs whether or not the frame was written, so an unwritten frame is dropped.
			awaitingFrameStart = false;
			packet = null;
		}

		if (packet == null)
			packet = this.getOrCreatePacket(rolloverTimecode);
		// Updated before the payload is checked, so getAdjTimecode follows the newest timestamp.
		timecode = rolloverTimecode;

		try
		{
			int payloadOffset = skipRTPExtensions(data, offset, len, 12);

			// pos stays 0, so the fragment is the whole payload after the RTP header and
			// extensions.
			int pos = 0;

			if (packet != null)
			{
				// Without time sync the packet's data is skipped, but the frame stays pending and
				// is still flushed later.
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

				if (!isTimeSyncReady)
				{
					if (!isTimeSyncReady)
						checkRTCPMissingWarning();
					return;
				}
				else
				{
					int fragmentLen = len - (payloadOffset + pos);
					if (fragmentLen > 0)
					{
						packet.addFragment(new PacketFragment(data, offset + payloadOffset + pos, fragmentLen));
					}
				}
			}
		}
		catch (Exception e)
		{
			// Parse errors are logged and the packet skipped.
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("WRWLlZjofk{ykwaFSU$)),VLXY+.icm`icU\\YZjofk{0", 855 / 171), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Registers this object as timecode provider with the RTCP event handler.
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before any packet or while time sync is not ready for the last timestamp.
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		return -1;
	}
}
