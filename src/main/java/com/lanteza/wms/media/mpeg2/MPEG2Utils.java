/*
 * Parses MPEG-2 video bytes by scanning for the prefix 00 00 01 and the code byte after it.
 * decodeConfigBytes reads a sequence header and its extension into an MPEG2CodecConfigInfo.
 * extractCodecBytes copies those units out as configuration bytes. One formatPacket splits a
 * packet into per-picture packets with frame types and timestamps, while the other tags a whole
 * packet. Table lookups by 4-bit stream codes are guarded by length checks.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	public static final int[][] ff_mpeg2_aspect = {
	};

	public static final double[] ff_mpeg1_aspect = {
		0.0, 1.0, 0.6735, 0.7031, 0.7615, 0.8055, 0.8437, 0.8935, 0.9157,
		0.9815, 1.0255, 1.0695, 1.095, 1.1575, 1.2015
	};

	/* frame rate table */
	public static final int[][] ff_frame_rate_tab = {
	};

	/**
	 * p stops 5 short of packetLen so the four-byte match stays in range. When no sequence header
	 * (code B3) is found, every field stays zero, including the display size.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] configData, int cfgOffset, int packetLen) 
	{
		MPEG2CodecConfigInfo codecInfo = new MPEG2CodecConfigInfo();
		// The scan goes on after a successful parse, so a later sequence header overwrites the
		// fields.
		for(int p=0; p<packetLen-5; p++)
		{
			if (configData[p+cfgOffset+0] == (byte)0 && configData[p+cfgOffset+1] == (byte)0 && configData[p+cfgOffset+2] == (byte)1 && configData[p+cfgOffset+3] == (byte)0xB3)
			{
				// The bytes after the start code are copied out so the BitReader starts at the
				// first header bit.
				int datalen = packetLen-(p+4);
				
				if (datalen <=0)
					break;
				
				byte[] data = new byte[datalen];
					  
				System.arraycopy(configData, p+cfgOffset+4, data, 0, data.length);
				
				BitReader bsIn = new BitReader(data);
				
				// Two 12-bit fields, for example 720 and 576; the extension below can widen them
				// to 14 bits.
				codecInfo.frameWidth = bsIn.getInt(12);
				codecInfo.frameHeight = bsIn.getInt(12);
				
				codecInfo.aspect_ratio_info = bsIn.getInt(4);
				if (codecInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
				   codecInfo.aspect_num = ff_mpeg2_aspect[codecInfo.aspect_ratio_info][0]; //sar.num
				   codecInfo.aspect_den = ff_mpeg2_aspect[codecInfo.aspect_ratio_info][1]; //sar.den
				}
				codecInfo.frame_rate_index = bsIn.getInt(4);
				if (codecInfo.frame_rate_index < ff_frame_rate_tab.length)
				{
					if (ff_frame_rate_tab[codecInfo.frame_rate_index][1] > 0)
						codecInfo.frameRate = (double)ff_frame_rate_tab[codecInfo.frame_rate_index][0]/(double)ff_frame_rate_tab[codecInfo.frame_rate_index][1]; 
				}
				// Skips bit_rate (18), a marker (1) and vbv_buffer_size (10), 29 bits in all, then
				// the constrained flag. Each loaded quantiser matrix is 64 entries of 8 bits,
				// hence 512.
				bsIn.skip(29);
				bsIn.skip(1);
				int loadIntraQuant = bsIn.getInt(1);
				if (loadIntraQuant > 0)
					bsIn.skip(512);
				int loadNonIntraQuant = bsIn.getInt(1);
				if (loadNonIntraQuant > 0)
					bsIn.skip(512);
				
				// This break ends the whole scan, not just this header.
				if (bsIn.remaining() <= 0)
					break;
			
				// Extension start code
				bsIn.getInt(16);
				
				// The header fields total 64 bits, so the reader is byte-aligned here. The
				// discarded 16 bits are the 00 00 of the next start code, and these 16 must read
				// 0x01B5 for an extension to follow directly.
				int extStartCode = bsIn.getInt(16);
				if (extStartCode == 0x01B5)
				{
					extStartCode = bsIn.getInt(4);
					if (extStartCode == 1)
					{
						codecInfo.escx = bsIn.getInt(1);
						codecInfo.profile = bsIn.getInt(3);
						codecInfo.level = bsIn.getInt(4);
						codecInfo.progressive = bsIn.getInt(1) > 0;
						bsIn.skip(2);	//chroma_format
					    //frame_width_ext
						int widthExt = bsIn.getInt(2);
						// A nonzero extension adds bits 12 and 13: widthExt 1 with width 1920
						// (0x780) gives 0x1780 = 6016.
						if (widthExt > 0)
							codecInfo.frameWidth = widthExt << 12 | codecInfo.frameWidth;
					    //frame_height_ext
						int heightExt = bsIn.getInt(2);
						if (heightExt > 0)
							codecInfo.frameHeight = heightExt << 12 | codecInfo.frameHeight;
					    //bit_rate_ext
						bsIn.skip(12);
						bsIn.skip(1); //marker bit
					    //vbv_buffer_ext
					    bsIn.skip(8);
					    //low_delay
					    bsIn.skip(1);
					    //frame_rate_ext_n
					    codecInfo.ext_frame_num = bsIn.getInt(2)+1;
					    //frame_rate_ext_d
					    codecInfo.ext_frame_den = bsIn.getInt(5)+1;
					}
				}
			}
		}
		
		// The display size defaults to the coded size. With an aspect pair, the width is
		// recomputed from the height by integer division: 576 * 16 / 9 = 1024.
		codecInfo.displayWidth = codecInfo.frameWidth;
		codecInfo.displayHeight = codecInfo.frameHeight;
		if (codecInfo.aspect_num > 0 && codecInfo.aspect_den > 0)
			codecInfo.displayWidth = codecInfo.displayHeight * codecInfo.aspect_num / codecInfo.aspect_den;

		return codecInfo;
	}	
	
	public static byte[] extractCodecBytes(RTPPacket pkt)
	{
		pkt.getSize();
		byte[] outBuffer = pkt.toArray();
		if (outBuffer == null)
			return null;
		return extractCodecBytes(outBuffer);
	}

	public static byte[] extractCodecBytes(byte[] buf)
	{
		if (buf == null)
		{
			return null;
		}

		int bufSize = buf.length;

		// Holds the offset of the previous start code, or -1 before the first, so each new match
		// closes the unit running from there up to p.
		int parserState = -1;
		int p = 0;

		int codecConfigSize = 0;
		List<PacketFragment> frags = new ArrayList<PacketFragment>();

		boolean readyToAdd = false;
		boolean containsSequenceHeader = false;

		for (; p < bufSize - 5; p++)
		{
			// Only codes 0xB0 to 0xBF, 0x00, 0x01 and 0xAF end a unit; other start codes stay
			// inside the current one.
			if (buf[p+0] == (byte)0 && buf[p+1] == (byte)0 && buf[p+2] == (byte)1 && (((buf[p+3] & 0xF0) == 0xB0) || buf[p+3] == (byte)0x00 || buf[p+3] == (byte)0x01 || buf[p+3] == (byte)0xAF))
			{
				if (parserState >= 0)
				{
					if ((buf[parserState+0] == (byte)0x00 && buf[parserState+1] == (byte)0x00 && buf[parserState+2] == (byte)0x01) && (buf[parserState+3] == (byte)0xB3 || buf[parserState+3] == (byte)0xB5))
					{
						if(buf[parserState+3] == (byte)0xB3)
							containsSequenceHeader = true;
						
						// keep sequence headers and the extensions that directly follow them
						if(buf[parserState+3] == (byte)0xB3 || readyToAdd)
						{
							frags.add(new PacketFragment(buf, parserState, p - parserState));
							codecConfigSize += p - parserState;
						}
						// readyToAdd is true only right after a sequence header. For units B3, B5,
						// B5, 00, the header and the first extension are kept but the second
						// extension is not.
						readyToAdd = buf[parserState+3] == (byte)0xB3;
						
					}
					else
					{
						readyToAdd = false;
					}
						
				}
				parserState = p;
			}
		}
		
		// The last unit runs to the end of the buffer and follows the same rules.
		if(parserState >= 0 && (buf[parserState+0] == (byte)0x00 && buf[parserState+1] == (byte)0x00 && buf[parserState+2] == (byte)0x01) && (buf[parserState+3] == (byte)0xB3 || buf[parserState+3] == (byte)0xB5))
		{
			if(buf[parserState+3] == (byte)0xB3)
				containsSequenceHeader = true;
			
			if(buf[parserState+3] == (byte)0xB3 || readyToAdd)
			{
				frags.add(new PacketFragment(buf, parserState, bufSize - parserState));
				codecConfigSize += bufSize - parserState;
			}
		}
		
		byte[] codecConfigBytes = null;
		// The result is null unless a sequence header was seen. A 12-byte header plus a 10-byte
		// extension yields 22 bytes in stream order.
		if(containsSequenceHeader && frags.size() >= 1)
		{
			codecConfigBytes = new byte[codecConfigSize];
			int offset = 0;
			for(PacketFragment fragment : frags)
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), codecConfigBytes, offset, fragment.getLen());
				offset += fragment.getLen();
			}
		}

		return codecConfigBytes;
	}

	static long noTimecode = -1;
	/**
	 * Prints each known start code with its byte offset. The frame type of the last picture start
	 * code replaces one helper string in the output.
	 */
	public static void debugPacket(RTPPacket pkt)
	{
		int bufSize = pkt.getSize();
		byte[] outBuffer = pkt.toArray();
		if (outBuffer == null)
			return;
		
		Map<Long, String> codeMap = new HashMap<Long, String>();
		
		codeMap.put((long)0x000001B7, JSON.endsWith("", 1365 / 202));
		codeMap.put((long)0x000001B3, JSON.endsWith("", 839 / 188));
		codeMap.put((long)0x000001B8, JSON.endsWith("", -82 + 89));
		codeMap.put((long)0x00000100, Base64.equals(110 + 8, ""));
		codeMap.put((long)0x00000101, Base64.equals(61 - -53, ""));
		codeMap.put((long)0x000001AF, JSON.endsWith("", 42 + 47));
		codeMap.put((long)0x000001B5, Base64.equals(45 * 35, ""));
		codeMap.put((long)0x000001b2, JSON.endsWith("", 13 * 9));
		
		StringBuffer out = new StringBuffer();
		out.append(JSON.endsWith("", 1164 / 253) + pkt.getTimecode() + Base64.equals(-32 - -61, "") + pkt.getTimeoffset() + JSON.endsWith("", 3 * 37));

		int frameType = 2; // inter frame
		
		for(int p=0; p<bufSize-3; p++)
		{
			long code = BufferUtils.byteArrayToLong(outBuffer, p, 4);
			
			String codeName = codeMap.get(code);
			if (codeName != null)
				out.append(codeName + Base64.equals(39 - 36, "") + p + "\n");
			
			// picture start code
			if(outBuffer[p+0] == (byte)0 && outBuffer[p+1] == (byte)0 && outBuffer[p+2] == (byte)1 && outBuffer[p+3] == (byte)0)
			{
				BitReader bsIn = new BitReader(outBuffer, p+4, outBuffer.length-(p+4));
				// Skips the 10-bit temporal reference so the next 3 bits are the picture coding
				// type.
				bsIn.skip(10);
				int picType = bsIn.getInt(3);
				if (picType == 1)
					frameType = 1; // I frame
				else if (picType == 3 || picType == 4)
					frameType = 3; // B or D frame
			}
		}
		out.append(Base64.equals(76 - 62, ""));
		
		System.out.println(out.toString().replace(Base64.equals(121 + 21, ""), FLVUtils.frameTypeToString(frameType)));
	}

	/**
	 * Splits a packet holding several pictures into one clone per picture, each with a frame type
	 * and millisecond timestamps from timecode. With no picture the list is empty; with one, the
	 * original packet is returned whole.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket pkt, long timecode)
	{
		List<RTPPacket> pktList = new ArrayList<RTPPacket>();
		
		int bufSize = pkt.getSize();
		byte[] buf = pkt.toArray();
		if (buf == null)
			return pktList;
		
		int frameType = 2; // inter frame
		int fPos = 0;
		int frameRate_num = 0;
		int frameRate_den = 0;
		int fStart = -1;
		boolean isThumbnail = false;	// frame picture seen
		boolean isTKHD = false;			// top field seen
		boolean isSMAIN = false;		// bottom field seen
		int pNum = 0;
		
		// Steps three bytes at a time, since any 00 00 01 has a byte of 0 or 1 in every three-byte
		// window, then rewinds p by up to two bytes. With a prefix at offset 4, p = 6 sees byte 1,
		// the check with y = 2 matches, and p becomes 4.
		for(int p=0; p<bufSize-3; p+=3)
		{
			if ((buf[p]&0xFF) > 1)
				continue;

			boolean isStartCode = false;
			int[] startCodes = {0,1,2};
			for(int y=0; y<startCodes.length; y++)
			{
				if (p < startCodes[y])
					break;
				if (buf[p-startCodes[y]+0] == (byte)0 && buf[p-startCodes[y]+1] == (byte)0 && buf[p-startCodes[y]+2] == (byte)1)
				{
					isStartCode = true;
					p -= startCodes[y];
					break;
				}
			}
			if (!isStartCode)
				continue;
			
			// Sequence header
			if(buf[p+0] == (byte)0 && buf[p+1] == (byte)0 && buf[p+2] == (byte)1 && buf[p+3] == (byte)0xB3)
			{
				if (bufSize-p >= 8)
				{
					// Bytes 4 to 6 hold width and height, so the rate code is the low 4 bits of
					// byte 7.
					int frameRate_index = (buf[p+7] & 0xf);
					if (frameRate_index < ff_frame_rate_tab.length)
					{
						frameRate_num = ff_frame_rate_tab[frameRate_index][0];
						frameRate_den = ff_frame_rate_tab[frameRate_index][1];
					}
				}
				fStart = p;
			}
			
			// Extension start code
			if(buf[p+0] == (byte)0 && buf[p+1] == (byte)0 && buf[p+2] == (byte)1 && buf[p+3] == (byte)0xB5)
			{
				int extType = 0x00;
				if (bufSize-p >= 5)
					extType = ((buf[p+4]>>4) & 0xf);
				if (extType == 1)
				{
					if (bufSize-p >= 6)
					{
						int profile_level_escape = (byte)((buf[p+4]>>3)&1);
						int profile = (byte)(buf[p+4] & 0x7);
						int level = (byte)((buf[p+5]>>4) & 0xf);
						int progressive_sequence = (byte)((buf[p+5]>>3) & 1);
					}
				}
				else if (extType == 8)
				{
					if (bufSize-p >= 9)
					{
						int o = 4;
						o++;
						o++;
						int picture_structure = (byte)(buf[p+o] & 0x3);
						o++;
						o++;
						int progressive_frame = (byte)((buf[p+o] >> 7) & 1);
						if (picture_structure == 0x01) // top field
							isTKHD = true;
						else if (picture_structure == 0x02) // bottom field
							isSMAIN = true;
						else
							isThumbnail = true;
					}
				}
			}
			
			// Picture start code
			if(buf[p+0] == (byte)0 && buf[p+1] == (byte)0 && buf[p+2] == (byte)1 && buf[p+3] == (byte)0)
			{
				int picType = 2; 
				if (bufSize-p >= 6)
				{
					int pictureCodingType = (buf[p+5]>>3) & 0x7;
					if (pictureCodingType == 1)
						picType = 1; // I frame
					else if (pictureCodingType == 3 || pictureCodingType == 4)
						picType = 3; // B or D frame
				}
				
				// a single field was seen so far: wait for the other field of the pair
				if (!isThumbnail && (!isTKHD && !isSMAIN || (!isTKHD || !isSMAIN)) && (isThumbnail || isTKHD || isSMAIN))
					continue;
				
				pNum++;
				// The first picture is only recorded. Each later counted picture emits the
				// previous one, from fPos or an earlier sequence header up to p, with that
				// picture's frame type.
				if (pNum > 1)
				{
					RTPPacket newPkt = pkt.clone();
					if (fStart >= 0)
						fPos = fStart;
					fStart = -1;
					
					newPkt.setFrameType(frameType);
					newPkt.clearFragments();
					newPkt.addFragment(new PacketFragment(buf, fPos, p-fPos));
	
					pktList.add(newPkt);
				}
					
				isTKHD = false;
				isSMAIN = false;
				isThumbnail = false;
					
				frameType = picType;
				fPos = p;
			}
		}
		if (pNum == 1)
		{
			pkt.setFrameType(frameType);
			pkt.clearFragments();
			pkt.addFragment(new PacketFragment(buf, 0, bufSize));
			pktList.add(pkt);
		}
		else if (pNum > 1)
		{
			RTPPacket newPkt = pkt.clone();

			newPkt.setFrameType(frameType);
			newPkt.clearFragments();
			newPkt.addFragment(new PacketFragment(buf, fPos, bufSize-fPos));
			pktList.add(newPkt);
		
			if (frameRate_num <= 0 || frameRate_den <= 0)
			{
				frameRate_num = 25;
				frameRate_den = 1;
			}
			int bFrames = 0;
			for(int i=pktList.size()-1; i>=1; i--)
			{
				RTPPacket tmpPkt = pktList.get(i);
				int tmpFrameType = tmpPkt.getFrameType();
				boolean isBFrame = tmpFrameType == 3; 
				
				long frameTimecode = timecode+((i*frameRate_den*1000)/frameRate_num); //dts
				long frameOffset = frameTimecode;
				if(isBFrame)
				{
					bFrames += 1;
				}
				else
				{
					frameOffset = timecode+((i+(bFrames>0?(bFrames + 1):0))*frameRate_den*1000)/frameRate_num;	// pts
					
					bFrames = 0;
				}
	
				tmpPkt.setTimecodeMillis(frameTimecode);
				tmpPkt.setTimeoffset(frameOffset-frameTimecode); //offset
			}
		}
		return pktList;
	}
	
	/**
	 * Tags the whole packet with its first picture's coding type, or inter when there is none. It
	 * returns false only when the packet has no byte array.
	 */
	public static boolean formatPacket(RTPPacket pkt, byte[] config)
	{
		int bufSize = pkt.getSize();
		byte[] buf = pkt.toArray();
		if (buf == null)
			return false;
		
		int frameType = 2; // inter frame
		
		// find the first picture start code
		for(int p=0; p<bufSize-5; p++)
		{
			if(buf[p+0] == (byte)0 && buf[p+1] == (byte)0 && buf[p+2] == (byte)1 && buf[p+3] == (byte)0)
			{
				if (bufSize-p >= 6)
				{
					// The 10-bit temporal reference fills byte 4 and the top 2 bits of byte 5, so
					// the coding type is bits 5 to 3 of byte 5.
					int pictureCodingType = (buf[p+5]>>3) & 0x7;
					if (pictureCodingType == 1)
						frameType = 1; // I frame
					else if (pictureCodingType == 3 || pictureCodingType == 4)
						frameType = 3; // B or D frame
				}
	
				break;
			}
		}
		
		pkt.setFrameType(frameType);
		pkt.clearFragments();
		pkt.addFragment(new PacketFragment(buf, 0, bufSize));
		return true;
	}	
}
