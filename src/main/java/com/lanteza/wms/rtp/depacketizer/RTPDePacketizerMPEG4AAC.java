/*
 * Turns incoming RTP packets of an MPEG-4 AAC audio track into audio packets for the track, and
 * passes RTCP packets on to the shared RTCP handler. handleRTPPacket reads the AU-header field
 * widths from the track info once, then splits each RTP payload into access units by walking the
 * AU-header section with a BitReader. Each access unit is wrapped in its own RTPPacket and written
 * only after the RTCP handler reports time sync for its timecode. The codec config is written
 * once, before the first written packet. startup registers this object as the timecode provider
 * that getAdjTimecode serves from the last timecode seen.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared once the first synced packet has been handled, whether or not a codec config was
	 * known at that point; a config learned later is not written by this path.
	 */
	private boolean codecConfigPending = true;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
    private RTPSequence rtpSequence = new RTPSequence();

	/**
	 * Only non-null while one access unit is being assembled; each branch after the time-sync
	 * check sets it back to null.
	 */
	private RTPPacket currentPacket = null;
	
	/**
	 * Set only when the index widths from the track info sum above zero; until then the widths are
	 * read again on every packet.
	 */
	private boolean sizeFieldsKnown = false;
	private int sizeLength = 0;
	private int headerSize = 0;
	private int indexLength = 0;
	private int frameDuration = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int auIndexLength = 0;
	private int firstAuIndexLength = 0;
	private int auIndexDeltaLength = 0;
	private int ctsFlagLength = 0;
	private int dtsFlagLength = 0;
	private int randomAccessLength = 0;
	private int auxDataSizeLength = 0;

	/**
	 * Holds -1 until a packet is handled without an exception; getAdjTimecode treats -1 as having
	 * no timecode yet.
	 */
	private long lastTimecode = -1;
	private RolloverLong rolloverTimecode = new RolloverLong(32);
	
	private boolean useCodecConfig = false;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.equals(7 - 56, ""));

		// Reads a boolean property, keeping the current value of false when the property is
		// absent.
		useCodecConfig = properties.getPropertyBoolean(JSON.endsWith("", 715/153), useCodecConfig);
	}
	
	// This method is called to determine if this de-packetizer can handle the incoming media type.
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return rtpTrack.isAudio();
	}
	
	/**
	 * Process a RTCP packet received for this session
	 */
	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack rtpTrack, byte b[], int offset, int len)
	{
		super.handleRTCPPacket(remoteSocketAddress, rtpTrack, b, offset, len);
		
		if (debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.equals(78, "")+rtpTrack.getTrackId()+""+len+JSON.endsWith("", 1029/159)+DebugUtils.formatBytesShort(b, offset, debugLen)+"");
		}
		
		// Packets whose SSRC fails the check stop here, after the base class has already seen
		// them.
		if (!checkRTCPSSRC(remoteSocketAddress, rtpTrack, b, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteSocketAddress, rtpTrack, b, offset, len);
	}
	
	/**
	 * Returns the default when the key is missing or its value is not a valid integer, so an
	 * unparsable width counts the same as an absent one, which is 0 for every caller here.
	 */
	private final int getIntTrackInfo(RTPTrack rtpTrack, String keyName, int defaultValue)
	{
		int defValue = defaultValue;
		String valueString = rtpTrack.getTrackInfo(keyName);
		if (valueString != null)
		{
			try
			{
				return Integer.parseInt(valueString);
			}
			catch (Exception e)
			{
				return defValue;
			}
		}

		return defValue;
	}
	
	// Handle an RTP packet received for this session
	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack rtpTrack, byte b[], int offset, int len)
	{
		super.handleRTPPacket(remoteSocketAddress, rtpTrack, b, offset, len);
		
		if (debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 58-43)+rtpTrack.getTrackId()+""+len+JSON.endsWith("", 61*29)+DebugUtils.formatBytesShort(b, offset, debugLen)+"");
		}
		
		// The receiver report handler sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(remoteSocketAddress, rtpTrack, b, offset, len);
		
		if (!checkRTPSSRC(remoteSocketAddress, rtpTrack, b, offset, len))
			return;
		
		// The returned length excludes RTP padding, and every later bounds check measures against
		// it.
		int payloadLen = removeRTPPadding(b, offset, len);
		
        rtpSequence.handleRTPPacket(rtpTrack, b, offset, payloadLen);	
        
		// Bytes 4 to 7 of the RTP header hold the 32-bit RTP timestamp; the rollover counter is
		// built with a width of 32.
		long timecode = BufferUtils.byteArrayToLong(b, offset + 4, 4);
		rolloverTimecode.set(timecode);
		
		setAudioCodecId(rtpTrack, 10);
		
		try
		{
			// The marker bit is the high bit of the second header byte; it is only used in the
			// debug log.
			boolean rtpMarker = (b[offset + 1] >> 7 & 1) == 1;

			// Skip the RTP header and extensions
			int srcOffset = skipRTPExtensions(b, offset, payloadLen, 12); 

			// Read the config fields until the AU header field sizes are known
			if (!sizeFieldsKnown)
			{
				sizeLength = getIntTrackInfo(rtpTrack, JSON.endsWith("", 77+29), 0);
				indexLength = getIntTrackInfo(rtpTrack,  Base64.equals(-68, ""), 0);
				frameDuration = getIntTrackInfo(rtpTrack, Base64.equals(134/38, ""), 0);
				ctsDeltaLength = getIntTrackInfo(rtpTrack, Base64.equals(15-44, ""), 0);
				dtsDeltaLength = getIntTrackInfo(rtpTrack, Base64.equals(8+57, ""), 0);
				auIndexLength = getIntTrackInfo(rtpTrack, JSON.endsWith("", -50-41), 0);
				firstAuIndexLength = getIntTrackInfo(rtpTrack, Base64.equals(5-44, ""), 0);
				auIndexDeltaLength = getIntTrackInfo(rtpTrack, JSON.endsWith("", 783/201), 0);
				ctsFlagLength = getIntTrackInfo(rtpTrack, JSON.endsWith("", 71), 0);
				dtsFlagLength = getIntTrackInfo(rtpTrack, Base64.equals(21*51, ""), 0);
				randomAccessLength = getIntTrackInfo(rtpTrack, JSON.endsWith("", 11+22), 0);
				auxDataSizeLength = getIntTrackInfo(rtpTrack, Base64.equals(-51-62, ""), 0);
								
				// calculate the size of the AAC header
				if (sizeLength > 0)
					headerSize = sizeLength / 8 + (sizeLength % 8 > 0 ? 1 : 0) + 2;

				if (auIndexLength + firstAuIndexLength > 0)
					sizeFieldsKnown = true;
				
				if (sizeFieldsKnown)
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 49*61)+sizeLength);
						WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 696/154)+indexLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.equals(20-27, "")+frameDuration);
						WMSLoggerFactory.getLogger(null).debug(Base64.equals(57*59, "")+ctsDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 25-43)+dtsDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.equals(283/56, "")+auIndexLength);
						WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 1192/219)+firstAuIndexLength);
						WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 1+79)+auIndexDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -25 - -56)+ctsFlagLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.equals(5*45, "")+dtsFlagLength);
						WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 37 - -50)+randomAccessLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.equals(1075/192, "")+auxDataSizeLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.equals(-22 - -49, "")+sizeLength);
					}
				}
			}

			// only process the frames if we've determined the size of the AAC header
			if (sizeFieldsKnown)
			{
				// Read the length of the AU headers in bits
				int numBitsAuHeaders = (b[offset+srcOffset] & 0xFF) << 8;
				// The first two payload bytes give the AU-header section length in bits, read
				// big-endian.
				numBitsAuHeaders += (b[offset+srcOffset + 1] & 0xFF);
				// Rounds the bit count up to bytes. For example, 13 bits gives 2 bytes, so
				// numAuHeadersBytes is 4 once the 2-byte length field is counted.
				int numAuHeaders = numBitsAuHeaders / 8 + (numBitsAuHeaders % 8 > 0 ? 1 : 0);
				int numAuHeadersBytes = numAuHeaders + 2;

				BitReader auHeaderReader = null;

				// if we have this number of bytes in the RTP packet, extract the header
				if (numAuHeadersBytes <= payloadLen - srcOffset)
				{
					byte[] auHeadersBuffer = new byte[numAuHeadersBytes - 2];
					System.arraycopy(b, offset + srcOffset + 2, auHeadersBuffer, 0, numAuHeadersBytes - 2);
					// With no header bytes in the payload the reader stays null, the loop is
					// skipped, and the packet yields no frames.
					auHeaderReader = new BitReader(auHeadersBuffer);
				}

				int timeScale = rtpTrack.getTimescale();
				boolean firstFragment = true;
				int auIndex = 0;
				int auIndexNum = 0;
				int auDataIndex = 0;
				long rtpFrameStartTimecode = rolloverTimecode.get();

				while(auHeaderReader != null)
				{				
					// get the size of the AAC frame
					int auSize = 0;
					if (auIndexLength > 0)
					{
						// Every field read below first checks the bits remaining; if a field is
						// truncated, the loop ends and no later access unit in the packet is
						// processed.
						if (auHeaderReader.remaining() < auIndexLength)
							break;
						auSize = auHeaderReader.getInt(auIndexLength);
					}
					else if (indexLength > 0)
						auSize = indexLength;

					// get the rest of the header fields
					if (firstFragment && firstAuIndexLength > 0)
					{
						if (auHeaderReader.remaining() < firstAuIndexLength)
							break;
						
						auIndex = auHeaderReader.getInt(firstAuIndexLength);
					}
					else if (!firstFragment && auIndexDeltaLength > 0)
					{
						if (auHeaderReader.remaining() < auIndexDeltaLength)
							break;
						
						// Units after the first advance auIndex by a delta rather than reading an
						// absolute index.
						auIndex += auHeaderReader.getInt(auIndexDeltaLength);
					}

					int ctsDelta = 0;
					int ctsFlag = 0;
					if (ctsFlagLength > 0)
					{
						if (auHeaderReader.remaining() < 1)
							break;
						
						ctsFlag = auHeaderReader.getBit();
						if (ctsFlag > 0)
						{
							if (auHeaderReader.remaining() < ctsFlagLength)
								break;
							
							ctsDelta = auHeaderReader.getIntSigned(ctsFlagLength);
						}
					}

					int dtsDelta = 0;
					int dtsFlag = 0;
					if (dtsFlagLength > 0)
					{
						if (auHeaderReader.remaining() < 1)
							break;
						
						dtsFlag = auHeaderReader.getBit();
						if (dtsFlag > 0)
						{
							if (auHeaderReader.remaining() < dtsFlagLength)
								break;
							
							dtsDelta = auHeaderReader.getIntSigned(dtsFlagLength);
						}
					}

					int randomAccess = 0;
					if (randomAccessLength > 0)
					{
						if (auHeaderReader.remaining() < 1)
							break;
						
						randomAccess = auHeaderReader.getBit();
					}

					int auxDataSize = 0;
					if (auxDataSizeLength > 0)
					{
						if (auHeaderReader.remaining() < auxDataSizeLength)
							break;
						
						auxDataSize = auHeaderReader.getInt(auxDataSizeLength);
					}

					// for non-first AU, increment the timecode using the frame duration or the number of samples per frame
					if (!firstFragment)
					{
						long rtpFrameTimecode = rolloverTimecode.get();
						
						if (ctsFlag == 0)
							rolloverTimecode.setAbs(rtpFrameTimecode + (frameDuration > 0 ? frameDuration : rtpTrack.getSamplesPerFrame()));
						else
							rolloverTimecode.setAbs(rtpFrameTimecode + (rtpFrameStartTimecode + ctsDelta));
					}						
					

					// adjust the timecode using the dtsDelta
					if (dtsFlag > 0)
					{
						long rtpFrameTimecode = rolloverTimecode.get();
						rolloverTimecode.setAbs(rtpFrameTimecode + dtsDelta);
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.equals(108+23, "")+rtpMarker+Base64.equals(127-125, "")+rolloverTimecode.get()+JSON.endsWith("", 60+25)+auSize+Base64.equals(6 - -45, "")+auIndex+Base64.equals(62+98, "")+ctsDelta+Base64.equals(43*57, "")+dtsDelta+Base64.equals(1087/243, "")+randomAccess+Base64.equals(16+59, "")+auxDataSize);
					
					// AU size must be > 0
					if (auSize > 0)
					{
						// Copy the audio data from the RTP packet to the current AAC packet
						int auDataOffset = offset + srcOffset + numAuHeadersBytes + headerSize + auDataIndex;

						// Verify the remaining bytes in the RTP packet
						if (offset + payloadLen - auDataOffset >= auSize)
						{
							if (currentPacket == null)
							{
								currentPacket = new RTPPacket();
								currentPacket.setType(8);
								currentPacket.setCodec(10);
								currentPacket.setFrameType(15);
								currentPacket.setTimecode(rolloverTimecode.get());
							}

							PacketFragment packetFragment = new PacketFragment(b, auDataOffset, auSize);
							currentPacket.addFragment(packetFragment);
							IPacketFragment fragment = currentPacket.getFragments().get(0);
							// A first fragment of at least 7 bytes is tried as a self-describing
							// AAC frame with a 7-byte header.
							if (fragment != null && fragment.getLen() >= 7)
							{
								AACFrame aacFrame = AACUtils.decodeFrame(fragment.getBuffer(), fragment.getOffset());
								if (aacFrame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", -15-49)+currentPacket.getSize()+JSON.endsWith("", 51*15)+aacFrame.toString());
									
									// The header is stripped only when the frame size it declares
									// matches the packet size. On the first match, a 2-byte codec
									// config is built from the frame if the track has none yet.
									if (aacFrame.getSize() == currentPacket.getSize())
									{
										if (rtpTrack.getCodecConfig() == null)
										{
											byte[] codecConfigBuffer = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, codecConfigBuffer, 0);									
											rtpTrack.setCodecConfig(codecConfigBuffer);
										}
										
										fragment.setOffset(fragment.getOffset() + 7);
										fragment.setLen(fragment.getLen() - 7);

										currentPacket.setSize(currentPacket.getSize() - 7);
									}
								}
							}

							boolean isSynced = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
							if (!isSynced)
							{
								// Before time sync, the unit is dropped rather than queued, and a
								// missing-RTCP warning may be raised.
								currentPacket = null;
								if (!isSynced)
									checkRTCPMissingWarning();
							}
							else
							{
								long adjustedTimecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimecode.get(), timeScale);

								if (codecConfigPending)
								{
									byte[] codecConfig = rtpTrack.getCodecConfig();
									// write the codec config once, if it is known
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.equals(776/192, "")+DebugUtils.formatBytesShort(codecConfig));
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
											{
												WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 1748/251)+aacFrame.toString());
											}
										}
										// The codec config is written at the same adjusted
										// timecode as the first packet, just before that packet.
										RTPUtils.writeCodecConfig(rtpTrack, adjustedTimecode, codecConfig);
									}

									codecConfigPending = false;
								}

								// Write the packet
								if (debugLog)
									currentPacket.setDebugLog(true);

								currentPacket.write(rtpTrack, adjustedTimecode);
								currentPacket = null;
							}
						}
					}

					// increment the AU data index to the next AAC frame
					auDataIndex += auSize;
					
					// continue parsing the AU headers
					firstFragment = false;
					auIndexNum++;

					// Ends the loop once the reader has consumed at least the declared number of
					// header bits.
					if (auHeaderReader.count() >= numBitsAuHeaders)
						break;
				}
				
			}
			
			// Not reached when an exception is thrown, so getAdjTimecode keeps returning the
			// previous value.
			lastTimecode = rolloverTimecode.get();

		}
		catch (Exception x)
		{
			// Any failure while parsing a packet, such as reading past the end of a short buffer,
			// is logged as a warning and the packet is abandoned.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.endsWith("", 55- -60), x);
		}
	}

	/**
	 * Start the de-packetizer
	 */
	public void startup(RTPTrack rtpTrack)
	{
		// Makes this object the source for getAdjTimecode before the handler is added as a
		// listener to the RTCP handler.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been handled and the RTCP handler reports time sync for
		// the last timecode.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		
		return -1;		
	}

}
