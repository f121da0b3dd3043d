/*
 * Reassembles MP3 audio frames from RTP packets and writes each complete frame to the track once
 * RTCP time sync is ready. Each payload starts with 2 reserved bytes and a 2-byte fragment offset.
 * An offset of zero starts a new frame, whose MP3 header gives the expected frame size. A non-zero
 * offset is a continuation, kept only when its sequence number directly follows the previous
 * packet's. The pending packet, expected size and awaiting-start flag persist between calls to
 * handleRTPPacket. startup registers this object as timecode provider, and getAdjTimecode converts
 * the last seen RTP timestamp.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Stays -1 until a packet passes the SSRC check and parses; getAdjTimecode returns -1 until
	 * then.
	 */
	private long timecode = -1;
	private RolloverLong rolloverTimestamp = new RolloverLong(32);

	/**
	 * Frame being assembled; null between frames.
	 */
	private RTPPacket packet = null;

	/**
	 * Sequence number of the previous handled packet, used to detect a gap before appending a
	 * continuation.
	 */
	private long lastSequenceNumber = -1;
	/**
	 * While true, continuation fragments are dropped; it is cleared only by a frame-start packet.
	 */
	private boolean awaitingFrameStart = true;
	/**
	 * Expected total frame size in bytes, header included; -1 when no frame size is known, which
	 * blocks writing.
	 */
	private int frameSize = -1;

	public RTPDePacketizerRFC2250MP3()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.equals(1190 / 202, "WRWLlZjofk{ykwaFSU%*,*VL.0vnhv"));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Accepts only audio tracks whose sample type starts with a fixed prefix and whose RTP map
		// type is 14.
		boolean canHandle = false;
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("vl|", 41 * 35)))
			{
				if (track.getRTPMapType() == 14)
				{
					canHandle = true;
				}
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
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("lk#1\u0019", 95 - 33) + track.getTrackId() + ":" + len + Base64.equals(630 / 100, "['s") + DebugUtils.formatBytesShort(data, offset, bytesToPrint) + "}");
		}

		if (!checkRTCPSSRC(addr, track, data, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(addr, track, data, offset, len);
	}

	/**
	 * Creates the packet only when none is pending, so the timecode of the first fragment is kept
	 * for the whole frame.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(8);
			packet.setCodec(2);
			packet.setFrameType(15);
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
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("{~{W", 25 * 17) + track.getTrackId() + ":" + len + Base64.equals(19 * 39, "\u0018f<") + DebugUtils.formatBytesShort(data, offset, bytesToPrint) + "}");
		}

		// The receiver report handler sees every packet, even ones the SSRC check rejects next.
		receiverReportHandler.handleRTPPacket(addr, track, data, offset, len);

		if (!checkRTPSSRC(addr, track, data, offset, len))
			return;

		// Strips RTP padding so len ends at the last payload byte.
		len = this.removeRTPPadding(data, offset, len);

		rtpSequence.handleRTPPacket(track, data, offset, len);

		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
		long dataTimestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		rolloverTimestamp.set(dataTimestamp);

		int timeScale = track.getTimescale();
		setAudioCodecId(track, 2);

		try
		{
			// Payload start relative to offset, past the 12-byte fixed header and any header
			// extension.
			int payloadOffset = skipRTPExtensions(data, offset, len, 12);

			int pos = 0;

			// reserved (2 bytes)
			pos += 2;

			// Fragment offset within the frame; zero marks a packet that begins a frame.
			int frameLength = BufferUtils.byteArrayToInt(data, offset + payloadOffset + pos, 2);
			pos += 2;

			RTPPacket aacPacket = null;

			// Example: last sequence 100, this one 102: the gap sets awaitingFrameStart, and this
			// and later continuations are dropped until a frame-start packet arrives.
			if (frameLength > 0)
			{
				// fragmented
				if (awaitingFrameStart)
					;
				else if (rtpSequence.longValue() != lastSequenceNumber + 1)
					awaitingFrameStart = true;
				else
				{
					aacPacket = getOrCreatePacket(rolloverTimestamp.get());
					// The fragment starts after the 4-byte payload header.
					aacPacket.addFragment(new PacketFragment(data, offset + payloadOffset + pos, len - (payloadOffset + pos)));
				}

			}
			else
			{
				// framed
				awaitingFrameStart = false;
				// A new frame start discards any partly assembled frame.
				frameSize = -1;
				packet = null;

				byte header[] = new byte[4];
				System.arraycopy(data, offset + payloadOffset + pos, header, 0, header.length);

				MP3HeaderData headerData = new MP3HeaderData();

				// A zero result means no MP3 header was found; frameSize then stays -1, and
				// nothing from this frame is written.
				int pos2 = MP3BufferedDecoder.syncHeader((byte) 0, header, headerData);
				if (pos2 != 0)
				{
					MP3BufferedDecoder.decodeHeader(pos2, 0, headerData);
					// Adds 4 header bytes because the fragment includes the header; e.g. 413
					// becomes 417, and the frame waits for continuations until it holds 417 bytes.
					frameSize = MP3BufferedDecoder.calculateFrameSize(headerData) + 4;
					aacPacket = getOrCreatePacket(rolloverTimestamp.get());
					aacPacket.addFragment(new PacketFragment(data, offset + payloadOffset + pos, len - (payloadOffset + pos)));
				}
			}

			if (aacPacket != null)
			{
				if (frameSize != -1)
				{
					boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, this.packet.getTimecode());

					if (!isTimeSyncReady)
					{
						// Without time sync the pending frame is dropped rather than held.
						this.packet = null;
						frameSize = -1;
						if (!isTimeSyncReady)
							checkRTCPMissingWarning();
					}
					else if (aacPacket.getSize() >= frameSize)
					{
						// Uses the current packet's RTP timestamp, which matches the frame's
						// timestamp for continuations of the same frame.
						long adjustedTimecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timeScale);

						if (debugLog)
							aacPacket.setDebugLog(true);

						aacPacket.write(track, adjustedTimecode);
						this.packet = null;
						frameSize = -1;
					}
				}
			}
			// Updated even when the fragment was dropped, so only sequence order is checked, not
			// whether the frame was kept.
			lastSequenceNumber = rtpSequence.longValue();
			timecode = rolloverTimestamp.get();

		}
		catch (Exception e)
		{
			// Errors such as a payload too short for the header read are logged and the packet is
			// skipped.
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("WRWLlZjofk{ykwaFSU%*,*VL.0waofoaWRWXhi`iy.", 796 / 146), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Registers this object so the RTCP event handler can ask getAdjTimecode for the current
		// timecode.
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
