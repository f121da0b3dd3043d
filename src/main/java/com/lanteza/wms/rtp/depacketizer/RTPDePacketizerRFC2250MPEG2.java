/*
 * Reassembles MPEG video frames from RTP packets, grouping all packets that share an RTP timestamp
 * into one frame. When a packet with a new timestamp arrives, the pending frame is flushed. The
 * first frame is discarded. Later frames supply codec config bytes once, which are written to the
 * track ahead of the frame, and each frame is formatted and written when valid. Each packet's
 * 4-byte video-specific header, plus any extension, is parsed to set the frame type and find where
 * picture data starts. That data is appended only when RTCP time sync is ready. An optional debug
 * dump appends each written frame's bytes to a file.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();

	private RTPPacket packet = null;

	private boolean waitForFirstEnd = false;
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	/**
	 * True until the first frame flush; the frame pending at that point is discarded without being
	 * written.
	 */
	private boolean awaitingFrameStart = true;
	
	/**
	 * Once non-null these bytes are reused, and extraction is not retried.
	 */
	private byte[] codecConfigBytes = null;
	/**
	 * Cleared after the config is first written, so the track receives it once.
	 */
	private boolean codecConfigPending = true;

	// Debugging
	private String debugFilePath = Base64.equals(6 + 106, "\u0013k}0;13x/4)hlmq+rtlh+lht|hfg#naadt|g;xfr\u007f+4vlxy-");
	/**
	 * When enabled, init deletes the dump file and each written frame is appended to it.
	 */
	private boolean debugDumpEnabled = false;
	
	public RTPDePacketizerRFC2250MPEG2()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.equals(776 / 242, "QPUBbXhi`iyguuc@UW&''.TJ^[/0vnhv"));

		try
		{
			if (debugDumpEnabled)
			{
				File file = new File(debugFilePath);
				if (file.exists())
					file.delete();
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Accepts video tracks whose sample type starts with a fixed prefix; no RTP map type
		// check.
		boolean canHandle = false;
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith(",25", 49 * 17)))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("qpfv\\", 54 - 51) + track.getTrackId() + ":" + len + JSON.endsWith("\u0016l6", 90 + 17) + DebugUtils.formatBytesShort(data, offset, bytesToPrint) + "}");
		}

		if (!checkRTCPSSRC(addr, track, data, offset, len))
			return;
		rtcpHandler.handleRTCPPacket(addr, track, data, offset, len);
	}

	/**
	 * Creates the frame only when none is pending, fixing its timecode to the first packet's
	 * timestamp.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(11);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.equals(19 + 88, "98=\u0015") + track.getTrackId() + ":" + len + Base64.equals(49 * 5, "\bv,") + DebugUtils.formatBytesShort(data, offset, bytesToPrint) + "}");
		}

		receiverReportHandler.handleRTPPacket(addr, track, data, offset, len);

		if (!checkRTPSSRC(addr, track, data, offset, len))
			return;

		len = this.removeRTPPadding(data, offset, len);

		rtpSequence.handleRTPPacket(track, data, offset, len);

		long dataTimestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		rolloverTimestamp.set(dataTimestamp);

		int timeScale = track.getTimescale();
		setVideoCodecId(track, 11);

		long rolloverTimecode = rolloverTimestamp.get();

		// A changed timestamp ends the previous frame; e.g. packets at 3000, 3000, 3000 then 6003
		// flush the 3000 frame before 6003 starts a new one.
		if (packet != null && packet.getTimecode() != rolloverTimecode)
		{
			if (!awaitingFrameStart)
			{
				// Converts the pending frame's timestamp, not the new packet's.
				long adjustedTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);

				if (codecConfigBytes == null)
				{
					// Extraction is tried on each flushed frame until one yields config bytes.
					codecConfigBytes = MPEG2Utils.extractCodecBytes(packet);
					if (codecConfigBytes != null)
					{
						MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(codecConfigBytes, 0, codecConfigBytes.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(JSON.endsWith("VQVCmYkhghzfjt`ARV%&(/WKYZ,1h`lgh`TSXYkhghz50", 1006 / 221) + configInfo.toString());
					}
				}

				if (codecConfigBytes != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfigBytes);
					track.getStream().resetSentMetadataFlag();
					// The config is written at the same adjusted timecode as the frame that
					// follows it.
					RTPUtils.writeCodecConfig(track, 11, adjustedTimecode, codecConfigBytes);
					codecConfigPending = false;
				}
				// Called even when no config exists, but the frame is written only when both
				// conditions hold.
				boolean isValidPacket = MPEG2Utils.formatPacket(packet, codecConfigBytes);

				if (codecConfigBytes != null && isValidPacket)
				{
					packet.write(track, adjustedTimecode);
					if (debugDumpEnabled)
					{
						try
						{
							File file = new File(debugFilePath);
							RandomAccessFile raf = new RandomAccessFile(file, Base64.equals(411 / 94, "vr"));
							// Seeking to the end makes each write append after earlier frames.
							raf.seek(raf.length());

							for (IPacketFragment fragment : packet.getFragments())
							{
								raf.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}

							raf.close();
						}
						catch (Exception e)
						{
						}

					}
				}
			}

			// Runs whether or not the frame was written, so a rejected frame is discarded.
			awaitingFrameStart = false;
			packet = null;
		}

		if (packet == null)
			packet = this.getOrCreatePacket(rolloverTimecode);
		// Recorded before payload parsing, so getAdjTimecode follows the newest timestamp even if
		// the payload is later rejected.
		timecode = rolloverTimecode;

		try
		{
			int payloadOffset = skipRTPExtensions(data, offset, len, 12);

			int pos = 0;

			// T bit: a header extension follows the video-specific header
			int T = (data[offset + payloadOffset + pos] >> 2) & 0x01;
			pos++;

			// pos becomes 2, so header byte 1 is not read; byte 2 holds the flag bits and the
			// picture type.
			if (payloadOffset + (++pos) < len)
			{
				boolean activeN = ((data[offset + payloadOffset + pos] >> 7) & 0x01) == 1;
				boolean newPictureHeader = ((data[offset + payloadOffset + pos] >> 6) & 0x01) == 1;
				boolean sequenceHeaderPresent = ((data[offset + payloadOffset + pos] >> 5) & 0x01) == 1;
				boolean beginningOfSlice = ((data[offset + payloadOffset + pos] >> 4) & 0x01) == 1;
				boolean endOfSlice = ((data[offset + payloadOffset + pos] >> 3) & 0x01) == 1;
				// Picture type sits in the low 3 bits of byte 2.
				int pictureType = data[offset + payloadOffset + pos] & 0x07;

				if (payloadOffset + (++pos) < len)
				{
					boolean fullPelBackward = ((data[offset + payloadOffset + pos] >> 7) & 0x01) == 1;
					int backwardFCode = (data[offset + payloadOffset + pos] >> 4) & 0x07;
					boolean fullPelForward = ((data[offset + payloadOffset + pos] >> 3) & 0x01) == 1;
					int forwardFCode = data[offset + payloadOffset + pos] & 0x07;

					// After this pos is 4, just past the fixed video-specific header; the bounds
					// check drops packets with no bytes beyond it.
					if (payloadOffset + (++pos) < len)
					{
						if (T == 1)
						{
							// Flag bits are read from bytes 0 and 3 of the 4-byte extension header
							// before pos moves past it.
							boolean extensionsPresent = ((data[offset + payloadOffset + pos + 0] >> 6) & 0x01) == 1;
							boolean extraWordPresent = ((data[offset + payloadOffset + pos + 3] >> 6) & 0x01) == 1;
							// If skipping the extension reaches len, the packet carries no picture
							// data and nothing is appended.
							pos += 4;
							if (payloadOffset + pos >= len)
							{
								return;
							}

							if (extraWordPresent)
							{
								// The extra word adds 4 more bytes to skip.
								pos += 4;
								if (payloadOffset + pos >= len)
								{
									return;
								}
							}

							if (extensionsPresent)
							{
								// extension length is given in 32-bit words
								pos += (data[offset + payloadOffset + pos] & 0xFF) << 2;
								// Example: a length byte of 3 advances pos by 12; reaching len
								// drops the packet.
								if (payloadOffset + pos >= len)
								{
									return;
								}
							}
						}

						if (packet != null)
						{
							// picture type: 1 = I, 3 = B, 4 = D
							int fragmentFrameType = 2;
							if (pictureType == 1)
								fragmentFrameType = 1;
							else if (pictureType == 3 || pictureType == 4)
								fragmentFrameType = 3;

							// Set on every packet, so the frame ends up with the type from its
							// last parsed packet.
							packet.setFrameType(fragmentFrameType);

							// Without time sync the packet's data is skipped, but the frame stays
							// pending and is still flushed on the next timestamp change.
							boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

							if (!isTimeSyncReady)
							{
								if (!isTimeSyncReady)
									checkRTCPMissingWarning();
								return;
							}
							else
							{
								// Bytes left after all headers; an empty remainder adds no
								// fragment.
								int fragmentLen = len - (payloadOffset + pos);
								if (fragmentLen > 0)
								{
									packet.addFragment(new PacketFragment(data, offset + payloadOffset + pos, fragmentLen));
								}
							}
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			// Any parse error, such as reading past the array, is logged and the packet skipped.
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("TSXMo[mnejdxhvfGPT+(*-QM[X2/jbjajbZ]Z[mnejd1", 1030 / 166), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Registers this object as timecode provider with the RTCP event handler before packets
		// are handled.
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
