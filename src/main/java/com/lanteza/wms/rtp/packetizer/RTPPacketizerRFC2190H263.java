/*
 * Splits H.263 video frames into RTP packets no longer than maxPacketSize plus the 12-byte RTP
 * header, and describes the track in SDP with the given clock or 90000. handleAMFPacket sends RTCP
 * first. It then queues one pending block per fragment, each with a 2-byte payload header whose
 * first byte flags the first fragment. All fragments are handed to writePendingBlocks together.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer {

	/**
	 * Limit on payload header plus data per packet; the 12-byte RTP header comes on top.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;

	public RTPPacketizerRFC2190H263() {
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode) {
		int dataWritten = 0;

		dataWritten += rtcpSender.sendRTCP(outStream, this, stream, track, amfPacket, timecode);

		try {
			// We're dealing with video packet - need to repackage them here into RTP
			if (amfPacket.getSize() >= 2) {
				int videoCodecHdr = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
				amfPacket.getSecondByte();

				if (videoCodecHdr == 9) {
					byte[] buff = amfPacket.getData();
					// The first three bytes of the packet data are skipped; the rest is the frame.
					int payloadOffset = 3;
					int payloadSize = amfPacket.getSize() - payloadOffset;
					int timeBase = track.getTimescale();
					int hdrSize = 2;
					int payloadPos = 0;

					// do-while emits at least one packet even for an empty frame; 3000 bytes give
					// fragments of 1436, 1436 and 128.
					do {
						int copySize = maxPacketSize - hdrSize;
						if (copySize > payloadSize - payloadPos) {
							copySize = payloadSize - payloadPos;
						}
						int blockSize = 12 + hdrSize + copySize;
						byte[] rtpBuff = new byte[blockSize];
						// Every fragment shares the frame's timestamp, e.g. 40 ms at a 90000 clock
						// gives 3600.
						addPendingBlock(new PendingBlock(rtpBuff, blockSize, (timecode * timeBase) / 1000));

						// First Data packet gets the start flag
						rtpBuff[12] = (byte) (payloadPos == 0 ? 4 : 0);

						System.arraycopy(buff, payloadOffset + payloadPos, rtpBuff, 12 + hdrSize, copySize);

						// Offset for next Data packet
						payloadPos += copySize;
					} while (payloadPos < payloadSize);
					dataWritten += writePendingBlocks(outStream, track, sdpTypeId);
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.endsWith("", 750 / 143), ex);
		}

		return dataWritten;
	}

	@Override
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track) {
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoConfig, AMFPacket audioConfig, int trackId, int timeScale) {
		StringBuffer sdpBuff = new StringBuffer();

		// A non-positive timescale falls back to the common 90000 video clock.
		if (timeScale <= 0)
			timeScale = 90000;

		try {
			int sdpTypeId = this.sdpTypeId;
			sdpBuff.append(JSON.endsWith("", 43 - 61) + sdpTypeId + JSON.endsWith("", 55 * 59) + timeScale + JSON.endsWith("", 108 + 36));
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.equals(140 / 34, ""), ex);
		}

		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sdpBuff.toString());
		info.setTimescale(timeScale);
		info.setSDPTypeId(sdpTypeId);

		return info;
	}

}
