/*
 * Turns H.264 video tags into RTP payload blocks in the RFC 3984 format, and writes the SDP media
 * description for the track. Each media tag holds length-prefixed NAL units that follow a
 * five-byte header. Units that fit in one packet go out as they are or are packed together into
 * STAP-A packets. Larger units are cut into FU-A fragments. A codec-config tag is not sent; it
 * only updates the stored AVCC parts and info, which later supply the NAL length-field width, and
 * handleAMFPacket picks one of two packing strategies once and keeps it for the object's lifetime.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Upper limit on the NAL payload bytes in one RTP packet, not counting the 12-byte RTP header
	 * reserved at the front of every block.
	 */
	protected int maxPacketSize = 1360; 
	
	/**
	 * NAL units that the multi path has collected but not yet packed; each PacketFragment points
	 * into the current tag's buffer, so the list is emptied before that packet returns.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * When true, the multi path splits an oversized unit into evenly sized FU-A fragments instead
	 * of full-size fragments followed by a short tail.
	 */
	protected boolean isBalanced = true;
	/**
	 * Unit count and payload byte total that match the contents of pendingFragments;
	 * addAggregatedPendingBlock sizes its STAP-A block from these two values.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Timecode of the latest media tag, in track timescale units; stays -1 until the first one
	 * arrives.
	 */
	protected long lastTimecode = -1;


	/**
	 * Chooses the packing strategy; a boolean stream property can override it on the first packet.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;

	public RTPPacketizerRFC3984H264()
	{
		// Dynamic RTP payload type, used both in the SDP lines and when the pending blocks are
		// written.
		this.sdpTypeId = 97;
	}
	
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	/**
	 * The property is read only once, and only if the stream and its properties exist; inited is
	 * set in any case, so later calls never read it again.
	 */
	@Override
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket packet, long offset)
	{
		if(!inited)
		{
			if(stream != null)
			{
				WMSProperties props = stream.getProperties();
				if(props != null)
					singleOptimization = props.getPropertyBoolean(JSON.endsWith("",23*41), singleOptimization);
			}
			inited = true;
		}
		
		if(singleOptimization)
			return handleAMFPacketSingleOptimization(out, stream, track, packet, offset);
		
		return handleAMFPacketMultiOptimization(out, stream, track, packet, offset);
	}

	/**
	 * Packs units greedily in tag order: small units build up in pendingFragments until the next
	 * one would overflow a STAP-A, and each oversized unit first flushes that group and then
	 * becomes FU-A fragments, so the original unit order is kept.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket packet, long offset)
	{
		int totalSent = 0;
		
		// RTCP output is produced before the media for each tag and counts in the returned total.
		totalSent += rtcpSender.sendRTCP(out, this, stream, track,  packet, offset);
		
		try
		{
			// Tags shorter than nine bytes, too small for the header plus a four-byte length, send
			// nothing but RTCP.
			if (packet.getSize() >= 9)
			{
				byte buffer[] = packet.getData();

				int availBytes = packet.getSize();
				int fb = packet.getFirstByte();
				int sb = packet.getSecondByte();

				FLVUtils.getVideoCodec(fb);
				
				// An AVCC sequence header (second byte 0) replaces the stored config parts and
				// info; no RTP is sent for it.
				if(FLVUtils.isVideoCodecConfig(fb, sb))	// AVCC CODEC CONFIG PACKET
				{
					if (sb == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(buffer, 5, (availBytes-5));    		
						h264CodecConfigInfo = H264Utils.decodeAVCC(buffer, 5);
					}							
				}
				else if (!FLVUtils.isVideoCodecConfig(packet))
				{
					int timescale = track.getTimescale();
					// Converts milliseconds to track units: with offset 2000, a tag timecode
					// offset of 40 and timescale 90000, (2000+40)*90000/1000 gives 183600.
					long timecode = (offset + FLVUtils.getVideoTimecodeOffset(buffer))*timescale/1000L;
					lastTimecode  = timecode;
					
					int nalLenIdx = 0;
					// Four-byte NAL lengths are assumed until an AVCC record supplies the real
					// width.
					int nalLenSz = 4;
					if (h264CodecConfigInfo != null)
					{
						nalLenSz = h264CodecConfigInfo.getNALUnitLen();
					}
					
					// Skips the five header bytes that come before the first length prefix.
					int pos = 5;
					
					while(pos + nalLenSz <= availBytes)
					{
						int nalLen = BufferUtils.byteArrayToInt(buffer, pos+nalLenIdx, nalLenSz);
						pos += nalLenSz;
						
						// A zero or negative length, or one that runs past the tag, stops parsing;
						// the bytes after it are dropped.
						if (nalLen <= 0 || pos + nalLen > availBytes)
							break;
						
						// Units larger than maxPacketSize can't fit in one packet, so any waiting
						// group goes out first so that order is kept.
						if(nalLen > maxPacketSize)
						{
							if(pendingCount > 0)
							{
								addAggregatedPendingBlock(out, pendingCount, pendingSize, timecode);
								pendingCount = 0;
								pendingSize = 0;
							}
							
							if(isBalanced)
							{
								int fragSize = maxPacketSize - 2;
								// Fragment count uses the payload without the NAL header byte: for
								// nalLen 3000, 2999 bytes over 1358 per fragment round up to 3.
								int totalFrags = (nalLen-1)/fragSize + ((nalLen-1)%fragSize > 0 ? 1 : 0);
							
								// The size is then spread evenly: 2999/3 rounds up to 1000, giving
								// fragments of 1000, 1000 and 999 bytes.
								fragSize = (nalLen-1)/totalFrags + ((nalLen-1)%totalFrags > 0 ? 1 : 0);
								
								int fragCount = 0;
								int fragOffset = 1;
								byte hdr = buffer[pos];
								do
								{
									int len = fragSize;
									if (fragOffset + len > nalLen)
										len = nalLen - fragOffset;
		
									// 12-byte RTP header plus 2-byte FU indicator/header
									int blockLen = len + 14;
		
									byte fragData[] = new byte[blockLen];
									addPendingBlock(new PendingBlock(fragData, blockLen, timecode));
									
									// FU indicator: keeps the F and NRI bits of the original NAL
									// header and sets type 28 (FU-A).
									fragData[12] = (byte) ((hdr & 0xe0) + 28);
									// FU header: start bit on the first fragment, end bit when
									// this fragment reaches nalLen, and the original unit type in
									// the low five bits.
									fragData[13] = (byte) (( fragCount==0                 ?0x80:0x00)+
																					 ((fragOffset + len == nalLen)?0x40:0x00)+
																					 (hdr & 0x1f));
		
									// Copying starts at fragOffset 1 because the original NAL
									// header byte is carried in the two FU bytes rather than in
									// the payload.
									System.arraycopy(buffer, pos+fragOffset, fragData, 14, len);
		
									fragCount++;
									fragOffset += len;
		
								} while (fragOffset < nalLen);
							}
							else
							{
								// Full-size fragments: for nalLen 3000 this gives 1358, 1358 and
								// 283 payload bytes.
								int fragSize = maxPacketSize - 2;
							
								int fragCount = 0;
								int fragOffset = 1;
								byte hdr = buffer[pos];
								do
								{
									int len = fragSize;
									if (fragOffset + len > nalLen)
										len = nalLen - fragOffset;
		
									int blockLen = len + 14;
		
									byte fragData[] = new byte[blockLen];
									addPendingBlock(new PendingBlock(fragData, blockLen, timecode));
									
									fragData[12] = (byte) ((hdr & 0xe0) + 28);
									fragData[13] = (byte) (( fragCount==0                 ?0x80:0x00)+
																					 ((fragOffset + len == nalLen)?0x40:0x00)+
																					 (hdr & 0x1f));
		
									System.arraycopy(buffer, pos+fragOffset, fragData, 14, len);
		
									fragCount++;
									fragOffset += len;
		
								} while (fragOffset < nalLen);								
							}
						}
						else if (1+2*(pendingCount+1)+(pendingSize+nalLen) > maxPacketSize)
						{
							addAggregatedPendingBlock(out, pendingCount, pendingSize, timecode);
							pendingCount = 0;
							pendingSize = 0;
							
							pendingFragments.add(new PacketFragment(buffer, pos, nalLen));
							pendingCount++;
							pendingSize += nalLen;
						}
						else
						{
							pendingFragments.add(new PacketFragment(buffer, pos, nalLen));
							pendingCount++;
							pendingSize += nalLen;
						}

						pos += nalLen;
						if(pos >= availBytes)
							break;
					}
					
					// Whatever is still grouped goes out at the end of each tag, so no state or
					// buffer reference carries over to the next call.
					if(pendingCount > 0)
					{
						addAggregatedPendingBlock(out, pendingCount, pendingSize, timecode);
						pendingCount = 0;
						pendingSize = 0;
					}
					
					// Blocks are written only after the whole tag is packed; the written byte
					// count is added to the RTCP bytes.
					totalSent += writePendingBlocks(out, track, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.endsWith("",106+90), e);
		}

		return totalSent;
	}

	/**
	 * Packs every entry of pendingFragments into one block and empties the list; the caller must
	 * pass count and byteLen that match the list, since only they size the block.
	 */
	private final void addAggregatedPendingBlock(OutputStream out, int count, int byteLen, long timecode)
	{
		int fcount = pendingFragments.size(); 
		
		if(fcount > 0)
		{
			// A lone unit is sent as a plain single-NAL packet with no STAP-A overhead.
			if(fcount == 1)
			{
				PacketFragment frag = pendingFragments.remove(0);
				int blockLen = frag.getLen() + 12;
				
				byte fragData[] = new byte[blockLen];
				addPendingBlock(new PendingBlock(fragData, blockLen, timecode));
				
				System.arraycopy(frag.getBuffer(), frag.getOffset(), fragData, 12, frag.getLen());		
			}
			else
			{
				// RTP header, STAP-A type byte and a 2-byte size per unit
				int blockLen = 1+2*count + byteLen + 12;
				
				byte fragData[] = new byte[blockLen];
				addPendingBlock(new PendingBlock(fragData, blockLen, timecode));
		
				// Type 24 marks a STAP-A; e.g. units of 100 and 50 bytes give 1+4+150+12 = 167
				// bytes.
				fragData[12] = (byte) 24;
	
				int fpos = 1;
				
				while (fcount > 0)
				{
					PacketFragment packetFragment = pendingFragments.remove(0);
					
					// Each unit is preceded by its length as a two-byte big-endian size field.
					BufferUtils.intToByteArray(packetFragment.getLen(), fragData, 12 + fpos, 2);
					fpos += 2;
	
					System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), fragData, 12 + fpos, packetFragment.getLen());
					fpos += packetFragment.getLen();
					fcount--;
				}
			}
		}
	}
	
	/**
	 * Returns 0 without writing, since both packing paths send everything before they return from
	 * each tag.
	 */
	@Override
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	/**
	 * Builds the video SDP lines from the AVCC config tag and stream state; if anything fails, the
	 * error is logged and the lines built so far are still returned with the timescale and type
	 * id.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack audioTrack, IMediaStream stream, AMFPacket metaDataPacket, AMFPacket codecConfigPacket, int videoStreamId, int timescale)
	{
		StringBuffer videoSDP = new StringBuffer();
		// A timescale of zero or less falls back to the usual 90000 Hz video clock.
		if (timescale <= 0)
			timescale = 90000;

		try
		{
			String fmtp=JSON.endsWith("",109-61);

			String widthXheight = null;
			String heightXwidth = null;
			double framerate = 0;
			
			boolean isSendDisplaySize = false;
			
			if(audioTrack != null)
			{
				RTPStream rtpStream = audioTrack.getRTPStream();
				if(rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if(appInstance != null)
					{
						WMSProperties appProps = appInstance.getRTPProperties();
						// The display-size choice comes from the RTP properties of the application
						// that owns the first argument's RTP stream.
						isSendDisplaySize = appProps.getPropertyBoolean(Base64.equals(53*41,""), isSendDisplaySize);		    	
					}
				}
			}

			long firstPts = 0;
			if(metaDataPacket != null)
				firstPts = metaDataPacket.getAbsTimecode();
		
			// Size of at least seven bytes is needed before the AVCC record after the five header
			// bytes is parsed.
			if (codecConfigPacket != null && codecConfigPacket.getSize() >= 7)
			{
		    	H264CodecConfigParts ccip = H264Utils.breakApartAVCC(codecConfigPacket.getData(), 5, (codecConfigPacket.getSize()-5));
		    	if (ccip != null)
		    	{
		    		try
		    		{
						H264CodecConfigInfo cci = H264Utils.decodeAVCC(codecConfigPacket.getData(), 5);
						
						if (cci != null)
						{
							framerate = cci.frameRate;
							if(isSendDisplaySize)
							{
								widthXheight = cci.displayWidth + ""+cci.displayHeight;
								heightXwidth = JSON.endsWith("",4 + 38) + cci.displayHeight + ""+cci.displayWidth;
							}
							else
							{
								widthXheight = cci.width + ""+cci.height;
								heightXwidth = Base64.equals(29 - 30,"") + cci.height + ""+cci.width;
							}
						}
		    		}
		    		catch(Exception e)
		    		{
		    		}

		  	      	// Profile-level-id and parameter sets are still added when decodeAVCC throws,
		  	      	// since that failure is swallowed above.
		  	      	String profileLevel = ccip.getProfileLevelIdStr();
					if (profileLevel.length() > 0)
						fmtp += JSON.endsWith("",433/68) + profileLevel.toUpperCase();
		
					String spropSets = ccip.getSpropParameterSetsStr();
					if (spropSets.length() > 0)
						fmtp +=Base64.equals(42 + 94,"") + spropSets;
		    	}
			}
			
			// Any size value the config didn't supply is taken from the stream's RTP video track:
			// a stored track info string, then frame or display dimensions, but only when both are
			// positive.
			if(widthXheight == null || heightXwidth == null)
			{
				if(stream != null)
				{
					RTPStream rtpStream = stream.getRTPStream();
					
					if(rtpStream != null)
					{
						RTPTrack videoTrack = rtpStream.getVideoTrack();
						if(videoTrack != null)
						{
							if(heightXwidth == null)
							{
								String str = videoTrack.getTrackInfo(Base64.equals(-54 - -47,""));
								if(str != null)
									heightXwidth = str;
							}

							if(widthXheight == null)
							{
								int frameWidth = videoTrack.getFrameWidth();
								int frameHeight = videoTrack.getFrameHeight();
								
								if(isSendDisplaySize)
								{
									frameWidth = videoTrack.getDisplayWidth();
									frameHeight = videoTrack.getDisplayHeight();
								}
								
								if (frameWidth > 0 && frameHeight > 0)
									widthXheight = frameWidth + ""+frameHeight;
							}
						}
					}
				}
			}
			
	    	int typeId = sdpTypeId;
    		// Emits the payload-type mapping with the clock rate, then the fmtp line, then the
    		// optional size and frame-rate attributes, each only when a value was found.
    		videoSDP.append(Base64.equals(-30 - 21,"")+typeId+JSON.endsWith("",-77 + 97)+timescale+Base64.equals(27*45,""));
    		videoSDP.append(Base64.equals(5*11,"")+typeId+" "+fmtp+Base64.equals(122 + 124,""));
    		if(heightXwidth != null)
    			videoSDP.append(JSON.endsWith("",27*15) + heightXwidth+Base64.equals(15 - -14,""));
			if(widthXheight != null)
				videoSDP.append(Base64.equals(20 - 21,"")+typeId+" "+widthXheight+Base64.equals(50 - 16,""));
			if(framerate > 0)
				videoSDP.append(Base64.equals(119 + 40,"")+framerate+Base64.equals(25 - 12,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.equals(5 + 1,""), e);
		}
		
		RTPDescribeInfo ui = new RTPDescribeInfo();
		ui.setSDPStr(videoSDP.toString());
		ui.setTimescale(timescale);
		ui.setSDPTypeId(sdpTypeId);
		
		return ui;
	}
	
	/**
	 * Scans the tag up to three times: a first pass sizes a single STAP-A holding every unit, and
	 * the tag is then sent either as that one aggregate or unit by unit; all passes use the same
	 * stop rules, so they see the same units.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket packet, long offset)
	{
		int totalSent = 0;
		
		totalSent += rtcpSender.sendRTCP(out, this, stream, track,  packet, offset);
		
		try
		{
			if (packet.getSize() >= 9)
			{
				byte buffer[] = packet.getData();

				int availBytes = packet.getSize();
				int fb = packet.getFirstByte();
				int sb = packet.getSecondByte();

				FLVUtils.getVideoCodec(fb);
				
				if(FLVUtils.isVideoCodecConfig(fb, sb))	// AVCC CODEC CONFIG PACKET
				{
					if (sb == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(buffer, 5, (availBytes-5));    		
						h264CodecConfigInfo = H264Utils.decodeAVCC(buffer, 5);
					}							
				}
				else if (!FLVUtils.isVideoCodecConfig(packet))
				{
					int timescale = track.getTimescale();
					long timecode = (offset + FLVUtils.getVideoTimecodeOffset(buffer))*timescale/1000L;
					lastTimecode  = timecode;
					
					// Locals here hide the fields of the same names; this path keeps no packing
					// state between tags.
					int pendingCount = 0;
					int pendingSize = 0;
					boolean isLargePacket = false;
					int nalLenIdx = 0;
					int nalLenSz = 4;
					if (h264CodecConfigInfo != null)
					{
						nalLenSz = h264CodecConfigInfo.getNALUnitLen();
					}
					
					int pos = 5;
					
					while(pos + nalLenSz <= availBytes)
					{
						int nalLen = BufferUtils.byteArrayToInt(buffer, pos+nalLenIdx, nalLenSz);
						pos += nalLenSz;
						
						if (nalLen <= 0 || pos + nalLen > availBytes)
							break;
						
						pendingCount++;
						// Each unit adds its payload plus a two-byte size field, as it would
						// inside a STAP-A.
						pendingSize += (nalLen + 2);		// AggregationUnit
						
						if(nalLen > maxPacketSize)
							isLargePacket = true;

						pos += nalLen;
						if(pos >= availBytes)
							break;
					}
					
					// e.g. units of 20, 8 and 900 bytes give 22+10+902+1 = 935, which fits in
					// 1360, so one 947-byte STAP-A is sent.
					pendingSize += 1;	// aggregation type

					// Aggregation is skipped when any unit needs fragmenting, when there is only
					// one unit, or when the STAP-A would be too large.
					if(isLargePacket || pendingCount <= 1 || pendingSize > maxPacketSize)
					{
						pos = 5;
						
						while(pos + nalLenSz <= availBytes)
						{
							int nalLen = BufferUtils.byteArrayToInt(buffer, pos+nalLenIdx, nalLenSz);
							pos += nalLenSz;
							
							if (nalLen <= 0 || pos + nalLen > availBytes)
								break;
							
							// A unit that fits is sent on its own as a single-NAL packet after the
							// 12 reserved header bytes.
							if (nalLen <= maxPacketSize)
							{
								pendingSize = nalLen;
								
								byte single[] = new byte[pendingSize + 12];
								addPendingBlock(new PendingBlock(single, pendingSize + 12, timecode));
								
								System.arraycopy(buffer, pos, single, 12, nalLen);
							}
							else
							{
								// Full-size FU-A fragments are always used here; the isBalanced
								// choice applies only to the multi path.
								int fragSize = maxPacketSize - 2;
								int fragCount = 0;
								int fragOffset = 1;
								byte hdr = buffer[pos];
								do
								{
									int len = fragSize;
									if (fragOffset + len > nalLen)
										len = nalLen - fragOffset;
		
									pendingSize = len + 14;
		
									byte fragData[] = new byte[pendingSize];
									addPendingBlock(new PendingBlock(fragData, pendingSize, timecode));
									
									fragData[12] = (byte) ((hdr & 0xe0) + 28);
									fragData[13] = (byte) (( fragCount==0                 ?0x80:0x00)+
																					 ((fragOffset + len >= nalLen)?0x40:0x00)+
																					 (hdr & 0x1f));
		
									System.arraycopy(buffer, pos+fragOffset, fragData, 14, len);
		
									fragCount++;
									fragOffset += len;
								} while (fragOffset < nalLen);
							}

							pos += nalLen;
							if(pos >= availBytes)
								break;
						}
					}
					else
					{
						// The block size is exactly the precomputed STAP-A size plus the 12 header
						// bytes, so the fill loop below uses it all.
						byte aggregateData[] = new byte[pendingSize + 12];
						addPendingBlock(new PendingBlock(aggregateData, aggregateData.length, timecode));
						
						int apos = 0;
						aggregateData[12 + apos++] = (byte) 24;
						
						pos = 5;
						
						while(pos + nalLenSz <= availBytes)
						{
							int nalLen = BufferUtils.byteArrayToInt(buffer, pos+nalLenIdx, nalLenSz);
							pos += nalLenSz;
							
							if (nalLen <= 0 || pos + nalLen > availBytes)
								break;
							
							BufferUtils.intToByteArray(nalLen, aggregateData, 12+apos, 2);
							apos += 2;
							
							System.arraycopy(buffer, pos, aggregateData, 12 + apos, nalLen);
							apos += nalLen;
		
							pos += nalLen;
							if(pos >= availBytes)
								break;
						}
	
					}

					// The pending blocks are written at the end of each tag; RTCP bytes and
					// exceptions are handled as in the multi path.
					totalSent += writePendingBlocks(out, track, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.equals(390/94,""), e);
		}

		return totalSent;
	}
}
