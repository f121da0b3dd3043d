/*
 * Turns FLV-style AMF audio and video packets into 188-byte MPEG-2 transport stream packets,
 * optionally wrapped in RTP, and sends them through one transport track. handleAMFPacket is the
 * entry point. On its first call it reads settings from the stream properties, and it then writes
 * PAT and PMT every patInterval milliseconds. Audio frames are queued and grouped several to a PES
 * packet. Video frames are rewritten from length-prefixed NAL units into start-code form, with AUD
 * and parameter sets added where missing. prepareBlock hands out packet slots in a shared block
 * that is sent once it is full, or after each call when flush-every-packet is on. The codec fields
 * set by extractStreamInfo decide the PMT stream types and whether audio or video carries the PCR.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * PAT and PMT timing is checked against wall-clock time, not media time.
	 */
	public static final int PATINTERVAL = 1000;		// interval between PAT & PMT messages 1 second
	public static final int PCRINTERVAL = 36;
	/**
	 * Fixed MPEG-TS packet size. Every slot in a block is exactly this long.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Size of the RTP header reserved at the front of a block when isRTPWrapped is set.
	 */
	public static final int TS_RTPHEADER = 12;
	/**
	 * 71 is 0x47, the byte that must open every transport stream packet.
	 */
	public static final int TS_SYNCBYTE = 71;
	
	/**
	 * Default block of 7 packets, giving 7 * 188 = 1316 bytes of TS data, plus 12 bytes when
	 * RTP-wrapped.
	 */
	public static final int TS_PACKETPERBLOCK = 7; 
	/**
	 * Default number of audio frames gathered before they are written out as one PES packet.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;
	
	
	/**
	 * Queue of audio frames waiting to be written as one PES. It holds each frame's bytes as
	 * fragments in send order, and each frame's timing both in milliseconds (timecode) and in 90
	 * kHz units (timestamp).
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstTimestamp = -1;
		long lastTimecode = -1;
		long lastTimestamp = -1;
		int frameCount = 0;
		int byteCount = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();

		/**
		 * Resets the group after it has been written, so the next frame added becomes the new
		 * first frame.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			byteCount = 0;
			fragments.clear();
		}
	}

	/**
	 * Track that every TS packet goes out through. It is looked up once from the RTP stream,
	 * whatever rtpTrack a call receives.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock time of the last PAT/PMT pair. -1 forces a pair on the first packet.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;
	protected boolean disablePCRPID = false;
	
	/**
	 * Current output block. pcount counts the slots used so far, and pptr is the byte offset of
	 * the slot now being filled.
	 */
	protected byte[] block = null;
	protected int pcount = 0;
	protected int pptr = 0;
	
	/**
	 * PIDs 256, 257 and 258 are the defaults. The video and audio PIDs go into every TS header and
	 * into the PMT.
	 */
	protected int videoPID = 256;
	protected byte videoStreamID = (byte) 0xe0;
	protected int videoCodec = -1;
	
	protected int audioPID = 257;
	protected int dataPID = 258;
	protected byte audioStreamID = (byte) 0xc0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;
	
	/**
	 * 4-bit continuity counters, one per PID. -1 means no packet has been sent yet, and the first
	 * packet then uses 1. Only the low 4 bits are written, so the value wraps every 16 packets.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	protected long patCCounter = 0;
	
	/**
	 * Latest decoded AAC config. AAC frames are dropped until it is set, and each frame's 7-byte
	 * header is built from it.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * Parameter sets and NAL length size from the last video codec config. Keyframes that lack
	 * SPS/PPS/VPS get them copied in from here.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	protected H265CodecConfigParts h265CodecConfigPart = null;
	protected H265CodecConfigInfo h265CodecConfigInfo = null;
	
	/**
	 * Millisecond timecodes of the last audio group and last video frame. computePCRTimecode
	 * derives the PCR from these.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	
	protected long lastPCRTimecode = -1;
	/**
	 * Cause the discontinuity flag to be set in the adaptation field of the first PCR-carrying
	 * packet of each stream.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	
	protected WaitingAAC waitingAAC = new WaitingAAC();
	
	protected boolean inited = false;
	
	/**
	 * Milliseconds the PCR is held behind the newest media timecode.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	
	/**
	 * Sample rate and running sample position used to rebuild AAC timestamps from sample counts.
	 * -1 means not started.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
	
	/**
	 * Property overrides for the PMT stream types. A value of 0 or more replaces the type derived
	 * from the codec.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	
	protected int nalUnitLen = 4;
	
    private boolean debugLog = false;
    private String streamLabel = null;
    
	public RTPPacketizerMPEGTS()
	{
		// Payload type passed to fillHeader for every RTP header, and reported in the describe
		// info.
		sdpTypeId = 33;
	}

	/**
	 * Reserves the next 188-byte slot and leaves pptr pointing at it. When no block exists, or the
	 * current one already holds mpegtsPacketsPerBlock packets, the full block is sent (marker
	 * false, stamped with the timecode of the packet now being added). A fresh zeroed array is
	 * then allocated with room for the RTP header. Because each slot is written once into a new
	 * array, bytes the writers skip stay zero.
	 */
	private final void prepareBlock(OutputStream outstream, RTPTrack transportTrack, long timecode)
	{
		if (block == null || pcount >= mpegtsPacketsPerBlock)
		{
			if (block != null)
				sendBlock(outstream, transportTrack, false, timecode, false);
			
			block = new byte[(isRTPWrapped?TS_RTPHEADER:0) + mpegtsPacketsPerBlock * TS_PACKETLEN];
			pcount = 1;
			pptr = isRTPWrapped?TS_RTPHEADER:0;
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}
	
	/**
	 * Sends whatever part of the block is filled and drops it, so the next prepareBlock starts a
	 * new block.
	 */
	private final void flushBlock(OutputStream outstream, RTPTrack transportTrack, boolean sendLast, long timecode, boolean isVideo)
	{
		if (block != null)
			sendBlock(outstream, transportTrack, sendLast, timecode, isVideo);
		block = null;
	}
	
	/**
	 * Sends the first pcount packets of the block, so a partly filled block goes out without
	 * unused slots. For example, 3 packets with RTP give 12 + 3 * 188 = 576 bytes. With RTP
	 * wrapping, the header is filled at offset 0, and the sequence number goes up by one per
	 * block, not per TS packet.
	 */
	private final void sendBlock(OutputStream outstream, RTPTrack transportTrack, boolean sendLast, long timecode, boolean isVideo)
	{
		if (block != null)
		{
			if (isRTPWrapped)
			{
				long ssrc = transportTrack.getSSRC();
				fillHeader(block, isVideo, sequence, timecode, ssrc, sdpTypeId);
				sequence++;
			}
			int blockLen = (isRTPWrapped?TS_RTPHEADER:0) + (pcount * TS_PACKETLEN);
			transportTrack.sendRTPMessage(outstream, block, 0, blockLen);
		}
	}
		
	/**
	 * Writes a PAT packet and then a PMT packet into the next two slots. Both use the same
	 * patCCounter, which goes up once per pair.
	 */
	private final int writePATPMT(OutputStream outstream, IMediaStream stream, RTPTrack transportTrack, long pcrTimecode)
	{
		int sentBytes = 0;
		
		prepareBlock(outstream, this.transportTrack, pcrTimecode);
		sentBytes += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		
		sentBytes += TS_PACKETLEN;
	
		// Stream types come from the codec fields set by extractStreamInfo. When audioObjectType
		// is still -1, it is passed through as -1.
		int vst = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int ast = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);
		if(audioStreamType >= 0)
			ast = audioStreamType;
		if(videoStreamType >= 0)
			vst = videoStreamType;
		
		if (debugLog)
			logInfo(JSON.endsWith("", 236 / 70) + (vst & 0xFF) + Base64.equals(55 * 17, "") + (ast & 0xFF));
		
		// write PMT
		prepareBlock(outstream, this.transportTrack, pcrTimecode);
		sentBytes += TS_PACKETLEN;

		// The PMT lists the video and audio PIDs and their stream types. disablePCRPID is handed
		// to fillPMT, which decides how the PCR PID is declared.
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, disablePCRPID, videoPID, audioPID, -1, -1, vst, ast);
		
		sentBytes += TS_PACKETLEN;
		
		patCCounter++;
		return sentBytes;
	}
	
	/**
	 * Returns a PCR in milliseconds that runs pcrBufferTime behind the last video timecode, or
	 * behind the last audio timecode when there is no video codec. For example, with the default
	 * 750, a last timecode of 2000 gives 1250, and 300 wraps to 95443717 - 450 = 95443267. Callers
	 * multiply the result by 90.
	 */
	private final long computePCRTimecode()
	{
		long pcrTimecode = -1;
		if (videoCodec != -1)
			pcrTimecode = lastVideoTimecode;
		else
			pcrTimecode = lastAudioTimecode;
		if (pcrTimecode < 0)
			pcrTimecode = 0;
		if (pcrTimecode >= pcrBufferTime)
			pcrTimecode = pcrTimecode - pcrBufferTime;
		else
			pcrTimecode = 95443717L - (pcrBufferTime - pcrTimecode);	// wrap below zero at the 33-bit 90kHz limit in milliseconds
		lastPCRTimecode = pcrTimecode;
		return pcrTimecode;
	}

	@Override
	public int handleAMFPacket(OutputStream outstream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecodeMS)
	{
		int sentBytes = 0;
		
		// For example, 1000 ms becomes 90000 ticks. blockTimecode is the time later used to stamp
		// a flushed block.
		long timecode = timecodeMS * 90;			// timecode is 90,000hz
		long blockTimecode = timecode;
		
		// Settings are read only once, on the first packet. Each property falls back to the
		// field's current value when it is absent.
		if (!inited)
		{
			if (stream == null)
			{
				stream = rtpTrack.getRTPStream().getStream();
			}
			
			if (stream != null)
			{
				WMSProperties mp = stream.getProperties();
				if (mp != null)
				{
					pcrBufferTime = mp.getPropertyInt(Base64.equals(1604 / 241, ""), pcrBufferTime);
					// A second key for the PCR buffer time. When it is present, it overrides the
					// first.
					pcrBufferTime = mp.getPropertyInt(JSON.endsWith("", 296 / 90), pcrBufferTime);
					mpegtsPacketsPerBlock = mp.getPropertyInt(Base64.equals(39 * 63, ""), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = mp.getPropertyInt(Base64.equals(29 * 15, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = mp.getPropertyBoolean(JSON.endsWith("", 74 + 33), mpegtsFlushEveryPacket);
					debugAACTimecodes = mp.getPropertyBoolean(JSON.endsWith("", -52 - 26), debugAACTimecodes); 
					mpegtsAlwaysSendZeroPacketLen = mp.getPropertyBoolean(Base64.equals(-40 + 44, ""), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = mp.getPropertyBoolean(Base64.equals(35 * 9, ""), moreAccurateTimecodes);

					videoPID = mp.getPropertyInt(Base64.equals(90 + 44, ""), videoPID);
					// Only the low byte of the configured stream ID is kept.
					videoStreamID = (byte) (mp.getPropertyInt(JSON.endsWith("", 19 * 15), videoStreamID) & 0xFF);
					videoStreamType = mp.getPropertyInt(JSON.endsWith("", 5 * 19), videoStreamType);

					audioPID = mp.getPropertyInt(Base64.equals(-27 - -46, ""), audioPID);
					audioStreamID = (byte) (mp.getPropertyInt(JSON.endsWith("", -8 - -51), audioStreamID) & 0xFF);
					audioStreamType = mp.getPropertyInt(Base64.equals(33 * 25, ""), audioStreamType);

					patInterval = mp.getPropertyInt(Base64.equals(1267 / 223, ""), patInterval);
					disablePCRPID = mp.getPropertyBoolean(Base64.equals(25 * 5, ""), disablePCRPID);
					
					debugLog = mp.getPropertyBoolean(JSON.endsWith("", 13 - -20), debugLog);
                    if (debugLog)
                        logInfo(Base64.equals(-36 - 10, ""));
                    if (mpegtsFlushEveryPacket)
                        logInfo(Base64.equals(-55 - 13, "") + mpegtsFlushEveryPacket);
				}
			}
			
			inited = true;
		}

		// insert PAT and PMT tables every patInterval milliseconds
		long currentTime = System.currentTimeMillis();		
		// A PAT/PMT pair is written before any media in this call, so a receiver joining
		// mid-stream finds the tables at most about patInterval ms later.
		if (lastPAT == -1 || currentTime - lastPAT > patInterval)
		{
			lastPAT = currentTime;
			
			sentBytes += writePATPMT(outstream, stream, rtpTrack, timecode);
		}
		
		boolean isVideo = false;
		
		int pt = amfPacket.getType();
		if (transportTrack == null)
			transportTrack = rtpTrack.getRTPStream().getTrack(JSON.endsWith("", -32 - 31));
		
		if (transportTrack != null)
		{
			rtpTrack.getRTPStream();
			
			// Packets shorter than two bytes are ignored. The first byte is the FLV tag header,
			// and the second byte is the AAC or AVC packet type.
			if (amfPacket.getSize() >= 2)
			{
				int c1 = amfPacket.getFirstByte();
				int c2 = amfPacket.getSecondByte();
	
				if (pt == 8)
				{
					byte[] packetBytes = amfPacket.getData();
					int packetLen = amfPacket.getSize();
										
					int ac = FLVUtils.getAudioCodec(c1);
					// For AAC (codec 10), only the second byte 1 marks a raw frame. A second byte
					// of 0 carries the codec config, and any other value is ignored.
					if (ac == 10 && c2 != 1)
					{
						if (c2 == 0)
						{
							// decode AAC codec header
							aacFrame = AACUtils.decodeAACCodecConfig(packetBytes, 2);
							if (debugLog && aacFrame != null)
								logInfo(JSON.endsWith("", -13 - 16) + aacFrame.toString());
						}
					}
					else if (!(ac == 10 && aacFrame == null))
					{
						// process AAC audio
						if (ac == 10)
						{
							// derive the timecode from the running sample count when it stays close to the input
							if(moreAccurateTimecodes)
							{
								boolean bStampBasedOnLastValid = false;
								// A first frame or a sample-rate change restarts counting from the
								// input timecode. That frame keeps the plain millisecond * 90
								// timestamp.
								if(lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
									bStampBasedOnLastValid = true;
								else
								{
									long estTimecode = lastAACTimecode + aacFrame.getSampleCount();
									long estMS = Math.round((estTimecode * 1000.0) / lastAACSampleRate);
									int delta = (int)Math.abs(estMS - timecodeMS);
									if(debugAACTimecodes)
										logInfo(JSON.endsWith("", 13 * 31) + delta + Base64.equals(253 / 66, "") + estMS + "" + timecodeMS + "" + lastAACSampleRate);

									// The estimate is trusted only within 1 ms of the input. A
									// larger gap restarts the sample position from the input time.
									if(delta <= 1)
									{
										timecode = Math.round(((double)(estTimecode*90000) / lastAACSampleRate));
										lastAACTimecode = estTimecode;
									}
									else
									{
										// resync
										lastAACTimecode = Math.round(timecodeMS*lastAACSampleRate / 1000.0);
										bStampBasedOnLastValid = true;
										if(debugAACTimecodes)
											logInfo(JSON.endsWith("", 50 + 41) + delta + Base64.equals(6 + 54, "") + lastAACTimecode);
									}
								}
								if(bStampBasedOnLastValid)
								{
									lastAACSampleRate = aacFrame.getSampleRate();
									lastAACTimecode = Math.round(timecodeMS * lastAACSampleRate / 1000.0);
								}
							}
							
							// The frame size passed in counts the 7 header bytes plus the raw
							// payload after the two-byte FLV header. The header and payload are
							// queued as two fragments, and the payload bytes are not copied.
							aacFrame.setSize(packetLen-2+7);
							byte[] dtsBuffer = new byte[7];
							AACUtils.frameToDTSBuffer(aacFrame, dtsBuffer, 0);
							waitingAAC.fragments.add(new PacketFragment(dtsBuffer, 0, dtsBuffer.length));
							waitingAAC.byteCount += dtsBuffer.length;
							waitingAAC.fragments.add(new PacketFragment(packetBytes, 2, packetLen - 2));
							waitingAAC.byteCount += packetLen - 2;
							waitingAAC.frameCount++;
							// Only the first frame of a group sets the group's start times. The
							// PES for the group carries that frame's timestamp.
							if (waitingAAC.firstTimecode == -1)
							{
								waitingAAC.firstTimecode = timecodeMS;
								waitingAAC.firstTimestamp = timecode;
							}
							waitingAAC.lastTimecode = timecodeMS;
							waitingAAC.lastTimestamp = timecode;
						}
						else if (ac == 2 || ac == 1)
						{
							// Codecs 1 and 2 go in unchanged, minus the one-byte FLV audio header.
							// No extra header is added.
							waitingAAC.fragments.add(new PacketFragment(packetBytes, 1, packetLen - 1));
							waitingAAC.byteCount += packetLen - 1;
							waitingAAC.frameCount++;
							if (waitingAAC.firstTimecode == -1)
							{
								waitingAAC.firstTimecode = timecodeMS;
								waitingAAC.firstTimestamp = timecode;
							}
							waitingAAC.lastTimecode = timecodeMS;
							waitingAAC.lastTimestamp = timecode;
						}
						else
						{
							// skip unrecognized audio codecs
							ac = -1;
						}
						
						// use multiple AAC frames per packet
						if (ac != -1 && waitingAAC.frameCount >= mpegtsAudioGroupCount)
						{
							lastAudioTimecode = waitingAAC.firstTimecode;
							
							int byteCount = waitingAAC.byteCount;
							timecode = waitingAAC.firstTimestamp;
							long dts = timecode;
							boolean useDTS = false;
							
							blockTimecode = timecode;
							long pcrTimecode = timecode; 

							// ttl is the total of header and payload bytes in the group. The outer
							// loop emits TS packets until all of it has been copied.
							int ttl = waitingAAC.byteCount;
							int sentMediaBytes = 0;
							
							// The fragment queue is consumed from the front, so the bytes go out
							// in the order the frames arrived.
							PacketFragment pf = waitingAAC.fragments.remove(0);

							int fragSkip = 0;
							int srcOffset = pf.getOffset();
							int srcLen = pf.getLen();
							byte[] srcArray = pf.getBuffer();

							boolean firstTSPacket = true;
							
							// audio carries the PCR when there is no video
							boolean pcrFlag = false;
							if (videoCodec == -1)
							{
								pcrFlag = true;
								pcrTimecode = computePCRTimecode();
							}
							
							do
							{
								prepareBlock(outstream, this.transportTrack, timecode);
								sentBytes += TS_PACKETLEN;

								int ptr = 0;
								block[pptr + ptr] = (byte) TS_SYNCBYTE;
								ptr++;
								// Bit 0x40 is the payload-unit-start flag, set only on the packet
								// that opens the PES. The top 5 bits of the 13-bit PID follow.
								block[pptr + ptr] = (byte) (((firstTSPacket ? 64 : 0) + (0x1F & (audioPID >> 8))));
								ptr++;
								block[pptr + ptr] = (byte) (audioPID & 0xFF);
								ptr++;
								if (audioCCounter == -1)
									audioCCounter = 1;
								else
									audioCCounter++;
								// 0x10 marks the packet as carrying payload. Bit 0x20 is ORed in
								// later when an adaptation field is added.
								block[pptr + ptr] = (byte) (0x10 | (audioCCounter & 0x0F));
								ptr++;

								// The PES header takes 9 fixed bytes (start code, stream ID,
								// length and three flag/length bytes) plus 5 bytes for PTS, or 10
								// for PTS and DTS. It only appears in the first packet.
								int optionalHeaderLen = (firstTSPacket ? 9 + (useDTS ? 10 : 5) : 0);

								int playloadSpace = TS_PACKETLEN - ptr - optionalHeaderLen;
								if (playloadSpace > byteCount - sentMediaBytes)
									playloadSpace = byteCount - sentMediaBytes;

								if (pcrFlag)
								{
									// write adaptation field (PCR version)
									block[pptr + 3] |= 0x20;
									// The adaptation field is 8 bytes: its length byte, a flags
									// byte and the 6-byte PCR. Stuffing then fills the packet when
									// the remaining payload is short.
									int afLen = 8;
									playloadSpace = TS_PACKETLEN - ptr - optionalHeaderLen - afLen;
									if (playloadSpace > byteCount - sentMediaBytes)
										playloadSpace = byteCount - sentMediaBytes;

									// stuffing bytes needed to fill the rest of the packet
									int stuffLength = TS_PACKETLEN - (ptr + playloadSpace + optionalHeaderLen + afLen);
									if (stuffLength < 0)
										stuffLength = 0;

									block[pptr + ptr] = (byte) ((afLen - 1 + stuffLength) & 0xFF);
									ptr++;
									// 0x10 is the PCR flag. 0x80 also sets the discontinuity
									// indicator on the very first PCR.
									block[pptr + ptr] = (byte) (isFirstAudioPacket ? 0x90 : 0x10);
									ptr++;

									long pcrt = pcrTimecode * 90; // ms to 90000 timescale
									
									if (debugLog)
										logInfo(JSON.endsWith("", 257 / 37) + pcrt);
															
									// align the 33-bit PCR base to the top of five bytes
									byte[] bb = BufferUtils.longToByteArray(pcrt << 7);

									// The last byte keeps the base's lowest bit in 0x80 and sets
									// the six reserved bits with 126 (0x7E). The sixth PCR byte,
									// the low extension bits, stays zero from the new block.
									block[pptr + ptr + 4] = (byte) ((bb[7] & 0x80) + 126);
									block[pptr + ptr + 3] = (byte) (bb[6] & 0xFF);
									block[pptr + ptr + 2] = (byte) (bb[5] & 0xFF);
									block[pptr + ptr + 1] = (byte) (bb[4] & 0xFF);
									block[pptr + ptr + 0] = (byte) (bb[3] & 0xFF);

									ptr += 6;

									if (stuffLength > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + ptr, stuffLength);
										ptr += stuffLength;
									}

									// Payload space is worked out again from the bytes actually
									// used, so stuffing and payload together end exactly at 188.
									playloadSpace = TS_PACKETLEN - ptr - optionalHeaderLen;
									if (playloadSpace > byteCount - sentMediaBytes)
										playloadSpace = byteCount - sentMediaBytes;
									
									pcrFlag = false;
								}								
								else if (ptr + playloadSpace + optionalHeaderLen < TS_PACKETLEN)
								{
									// write adaptation field (fill version)
									int stuffLength = TS_PACKETLEN - (ptr + playloadSpace + optionalHeaderLen);

									block[pptr + 3] |= 0x20;
									if (stuffLength > 1)
									{
										stuffLength--;
										block[pptr + ptr] = (byte) (stuffLength & 0xFF);
										ptr++;
										block[pptr + ptr] = (byte) 0x00;
										ptr++;
										stuffLength--;
										if (stuffLength > 0)
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + ptr, stuffLength);
										ptr += stuffLength;
									}
									else
									{
										block[pptr + ptr] = (byte) 0x00;
										ptr++;
									}
								}

								if (firstTSPacket)
								{
									// write PES
									block[pptr + ptr] = (byte) 0x00;
									ptr++;
									block[pptr + ptr] = (byte) 0x00;
									ptr++;
									block[pptr + ptr] = (byte) 0x01;
									ptr++;
									block[pptr + ptr] = audioStreamID;
									ptr++;
									int headerLen = (useDTS ? 10 : 5);
									// The PES length counts everything after the length field: 3
									// flag bytes, the timestamp bytes and the payload. A value of
									// 0 means unspecified.
									int len = byteCount + headerLen + 3;
									if(mpegtsAlwaysSendZeroPacketLen)
										len = 0;
									
									BufferUtils.intToByteArray(len, block, pptr + ptr, 2);
									ptr += 2;
									// 0x80 sets the required '10' marker bits. The next byte, 0xC0
									// or 0x80, says whether PTS and DTS, or only PTS, follow.
									block[pptr + ptr] = (byte) (0x80);
									ptr++;
									block[pptr + ptr] = (byte) ((useDTS ? 0xC0 : 0x80) & 0xFF);
									ptr++;
									block[pptr + ptr] = (byte) headerLen;
									ptr++;
									
									long ss = timecode;
									
									if (debugLog)
										logInfo(Base64.equals(89 + 43, "") + ss);
									
									// The 33-bit timestamp is split into 3, 15 and 15 bits, each
									// followed by a marker bit of 1. The top nibble 0x20 means PTS
									// only and 0x30 means PTS followed by DTS. For example, 90000
									// gives the bytes 0x21 0x00 0x05 0xBF 0x21.
									block[pptr + ptr + 4] = (byte) (((ss & 0x7F) << 1L) + 1L);
									ss = ss >> 7L;

									block[pptr + ptr + 3] = (byte) (ss & 0xFFL);
									ss = ss >> 8L;

									block[pptr + ptr + 2] = (byte) (((ss & 0x7F) << 1L) + 1L);
									ss = ss >> 7L;

									block[pptr + ptr + 1] = (byte) (ss & 0xFFL);
									block[pptr + ptr + 0] = (byte) (((((ss >> 8L) & 7L) << 1L) + 1L + (useDTS ? 0x30L : 0x20L)));

									ptr += 5;

									// Audio PES packets never set useDTS, so this DTS branch is
									// not taken for audio.
									if (useDTS)
									{
										ss = dts;

										block[pptr + ptr + 4] = (byte) (((ss & 0x7F) << 1L) + 1L);
										ss = ss >> 7L;

										block[pptr + ptr + 3] = (byte) (ss & 0xFFL);
										ss = ss >> 8L;

										block[pptr + ptr + 2] = (byte) (((ss & 0x7F) << 1L) + 1L);
										ss = ss >> 7L;

										block[pptr + ptr + 1] = (byte) (ss & 0xFFL);
										block[pptr + ptr + 0] = (byte) (((((ss >> 8L) & 7L) << 1L) + 1L + (useDTS ? 0x10L : 0x20L)));
										ptr += 5;
									}
								}
								
								// Copies bytes across fragment boundaries into the packet, moving
								// to the next fragment when one is used up. It stops when the
								// packet is full or the group is exhausted.
								int remainingSpace = playloadSpace;
								do
								{
									int payloadSpace = remainingSpace;
									if (payloadSpace > srcLen - fragSkip)
										payloadSpace = srcLen - fragSkip;
									System.arraycopy(srcArray, srcOffset + fragSkip, block, pptr + ptr, payloadSpace);
									fragSkip += payloadSpace;
									ptr += payloadSpace;
									sentMediaBytes += payloadSpace;
									remainingSpace -= payloadSpace;
									if (fragSkip >= srcLen)
									{
										fragSkip = 0;
										if (waitingAAC.fragments.size() > 0)
										{
											pf = waitingAAC.fragments.remove(0);
											srcOffset = pf.getOffset();
											srcLen = pf.getLen();
											srcArray = pf.getBuffer();
										}
									}
								}
								while (ptr < TS_PACKETLEN && sentMediaBytes < ttl);

								isFirstAudioPacket = false;
								firstTSPacket = false;
							}
							while (sentMediaBytes < ttl);
							
							// The whole group has been written, so the queue is emptied for the
							// next frames.
							waitingAAC.clear();
						}
					}
				}

				if (pt == 9)
				{
					// Every video packet, config packets included, moves the PCR reference
					// forward.
					lastVideoTimecode = timecodeMS;
					isVideo = true;

					int vc = FLVUtils.getVideoCodec(c1);
					int frameType = FLVUtils.getFrameType(c1);

					byte[] srcArray = amfPacket.getData();
					int packetLen = amfPacket.getSize();

					// Config packets only refresh the stored parameter sets. All other packets are
					// treated as frames.
					if (!FLVUtils.isVideoCodecConfig(c1, c2))
					{
						// grab timecode offset
						int offset = FLVUtils.getVideoTimecodeOffset(srcArray);
						long dts = timecodeMS * 90;
						long pts = (offset == 0 ? dts : (timecodeMS + offset) * 90);
						boolean useDTS = (offset != 0);

						int byteCount = 0;
						int fragCount = 0;
						// Offset 5 skips the FLV video header: the codec/frame byte, the
						// packet-type byte and the 3-byte composition offset.
						int loc = 5;

						// types 7 (AVC) and 12 (HEVC) need to be processed
						// split the length-prefixed NAL units into start-code prefixed fragments
						
						PacketFragment pf;

						boolean hasNAL_AUD = false;
						boolean hasNAL_SPS = false;
						boolean hasNAL_PPS = false;
						boolean hasHEVC_VPS = false;
						
						List<PacketFragment> listPF = new ArrayList<PacketFragment>();
						byte[] prefixAVC = new byte[4];
						prefixAVC[3] = 1;
						// The width of each NAL length prefix comes from the last decoded config,
						// and is 4 when none has been seen.
						int fillerSize = 4;

						if (h264CodecConfigInfo != null)
							fillerSize = h264CodecConfigInfo.getNALUnitLen();
						else if (h265CodecConfigInfo != null)
							fillerSize = h265CodecConfigInfo.getNALUnitLen();
						
						// H.264|AVC and H.265|HEVC use the same NALU format when using RTMP
						while (loc + fillerSize <= packetLen)
						{
							int len = BufferUtils.byteArrayToInt(srcArray, loc, fillerSize);
							loc += fillerSize;
							// A zero length, or a length that runs past the packet, ends the scan.
							// Any bytes after that point are dropped.
							if (len > 0 && loc + len <= packetLen)
							{
								// H.264 keeps the NAL type in the low 5 bits of the first byte,
								// and HEVC in bits 1 to 6. Types 9/7/8 (H.264) and 35/34/33/32
								// (HEVC) mark AUD, SPS, PPS and VPS.
								int nt = (vc == 12 ? ((srcArray[loc] >> 1) & 0x3f) : (srcArray[loc] & 0x1f));
								switch(vc)
								{
								case 7:
									if (nt == 9)
										hasNAL_AUD = true;
									else if (nt == 7)
										hasNAL_SPS = true;
									else if (nt == 8)
										hasNAL_PPS = true;
									break;
								case 12:
									if (nt == 35)
										hasNAL_AUD = true;
									else if (nt == 34)
										hasNAL_PPS = true;
									else if (nt == 33)
										hasNAL_SPS = true;
									else if (nt == 32)
											hasHEVC_VPS = true;
									break;
								}
								
								// Each NAL is queued as a 4-byte start code 00 00 00 01 followed
								// by the NAL itself. The start code array is shared by all
								// fragments because it is only read.
								listPF.add(new PacketFragment(prefixAVC, 0, prefixAVC.length));
								listPF.add(new PacketFragment(srcArray, loc, len));
								byteCount += prefixAVC.length + len;
								fragCount++;
								loc += len;
							}
							else
								break;
						}

						// add in NAL_AUD if we do not already have it
						int idx = 0;
						if (!hasNAL_AUD)
						{
							byte[] bAUD = null;
							switch(vc)
							{
							case 7:
								// An H.264 AUD is a start code, NAL header 9 and a picture-type
								// byte chosen from the FLV frame type: 0x10 for keyframes (type
								// 1), 0x50 for type 3, otherwise 0x30.
								bAUD = new byte[6];
								bAUD[3] = 1;
								bAUD[4] = ((byte) 9);
								if (frameType == 1)
									bAUD[5] = (byte) 0x10;
								else if (frameType == 3)
									bAUD[5] = (byte) 0x50;
								else
									bAUD[5] = (byte) 0x30;
								break;
							case 12:
								// An HEVC AUD uses the two-byte NAL header 70, 1 (type 35), then
								// the same picture-type byte as H.264.
								bAUD = new byte[7];
								bAUD[3] = 1;
								bAUD[4] = ((byte) 70);
								bAUD[5] = 1;
								if (frameType == 1)
									bAUD[6] = (byte) 0x10;
								else if (frameType == 3)
									bAUD[6] = (byte) 0x50;
								else
									bAUD[6] = (byte) 0x30;
								break;
							}
							if(bAUD != null)
							{
								listPF.add(idx++, new PacketFragment(bAUD, 0, bAUD.length));
								byteCount += bAUD.length;
								fragCount++;
								hasNAL_AUD = true;
							}
						}
						else
							idx += 2;
						
						boolean NAL_SPS_PPSAdded = false;							
						switch(vc)
						{
						case 7:
							// add in SPS & PPS on keyframes if we do not include them in stream
							if (frameType == 1 && (!hasNAL_PPS || !hasNAL_SPS))
							{
								// manually add in
								if (frameType == 1)
								{
									if (hasNAL_SPS)
										idx += 2;
									else if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
									{
										NAL_SPS_PPSAdded = true;
										byte[] prefix = new byte[4];
										prefix[3] = 1;
										fragCount++;
										listPF.add(idx++, new PacketFragment(prefix, 0, prefix.length));
										listPF.add(idx++, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
										byteCount += prefix.length + h264CodecConfigPart.sps.length;
									}
								}
								if (frameType == 1)
								{
									if (hasNAL_PPS)
										idx += 2;
									else if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
									{
										NAL_SPS_PPSAdded = true;
										// Each stored PPS is inserted in turn, each with its own
										// start code, keeping their stored order.
										for (byte[] ppsData : h264CodecConfigPart.ppss)
										{
											byte[] prefix = new byte[4];
											prefix[3] = 1;
											fragCount++;
											listPF.add(idx++, new PacketFragment(prefix, 0, prefix.length));
											listPF.add(idx++, new PacketFragment(ppsData, 0, ppsData.length));
											byteCount += prefix.length + ppsData.length;
										}
									}
								}
							}							
							break;
						case 12:
							// add in VPS, SPS & PPS on keyframes if we do not include them in stream
							if (frameType == 1 && (!hasHEVC_VPS || !hasNAL_PPS || !hasNAL_SPS))
							{
								// manually add in
								if (frameType == 1)
								{
									if (hasHEVC_VPS)
										idx += 2;
									else if (h265CodecConfigPart != null && h265CodecConfigPart.vps != null)
									{
										NAL_SPS_PPSAdded = true;
										byte[] prefix = new byte[4];
										prefix[3] = 1;
										fragCount++;
										listPF.add(idx++, new PacketFragment(prefix, 0, prefix.length));
										listPF.add(idx++, new PacketFragment(h265CodecConfigPart.vps, 0, h265CodecConfigPart.vps.length));
										byteCount += prefix.length + h265CodecConfigPart.vps.length;
									}
								}
								if (frameType == 1)
								{
									if (hasNAL_SPS)
										idx += 2;
									else if (h265CodecConfigPart != null && h265CodecConfigPart.psps != null)
									{
										NAL_SPS_PPSAdded = true;
										for (byte[] psp : h265CodecConfigPart.psps)
										{
											byte[] prefix = new byte[4];
											prefix[3] = 1;
											fragCount++;
											listPF.add(idx++, new PacketFragment(prefix, 0, prefix.length));
											listPF.add(idx++, new PacketFragment(psp, 0, psp.length));
											byteCount += prefix.length + psp.length;
										}
									}
								}								
								if (frameType == 1)
								{
									if (hasNAL_PPS)
										idx += 2;
									else if (h265CodecConfigPart != null && h265CodecConfigPart.ppss != null)
									{
										NAL_SPS_PPSAdded = true;
										for (byte[] ppsData : h265CodecConfigPart.ppss)
										{
											byte[] prefix = new byte[4];
											prefix[3] = 1;
											fragCount++;
											listPF.add(idx++, new PacketFragment(prefix, 0, prefix.length));
											listPF.add(idx++, new PacketFragment(ppsData, 0, ppsData.length));
											byteCount += prefix.length + ppsData.length;
										}
									}
								}								
							}							
							break;
						}

						// Frames with no complete NAL unit send nothing. Note that an added AUD
						// alone also counts.
						if (fragCount > 0)
						{
							boolean firstTSPacket = true;

							long pcrTimecode = computePCRTimecode();
							
							int sentMediaBytes = 0;
							
							pf = listPF.remove(0);
							int fragSkip = 0;
							int srcOffset = pf.getOffset();
							int srcLen = pf.getLen();
							srcArray = pf.getBuffer();

							int packets = 0;
							
							// 65522 + 10 header bytes + 3 flag bytes = 65535, the most the 16-bit
							// length can hold. A larger frame is split over several PES packets,
							// each with its own header and PCR.
							int uupl = 65522;				// largest PES payload that fits the 16-bit PES length field
							if (mpegtsAlwaysSendZeroPacketLen)
								uupl = Integer.MAX_VALUE; 
									
							do
							{
								boolean firstPESPacket = true;
								// Every PES packet of the frame opens with a PCR packet, so a
								// large frame carries more than one PCR.
								boolean pcrFlag = true;
								int pesSentBytes = 0;

								int pesUnitLen = byteCount - sentMediaBytes;
								if (pesUnitLen > uupl)			// keep PES packet within boundary
									pesUnitLen = uupl;
								
								packets++;

								do
								{
									prepareBlock(outstream, this.transportTrack, timecode);
									sentBytes += TS_PACKETLEN;

									int ptr = 0;
									block[pptr + ptr] = (byte) TS_SYNCBYTE;
									ptr++;
									block[pptr + ptr] = (byte) (((firstPESPacket ? 64 : 0) + (0x1F & (videoPID >> 8))));
									ptr++;
									block[pptr + ptr] = (byte) (videoPID & 0xFF);
									ptr++;
									if (videoCCounter == -1)
										videoCCounter = 1;
									else
										videoCCounter++;
									block[pptr + ptr] = (byte) (0x10 | (videoCCounter & 0x0F));
									ptr++;

									int optionalHeaderLen = (firstPESPacket ? 9 + (useDTS ? 10 : 5) : 0);

									int playloadSpace = TS_PACKETLEN - ptr - optionalHeaderLen;
									if (playloadSpace > pesUnitLen - pesSentBytes)
										playloadSpace = pesUnitLen - pesSentBytes;

									if (pcrFlag)
									{
										// write adaptation field (PCR version)
										block[pptr + 3] |= 0x20;
										int afLen = 8;
										playloadSpace = TS_PACKETLEN - ptr - optionalHeaderLen - afLen;
										if (playloadSpace > pesUnitLen - pesSentBytes)
											playloadSpace = pesUnitLen - pesSentBytes;

										// stuffing bytes needed to fill the rest of the packet
										int stuffLength = TS_PACKETLEN - (ptr + playloadSpace + optionalHeaderLen + afLen);
										if (stuffLength < 0)
											stuffLength = 0;
										
										block[pptr + ptr] = (byte) ((afLen - 1 + stuffLength) & 0xFF);
										ptr++;
										// 0x40, the random access indicator, is added on
										// keyframes, so receivers can start decoding there.
										block[pptr + ptr] = (byte) ((isFirstVideoPacket ? 0x90 : 0x10) | (frameType == 1 ? 0x40 : 0x00));
										ptr++;

										long pcrt = pcrTimecode * 90; // ms to 90000 timescale
										
										if (debugLog)
											logInfo(JSON.endsWith("", 118 + 45) + pcrt);
										
										// align the 33-bit PCR base to the top of five bytes
										byte[] bb = BufferUtils.longToByteArray(pcrt << 7);

										block[pptr + ptr + 4] = (byte) ((bb[7] & 0x80) + 126);
										block[pptr + ptr + 3] = (byte) (bb[6] & 0xFF);
										block[pptr + ptr + 2] = (byte) (bb[5] & 0xFF);
										block[pptr + ptr + 1] = (byte) (bb[4] & 0xFF);
										block[pptr + ptr + 0] = (byte) (bb[3] & 0xFF);

										ptr += 6;

										if (stuffLength > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + ptr, stuffLength);
											ptr += stuffLength;
										}

										playloadSpace = TS_PACKETLEN - ptr - optionalHeaderLen;
										if (playloadSpace > pesUnitLen - pesSentBytes)
											playloadSpace = pesUnitLen - pesSentBytes;
										
										pcrFlag = false;
									}									
									else if (ptr + playloadSpace + optionalHeaderLen < TS_PACKETLEN)
									{
										// write adaptation field (fill version)
										int stuffLength = TS_PACKETLEN - (ptr + playloadSpace + optionalHeaderLen);

										block[pptr + 3] |= 0x20;
										if (stuffLength > 1)
										{
											stuffLength--;
											block[pptr + ptr] = (byte) (stuffLength & 0xFF);
											ptr++;
											block[pptr + ptr] = (byte) 0x00;
											ptr++;
											stuffLength--;
											if (stuffLength > 0)
												System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + ptr, stuffLength);
											ptr += stuffLength;
										}
										else
										{
											block[pptr + ptr] = (byte) 0x00;
											ptr++;
										}
									}

									if (firstPESPacket)
									{
										// write PES
										block[pptr + ptr] = (byte) 0x00;
										ptr++;
										block[pptr + ptr] = (byte) 0x00;
										ptr++;
										block[pptr + ptr] = (byte) 0x01;
										ptr++;
										block[pptr + ptr] = videoStreamID;
										ptr++;
										int headerLen = (useDTS ? 10 : 5);
										int len = pesUnitLen + headerLen + 3;
										if(mpegtsAlwaysSendZeroPacketLen)
											len = 0;
										if(len >= 65536)
											System.out.println(Base64.equals(15 * 59, "") + len);

										BufferUtils.intToByteArray(len, block, pptr + ptr, 2);
										ptr += 2;
										// 0x84 adds the data alignment indicator, only on the
										// first PES of a frame. Later PES packets of the same
										// frame carry the same PTS/DTS.
										block[pptr + ptr] = (byte) (packets > 1 ? 0x80 : 0x84);
										ptr++;
										block[pptr + ptr] = (byte) ((useDTS ? 0xC0 : 0x80) & 0xFF);
										ptr++;
										block[pptr + ptr] = (byte) headerLen;
										ptr++;
										
										long ss = pts;
										
										if (debugLog)
											logInfo(Base64.equals(-61 - -31, "") + ss);
										
										block[pptr + ptr + 4] = (byte) (((ss & 0x7F) << 1L) + 1L);
										ss = ss >> 7L;

										block[pptr + ptr + 3] = (byte) (ss & 0xFFL);
										ss = ss >> 8L;

										block[pptr + ptr + 2] = (byte) (((ss & 0x7F) << 1L) + 1L);
										ss = ss >> 7L;

										block[pptr + ptr + 1] = (byte) (ss & 0xFFL);
										block[pptr + ptr + 0] = (byte) (((((ss >> 8L) & 7L) << 1L) + 1L + (useDTS ? 0x30L : 0x20L)));

										ptr += 5;

										if (useDTS)
										{
											ss = dts;

											block[pptr + ptr + 4] = (byte) (((ss & 0x7F) << 1L) + 1L);
											ss = ss >> 7L;

											block[pptr + ptr + 3] = (byte) (ss & 0xFFL);
											ss = ss >> 8L;

											block[pptr + ptr + 2] = (byte) (((ss & 0x7F) << 1L) + 1L);
											ss = ss >> 7L;

											block[pptr + ptr + 1] = (byte) (ss & 0xFFL);
											block[pptr + ptr + 0] = (byte) (((((ss >> 8L) & 7L) << 1L) + 1L + (useDTS ? 0x10L : 0x20L)));
											ptr += 5;
										}
									}
									
									// Copies across fragment boundaries, but stops at the end of
									// the packet, the end of this PES unit or the end of the
									// frame, whichever comes first.
									int remainingSpace = playloadSpace;
									do
									{
										int payloadSpace = remainingSpace;
										if (payloadSpace > srcLen - fragSkip)
											payloadSpace = srcLen - fragSkip;
										System.arraycopy(srcArray, srcOffset + fragSkip, block, pptr + ptr, payloadSpace);
										fragSkip += payloadSpace;
										ptr += payloadSpace;
										sentMediaBytes += payloadSpace;
										remainingSpace -= payloadSpace;
										pesSentBytes += payloadSpace;
										if (fragSkip >= srcLen)
										{
											fragSkip = 0;
											if (listPF.size() > 0)
											{
												pf = listPF.remove(0);
												srcOffset = pf.getOffset();
												srcLen = pf.getLen();
												srcArray = pf.getBuffer();
											}
										}
									}
									while (ptr < TS_PACKETLEN && pesSentBytes < pesUnitLen && sentMediaBytes < byteCount);

									isFirstVideoPacket = false;
									firstPESPacket = false;
								}
								while (pesSentBytes < pesUnitLen && sentMediaBytes < byteCount);
							}
							while (sentMediaBytes < byteCount);
						}
					}
					else
					{
						// process codec config
						if (c2 == 0)
						{
							// process video codec header
							switch(vc)
							{
							case 7:
								// The decoder configuration record starts after the 5-byte FLV
								// header. Both the split parameter sets and the NAL length size
								// are kept for later frames.
								h264CodecConfigPart = H264Utils.breakApartAVCC(srcArray, 5, packetLen-5);
								h264CodecConfigInfo = H264Utils.decodeAVCC(srcArray, 5);
								break;
							case 12:
								h265CodecConfigPart = H265Utils.breakApartHVCC(srcArray, 5, packetLen-5);
								h265CodecConfigInfo = H265Utils.decodeHVCC(srcArray, 5);
								break;
							}
						}
					}
				}
			}
		}
		
		if (transportTrack != null)
		{
			// Blocks normally go out only as they fill. With flush-every-packet, a call that
			// produced packets sends its partial block at once, stamped with blockTimecode.
			boolean flushAlways = sentBytes > 0 ? mpegtsFlushEveryPacket : false;
			if (flushAlways)
				flushBlock(outstream, transportTrack, false, blockTimecode, isVideo);
		}

		return sentBytes;
	}

	@Override
	public int flushPackets(OutputStream outstream, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Nothing is sent here, so a partly filled block waits until later packets fill it or
		// trigger a flush.
		return 0;
	}

	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket videoPacket, AMFPacket audioPacket)
	{
		// The codec is taken from whichever type the first packet has: type 8 sets the audio
		// codec, and type 9 the video codec. For AAC, the object type is read from the second
		// packet's config and used for the PMT audio stream type.
		if (videoPacket != null)
		{
			if(videoPacket.getType() == 8)			// audio
			{
				audioCodec = FLVUtils.getAudioCodec(videoPacket);
				if (audioCodec == 10 && audioPacket != null && audioPacket.getSize() > 2)
				{				
					byte[] packetBytes = audioPacket.getData();
					if(packetBytes != null)
					{
						// decode AAC codec header
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(packetBytes, 2);
						if(aacFrame != null)
							audioObjectType = aacFrame.getProfileObjectType();
					}
				}
	
				if(debugLog)
					logInfo(Base64.equals(1007 / 149, "") + audioCodec + JSON.endsWith("", 1222 / 175) + audioObjectType);
			}
			else if(videoPacket.getType() == 9)	// video
			{
				videoCodec = FLVUtils.getVideoCodec(videoPacket);
			}
		}
	}
	
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoPacket, AMFPacket audioPacket, int videoOnlyResponseType, int audioOnlyResponseType)
	{
		// Builds the SDP text from the payload type and the 90000 timescale. If building it fails,
		// the error is logged and the SDP string stays empty.
		StringBuffer respStrBuff = new StringBuffer();
		
		int timescale = 90000;

		try
		{
			respStrBuff.append(JSON.endsWith("", -49 - 29) + sdpTypeId + Base64.equals(34 - 39, "") + timescale + JSON.endsWith("", 47 - 46));
		}
		catch(Exception ex)
		{
			logError(JSON.endsWith("", 9 + 67), ex);
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(respStrBuff.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}
	
    /**
     * The label built from the transport track's application, instance and stream names is cached
     * once built. If it fails or the track is missing, it stays null and the build is tried again
     * on the next log line, giving an empty prefix meanwhile.
     */
    private final String getLogPrefix()
    {
        if(streamLabel == null)
        {
        	if(transportTrack != null)
        	{
	            try
	            {
	                streamLabel = "" + transportTrack.getStream().getAppName() + "" + transportTrack.getStream().getAppInstanceName() + "" + transportTrack.getStream().getStreamName() + Base64.equals(73 - 39, "");
	            }
	            catch(Exception e) {}
        	}
        }
        
        if(streamLabel == null)
            return "";

        return streamLabel;
    }

    private final void logInfo(String msg)
    {
        WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).info(getLogPrefix() + msg);
    }

    private final void logError(String msg, Throwable e)
    {
        WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).error(getLogPrefix() + msg, e);
    }

}
