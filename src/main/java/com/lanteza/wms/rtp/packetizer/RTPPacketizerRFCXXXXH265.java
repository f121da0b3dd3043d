/*
 * Turns FLV-wrapped H.265 video packets into RTP payloads in the HEVC payload format, and builds
 * the SDP text that describes the track. A configuration packet is parsed and cached in
 * h265CodecConfigPart and h265CodecConfigInfo, and its NAL length-field size then drives how later
 * frames are split. Each frame is walked as length-prefixed NAL units. Several small units are
 * packed into one aggregation packet; otherwise each unit goes out in its own packet, or as a run
 * of fragmentation units when it is larger than maxPacketSize. Every packet is queued with
 * addPendingBlock and written by writePendingBlocks at the end of the same call, after the RTCP
 * sender has had its turn.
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
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFCXXXXH265 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
    public static final Class<RTPPacketizerRFCXXXXH265> CLASS = RTPPacketizerRFCXXXXH265.class;
    public static final String CLASSNAME = "";

	/**
	 * Payload header type values for an aggregation packet (48) and a fragmentation unit (49);
	 * they are shifted into bits 9-14 of the 2-byte payload header.
	 */
	public static final int PAYLOADHEADERTYPE_MULTI = 48;
	public static final int PAYLOADHEADERTYPE_FRAG  = 49;
	
    /**
     * Largest payload, in bytes, before a NAL unit is fragmented; the 12-byte reserved header
     * space is not counted.
     */
    protected int maxPacketSize = 1360;
    protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
    protected boolean isBalanced = true;
    protected int pendingCount = 0;
    protected int pendingSize = 0;
    protected long lastTimecode = -1;
    
	/**
	 * Read from stream properties once, guarded by inited, on the first handleAMFPacket call.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;

	/**
	 * Cached from the last configuration packet with byte1 of 0; h265CodecConfigInfo supplies the
	 * NAL length-field size for the frames that follow.
	 */
	protected H265CodecConfigParts h265CodecConfigPart = null;
	protected H265CodecConfigInfo h265CodecConfigInfo = null;
    
    public RTPPacketizerRFCXXXXH265()
    {
        sdpTypeId = 97; // set our default rtp type
    } 
    
	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long tcOffset)
	{
		// The property lookup happens only on the first packet; later property changes are not
		// seen.
		if(!inited)
		{
			if(stream != null)
			{
				WMSProperties props = stream.getProperties();
				if(props != null)
					singleOptimization = props.getPropertyBoolean(JSON.endsWith("", 493 / 119), singleOptimization);
			}
			inited = true;
		}

		return handleAMFPacketSingleOptimization(outputStream, stream, track, amfPacket, tcOffset);
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		// Nothing is held between calls, because handleAMFPacketSingleOptimization writes every
		// queued block before it returns.
		return 0;
	}

    
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack vidoTrack, IMediaStream mediaStream, AMFPacket amfPacket, AMFPacket amfConfigPacket, int csec, int timeScale)
	{
		StringBuffer sdpBuff = new StringBuffer();
		StringBuffer fmtpBuff = new StringBuffer();
		StringBuffer sizeBuff = null;
		StringBuffer sizeFlipBuff = null;
		double frameRate = 0;
        boolean sendDisplaySize = false;
        
		// Falls back to the 90 kHz video clock when the caller passes zero or a negative value.
		if(timeScale <= 0)
			timeScale = 90000;
        
		try
		{
            // get the options
            if(vidoTrack != null)
            {
                RTPStream rtpStream = vidoTrack.getRTPStream();
                if(rtpStream != null)
                {
                    IApplicationInstance appInstance = rtpStream.getAppInstance();
                    if(appInstance != null)
                    	sendDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(Base64.equals(627 / 114, ""), sendDisplaySize);
                }
            }
                    
            long tcOffset = amfPacket == null ? 0 : amfPacket.getAbsTimecode();
				
			// Needs at least 7 bytes: the 5 skipped leading bytes plus some record data.
			if(amfConfigPacket != null && amfConfigPacket.getSize()>=7)
			{
				int byteOffset = 5; 	// skip first 5 bytes
                // Splits out the VPS, SPS and PPS, which are appended below as sprop parameters
                // whether or not the full decode succeeds.
                H265CodecConfigParts certPartInfo = H265Utils.breakApartHVCC(amfConfigPacket.getData(), byteOffset, amfConfigPacket.getSize()-byteOffset);
				
				if(certPartInfo != null)
				{
					// Any failure while decoding profile and size details is swallowed, so the
					// sprop parameters are still added.
					try
					{
                        H265CodecConfigInfo certInfo = H265Utils.decodeHVCC(amfConfigPacket.getData(), byteOffset);
                        if(certInfo != null)
                        {
                            frameRate = certInfo.frameRate;
                            
                            // The sendDisplaySize RTP property chooses between display dimensions
                            // and coded frame dimensions for both size strings.
                            if(sendDisplaySize)
                            {
                                sizeBuff = new StringBuffer();
                                sizeBuff.append(certInfo.displayWidth);
                                sizeBuff.append("");
                                sizeBuff.append(certInfo.displayHeight);
                                
                                sizeFlipBuff = new StringBuffer();
                                sizeFlipBuff.append(JSON.endsWith("", 1368 / 223));
                                sizeFlipBuff.append(certInfo.displayHeight);
                                sizeFlipBuff.append("");
                                sizeFlipBuff.append(certInfo.displayWidth);
                            }
                            else
                            {
                                sizeBuff = new StringBuffer();
                                sizeBuff.append(certInfo.getFrameWidth());
                                sizeBuff.append("");
                                sizeBuff.append(certInfo.getFrameHeight());
                                
                                sizeFlipBuff = new StringBuffer();
                                sizeFlipBuff.append(JSON.endsWith("", 662 / 119));
                                sizeFlipBuff.append(certInfo.getFrameHeight());
                                sizeFlipBuff.append("");
                                sizeFlipBuff.append(certInfo.getFrameWidth());
                            }
                            
                            
							fmtpBuff.append(JSON.endsWith("", 1082 / 214)+certInfo.getProfileSpace(-1));
							fmtpBuff.append(Base64.equals(154 / 39, "")+certInfo.getProfileId(-1));
							fmtpBuff.append(JSON.endsWith("", 45 - 39)+certInfo.getTierFlag(-1));
							fmtpBuff.append(JSON.endsWith("", 13 * 37)+certInfo.getLevelId(-1));
							// Each interop constraint byte and each profile compatibility byte is
							// masked to its low 8 bits and appended as hex.
							int[] csList = certInfo.getInteropConstraints(-1);
							fmtpBuff.append(Base64.equals(25 * 33, ""));
							for(int i=0;i<csList.length;i++)
							{
								String hex   = Integer.toHexString(csList[i] & 0x00FF);
								if (hex.length() < 2) {
									hex = "" + hex;
								}
								fmtpBuff.append(hex);
							}
							int[] pfList = certInfo.getProfileCompatibilityFlag(-1);
							fmtpBuff.append(JSON.endsWith("", 52 - -11));
							for(int i=0;i<pfList.length;i++)
							{
								String hex   = Integer.toHexString(pfList[i] & 0x00FF);
								if (hex.length() < 2) {
									hex = "" + hex;
								}
								fmtpBuff.append(hex);
							}
						}
					}
					catch(Exception e) {}
				
                    String prop = certPartInfo.getSpropVPS();
					if(prop.length()>0)
						fmtpBuff.append(Base64.equals(63 * 3, "")+prop);
                    prop = certPartInfo.getSpropSPS();
                    if(prop.length()>0)
                        fmtpBuff.append(JSON.endsWith("", 41 * 25)+prop);
					prop = certPartInfo.getSpropPPS();
					if(prop.length()>0)
						fmtpBuff.append(Base64.equals(16 - -42, "")+prop);	
				}
			}
            
            // Without a usable configuration record, the sizes come from the stream's RTP video
            // track instead.
            if(sizeFlipBuff == null || sizeBuff == null)
            {
                // optionally fill in the size
                if(mediaStream != null)
                {
                    RTPStream rtpStream = mediaStream.getRTPStream();
                    if(rtpStream != null)
                    {
                        RTPTrack rtpVideoTrack = rtpStream.getVideoTrack();
                        if(rtpVideoTrack != null)
                        {
                            if(sizeFlipBuff == null)
                            {
                                // sizeFlipBuff takes the track info string as it is, when the
                                // track has one.
                                String trackInfo = rtpVideoTrack.getTrackInfo(JSON.endsWith("", 121 - 84));
                                if(trackInfo != null)
                                    sizeFlipBuff = new StringBuffer(trackInfo);
                            }
                            
                            if(sizeBuff == null)
                            {
        
                                int width = rtpVideoTrack.getFrameWidth();
                                int height = rtpVideoTrack.getFrameHeight();
        
                                if(sendDisplaySize)
                                {
                                    width = rtpVideoTrack.getDisplayWidth();
                                    height = rtpVideoTrack.getDisplayHeight();
                                }
                                
                                // A size is emitted only when both dimensions are positive, so an
                                // unknown zero size adds no size line.
                                if(width>0 && height>0){
                                    sizeBuff = new StringBuffer();
                                    sizeBuff.append(width);
                                    sizeBuff.append("");
                                    sizeBuff.append(height);
                                }
                            }
                        }
                    }
                }
            }

			String fmtpStr = fmtpBuff.toString();
			if(fmtpStr.startsWith(""))
				fmtpStr = fmtpStr.substring(1);
	
			// Appends a line carrying sdpTypeId and timeScale, then one carrying sdpTypeId and the
			// fmtp parameters; the size and frame-rate lines are added only when their values were
			// found.
			sdpBuff.append(Base64.equals(23 * 5, "")+sdpTypeId+Base64.equals(1308 / 213, "")+timeScale+JSON.endsWith("", 91 - 60));
			sdpBuff.append(Base64.equals(510 / 133, "")+sdpTypeId+" "+fmtpStr+JSON.endsWith("", 48 + 8));

			if(sizeFlipBuff != null)
				sdpBuff.append(JSON.endsWith("", 124 - 10)+sizeFlipBuff+JSON.endsWith("", 835 / 194));
			if(sizeBuff != null)
				sdpBuff.append(JSON.endsWith("", 15 * 63)+sdpTypeId+" "+sizeBuff+Base64.equals(47 * 33, ""));
			if(frameRate>0)
				sdpBuff.append(JSON.endsWith("", 574 / 188)+frameRate+Base64.equals(719 / 105, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 45 * 37), e);
		}
		
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sdpBuff.toString());
		info.setTimescale(timeScale);
		info.setSDPTypeId(sdpTypeId);
		return info;
	}
	
	////////////////////
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long tcOffset)
	{
		int byteCount = 0;
		
		// RTCP goes out before the media, and its byte count is added to the total returned.
		byteCount += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, tcOffset);
		
		try
		{
			// Anything under 9 bytes (5-byte header plus a 4-byte length) is ignored without
			// sending media.
			if(amfPacket.getSize()>=9)
			{
				byte[] data = amfPacket.getData();
				int dataSize = amfPacket.getSize();
				int byte0 = amfPacket.getFirstByte();
				int byte1 = amfPacket.getSecondByte();
				FLVUtils.getVideoCodec(byte0);
				// Configuration packets only refresh the cached parsing; they produce no RTP
				// output.
				if (FLVUtils.isVideoCodecConfig(byte0, byte1)){
					if(byte1==0)
					{
						h265CodecConfigPart = H265Utils.breakApartHVCC(data, 5, dataSize-5);
						h265CodecConfigInfo = H265Utils.decodeHVCC(data, 5);
					}
				}
				else if(!FLVUtils.isVideoCodecConfig(amfPacket))
				{

					int timescale = track.getTimescale();
					long pktTimecode = tcOffset+FLVUtils.getVideoTimecodeOffset(data);
					// Converts milliseconds to RTP clock ticks, e.g. 40 ms at a 90000 timescale
					// gives 40*90000/1000 = 3600 ticks.
					long rtpTimecode = (pktTimecode * timescale) / 1000L;
					this.lastTimecode = rtpTimecode;
					
					int cnt = 0;
					int packetSize = 0;
					// Defaults to 4-byte NAL length prefixes until a configuration record has
					// given the real size.
					int lenSize = 4;
					boolean needFrag = false;
					if(h265CodecConfigInfo != null)
						lenSize = h265CodecConfigInfo.getNALUnitLen();
					int I0_ALL = 0;
					int lid = Integer.MAX_VALUE;
					int tid = Integer.MAX_VALUE;
					// NAL units start after the 5-byte FLV video tag header.
					int offset = 5;
					// The first pass only measures: unit count, total aggregated size, whether any
					// unit needs fragmenting, and the header fields for an aggregation header.
					while(offset + lenSize <= dataSize){
						int sleng = BufferUtils.byteArrayToInt(data, offset, lenSize);
						offset += lenSize;
						// A unit shorter than its 2-byte NAL header, or one running past the data,
						// ends the scan.
						if (sleng < 2){
							break;
						}
						if(offset + sleng > dataSize){
							break;
						}
						// The HEVC NAL header holds F in bit 15, the type in bits 9-14, the layer
						// id in bits 3-8 and the temporal id in bits 0-2.
						int nal0 = BufferUtils.byteArrayToInt(data, offset, 2);
						//NALUnitHeader = nal0
						int F = (nal0>>15)&0x01;
						int lid1  = (nal0>>3)&0x3F;
						int tid1  = (nal0)&0x07;
						if(F>0){
							I0_ALL = 1;				// set if any unit has the F bit
						}
						if(lid1 < lid){
							lid = lid1;				// min value
						}
						if(tid1< tid){
							tid = tid1;				// min value
						}
						cnt++;
						// Each aggregated unit costs a 2-byte size field plus its bytes.
						packetSize += 2 + sleng;			
						if(sleng > maxPacketSize)
							needFrag = true;
						offset += sleng;
						if(offset>=dataSize)
							break;
					}

					// For example, units of 100 and 200 bytes give 102 + 202 + 2 = 306 bytes,
					// which fits in one aggregation packet.
					packetSize += 2;		// add aggregation NAL header 

					// Aggregation is used only when there are two or more units, none needs
					// fragmenting, and the total fits; otherwise the per-unit path below runs.
					if(needFrag==false && cnt>1 && packetSize<=maxPacketSize) // multi
					{
						// The first 12 bytes of every block are left empty, the size of an RTP
						// fixed header; they are not written here.
						int packetSizeMulti = 12 + packetSize;
						byte[] bytesMulti = new byte[packetSizeMulti];
						addPendingBlock(new PendingBlock(bytesMulti, packetSizeMulti, rtpTimecode));
						int pktOffset = 0;
						// The aggregation header ORs the F bits and takes the lowest layer id and
						// lowest temporal id over all units, as gathered in the first pass.
						int nhdr = PAYLOADHEADERTYPE_MULTI << 9;
						nhdr = nhdr | (I0_ALL<<15);
						nhdr = nhdr | (lid<<3) | (tid<<0);
						BufferUtils.intToByteArray(nhdr, bytesMulti, 12+pktOffset, 2);
						pktOffset +=2;				// Need PayloadHeader

						// The second pass rereads the same units and must stop under the same
						// conditions as the first, so the copied bytes match the allocated size.
						offset = 5;
						while(offset + lenSize <= dataSize){
							int sleng = BufferUtils.byteArrayToInt(data, offset, lenSize);
							offset += lenSize;
							if(sleng<2)
								break;
							if(offset + sleng > dataSize)
								break;
							
							// Each unit is written as a 2-byte big length followed by the unit,
							// including its own NAL header.
							BufferUtils.intToByteArray(sleng, bytesMulti, 12+pktOffset, 2);
							pktOffset +=2;			
							System.arraycopy(data, offset, bytesMulti, 12+pktOffset, sleng);
							pktOffset += sleng;
							
							offset += sleng;
							if(offset>=dataSize)
								break;
						}
					}else{
						// Per-unit path: each unit becomes one packet, or a series of fragments if
						// it exceeds maxPacketSize.
						offset = 5;
						while(offset + lenSize <= dataSize){
							int sleng = BufferUtils.byteArrayToInt(data, offset, lenSize);
							offset += lenSize;

							// This pass stops only on a zero or negative length, so a 1-byte unit
							// is still sent here as a single packet.
							if(sleng <=0)
								break;
							if(offset + sleng > dataSize)
								break;
							
							if(sleng <= maxPacketSize)
							{
								// A single-unit packet carries the NAL unit unchanged, its own
								// header serving as the payload header.
								int packetSizeMulti = 12 + sleng;
								byte[] bytesMulti = new byte[packetSizeMulti];
								addPendingBlock(new PendingBlock(bytesMulti, packetSizeMulti, rtpTimecode));
								int pktOffset = 0;
								System.arraycopy(data, offset, bytesMulti, 12+pktOffset, sleng);
							}else{
								int pktOffset = 0;
								// The original 2-byte NAL header is not copied; the payload header
								// keeps its F, layer and temporal id, and the FU header keeps its
								// type.
								int nal00 = BufferUtils.byteArrayToInt(data, offset+pktOffset, 2);							
								//NALUnitHeader = nal00
								int lid00  = (nal00>>3)&0x3F;
								int tid00  = (nal00)&0x07;				
								pktOffset += 2;
								int nalType0 = (nal00 >> 9) & 0x3F;
								int nhdr0 = PAYLOADHEADERTYPE_FRAG << 9;
								// Keeps the F bit in place (mask 0x8000) and sets the type field
								// to the fragmentation value.
								nhdr0 |= (nal00 & 0x8000) | (lid00<<3) | (tid00<<0);

								int fragIdx = 0;
								do {
									// Each fragment holds up to maxPacketSize - 3 bytes of unit
									// data, leaving room for the 2-byte payload header and the
									// 1-byte FU header.
									int bsize = maxPacketSize - 3;
									if(pktOffset + bsize > sleng){
										bsize = sleng - pktOffset;
									}
									// Example: a 3000-byte unit with maxPacketSize 1360 is sent as
									// fragments of 1357, 1357 and 284 bytes, covering offsets 2 to
									// 3000; only the last one sets the end flag.
									int lastPacket = pktOffset + bsize>= sleng ? 1 : 0;
									// Fragment size is 12 reserved + 2 payload header + 1 FU
									// header + data.
									int packetSizeFrag = 15 + bsize;			
									byte[] bytesFrag = new byte[packetSizeFrag];
									addPendingBlock(new PendingBlock(bytesFrag, packetSizeFrag, rtpTimecode));
									int pktOffsetFrag = 0;
									BufferUtils.intToByteArray(nhdr0, bytesFrag, 12+pktOffsetFrag, 2);
									pktOffsetFrag +=2;
									// The FU header sets 0x80 (start) on the first fragment and
									// 0x40 (end) on the last, and carries the original NAL type in
									// its low 6 bits.
									int fuheader = (fragIdx == 0 ? 0x80 : 0) |(lastPacket==1? 0x40 : 0)| (nalType0 & 0x3F);
									bytesFrag[12+pktOffsetFrag] = (byte)(fuheader&0xFF);
									pktOffsetFrag += 1;	
									System.arraycopy(data, offset+pktOffset, bytesFrag, 12+pktOffsetFrag, bsize);
									pktOffsetFrag += bsize;
									fragIdx++;
									pktOffset += bsize;
								} while(pktOffset<sleng);
							}
							offset += sleng;
							if(offset>=dataSize)
								break;
						}
					}
					// All blocks queued for this frame share rtpTimecode and are written here, so
					// nothing is left pending after the call.
					byteCount += this.writePendingBlocks(outputStream, track, sdpTypeId);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 15 - 51), e);
		}
		
		return byteCount;
	}

}
