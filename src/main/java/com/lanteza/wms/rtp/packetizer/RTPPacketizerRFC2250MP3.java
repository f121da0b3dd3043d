/*
 * Turns MP3 audio packets into RTP packets that carry a 4-byte MPEG audio header after the RTP
 * header, splitting frames larger than the packet limit. handleAMFPacket sends RTCP first. It then
 * queues one block per fragment with the fragment's byte offset in that header and writes them
 * together. getDescribeInfo reads the first MP3 frame header of a sample packet to fill in the
 * clock rate and channel count for the SDP line.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer {

	/**
	 * Limit on the 4-byte audio header plus data per packet, excluding the 12-byte RTP header.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3() {
		sdpTypeId = 14;
	}

	@Override
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode) {
		int dataWritten = 0;

		dataWritten += rtcpSender.sendRTCP(outStream, this, stream, track, amfPacket, timecode);

		try {
			// We're dealing with audio packet - need to repackage them here into RTP
			if (amfPacket.getSize() >= 2) {
				int hdr1 = amfPacket.getFirstByte();

				int audioCodecHdr = FLVUtils.getAudioCodec(hdr1);

				if (audioCodecHdr == 2) {
					byte[] buff = amfPacket.getData();

					// The first byte is skipped; the MP3 frame starts at offset 1.
					int payloadOffset = 1;
					int payloadSize = amfPacket.getSize() - payloadOffset;

					int timeBase = track.getTimescale();
					int payloadPos = 0;

					do {
						// 3000 payload bytes become fragments of 1356, 1356 and 288 at offsets 0,
						// 1356 and 2712.
						int copySize = maxPacketSize - 4;
						if (copySize > payloadSize - payloadPos) {
							copySize = payloadSize - payloadPos;
						}

						// 12 RTP bytes plus the 4-byte audio header; only its last two bytes are
						// written, so the first two stay zero.
						int blockSize = 16 + copySize;
						byte[] rtpBuff = new byte[blockSize];
						// All fragments carry the frame's timestamp in track clock units, e.g.
						// 1000 ms at 44100 gives 44100.
						addPendingBlock(new PendingBlock(rtpBuff, blockSize, (timecode * timeBase) / 1000));

						// fragment offset in the MPEG audio header that follows the RTP header
						BufferUtils.intToByteArray(payloadPos, rtpBuff, 12 + 2, 2);

						System.arraycopy(buff, payloadOffset + payloadPos, rtpBuff, 16, copySize);

						// Offset for next Data packet
						payloadPos += copySize;
					} while (payloadPos < payloadSize);

					dataWritten += writePendingBlocks(outStream, track, sdpTypeId);
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.equals(13 - 50, ""), ex);
		}

		return dataWritten;
	}

	@Override
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track) {
		// Returns 0 without writing; each frame's blocks are already written inside
		// handleAMFPacket.
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioPacket, AMFPacket audioConfig, int trackId, int timeScale) {
		StringBuffer sdpBuff = new StringBuffer();

		// Reset so a missing or unsynced header leaves channels at 0 and timescale as passed.
		channels = 0;
		timescale = timeScale;

		try {

			// Needs at least five bytes; a shorter array makes the copy throw, which is logged.
			if (audioPacket != null) {
				byte[] buff = audioPacket.getData();
				int payloadOffset = 1;
				int payloadSize = audioPacket.getSize() - payloadOffset;
				byte[] hdrBuff = new byte[4];
				System.arraycopy(buff, payloadOffset, hdrBuff, 0, hdrBuff.length);
				MP3HeaderData h_data = new MP3HeaderData();
				// A return of 0 means no frame sync was found, so nothing is decoded from this
				// packet.
				int header = MP3BufferedDecoder.syncHeader((byte) 0, hdrBuff, h_data);
				if (header != 0) {
					MP3BufferedDecoder.decodeHeader(header, 0, h_data);
					// The caller's positive timescale wins over the header's frequency.
					if (timescale <= 0) {
						timescale = MP3BufferedDecoder.frequency(h_data);
					}

					channels = 0;
					// Mode 3 (single channel) gives 1 channel, modes 0 to 2 give 2, and any other
					// value leaves 0.
					switch (h_data.h_mode) {
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
					}
				}
			}

			// One SDP line built from helper strings with payload type, timescale and channel
			// count spliced in.
			sdpBuff.append(JSON.endsWith("", 52 + 10) + sdpTypeId + Base64.equals(-65 - 21, "") + timescale + "" + channels + Base64.equals(64 + 14, ""));

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(JSON.endsWith("", 19 * 63), ex);
		}

		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sdpBuff.toString());
		info.setTimescale(timescale);
		info.setChannels(channels);
		info.setSDPTypeId(sdpTypeId);

		return info;
	}

}
