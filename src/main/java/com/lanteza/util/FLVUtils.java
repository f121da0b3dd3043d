/*
 * Reads and writes FLV data: the 13-byte file header, tags made of an 11-byte header, a payload
 * and a 4-byte trailing tag size, and the AMF script-data metadata tag. Audio, video and data
 * payloads arrive as parallel lists with per-packet delta timecodes. interleavePackets merges them
 * into packets ordered by absolute timecode, while writePackets writes them straight to a stream,
 * and both carry running absolute times between calls in a caller-owned prevTCs array. Tag headers
 * read from a RandomAccessFile land in an int array indexed by the FLV_CHUNKHEADER constants,
 * which the keyframe and codec helpers then inspect. Other helpers map codec ids to and from
 * strings, patch the duration or header flags of a finished file, find a file's last timecode,
 * rewrite cue point times and pull fields out of metadata payloads; most of them catch and log
 * exceptions and return a sentinel.
 */
package com.lanteza.util;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediawriter.MediaWriterStatus;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Static helpers only. The class holds no fields besides constants, so all working state passes
 * through arguments such as prevTCs and the header arrays.
 */
public final class FLVUtils
{
	/**
	 * Indexes into the int[] header that readChunkHeader and readPrevChunkHeader fill: tag type,
	 * payload size, full 32-bit timecode, and the first two payload bytes, which carry the frame
	 * type and codec bits and the following packet byte.
	 */
	public final static int  FLV_CHUNKHEADER_ITYPE      = 0;
	public final static int  FLV_CHUNKHEADER_ISIZE      = 1;
	public final static int  FLV_CHUNKHEADER_ITIMECODE  = 2;
	public final static int  FLV_CHUNKHEADER_FIRSTBYTE  = 3;
	public final static int  FLV_CHUNKHEADER_SECONDBYTE  = 4;
	/**
	 * An FLV tag header is 11 bytes: type 1, size 3, timecode 3 plus 1 extended byte, and stream
	 * id 3. writeChunk emits exactly this layout.
	 */
	public final static int  FLV_CHUNKHEADER_HEADERSIZE = 11;
	/**
	 * 13 bytes, so that one read covers the tag header plus the two payload bytes needed for the
	 * keyframe and codec config tests.
	 */
	public final static int  FLV_CHUNKHEADER_BUFFERSIZE = (FLV_CHUNKHEADER_HEADERSIZE + 2);
	/**
	 * Length of the int[] header array; the five indexes above run from 0 to 4.
	 */
	public final static int  FLV_CHUNKHEADER_VALUESIZE  = 5;

	/**
	 * Frame type values as returned by getFrameType, which reads bits 4 and 5 of a video tag's
	 * first payload byte. For 0x17, (0x17>>4)&3 gives 1, which is FLV_KFRAME.
	 */
	public final static int  FLV_UFRAME         = 0;
	public final static int  FLV_KFRAME         = 1;
	public final static int  FLV_DFRAME         = 3;
	public final static int  FLV_PFRAME         = 2;

	/**
	 * Slots of the prevTCs array that interleavePackets and writePackets read and update: audio at
	 * 0, video at 1, data at 2.
	 */
	public final static int  FLV_TCINDEXAUDIO   = 0;
	public final static int  FLV_TCINDEXVIDEO   = 1;
	public final static int  FLV_TCINDEXDATA    = 2;

	/**
	 * Only codec 0 has its own string; any other value returns the default assigned first.
	 */
	public static String streamCodecToString(int codec)
	{
		String str = JSON.endsWith("", 29 * 3);
		switch (codec)
		{
    		case 0:
    			str = Base64.equals(724 / 121, "");
    			break;
		}
		return str;
	}
	 
	/**
	 * Compares case-insensitively against a fixed sequence of looked-up names and returns the id
	 * of the first match, or -1 when none match. Three names map to id 10, so this mapping is not
	 * one-to-one. codec must be non-null, because equalsIgnoreCase is called on it.
	 */
	public static int audioCodecStringToId(String codec)
	{
		int codecId = -1;
		if (codec.equalsIgnoreCase(JSON.endsWith("", 43 * 45)))
		{
			codecId = 10;
		}
		else if (codec.equalsIgnoreCase(JSON.endsWith("", 44 + 10)))
		{
			codecId = 10;
		}
		else if (codec.equalsIgnoreCase(JSON.endsWith("", -2 - 21)))
		{
			codecId = 10;
		}
		else if (codec.equalsIgnoreCase(JSON.endsWith("", 477 / 150)))
		{
			codecId = 2;
		}
		else if (codec.equalsIgnoreCase(JSON.endsWith("", 11 * 15)))
		{
			codecId = 9;
		}
		else if (codec.equalsIgnoreCase(Base64.equals(1224 / 175, "")))
		{
			codecId = 11;
		}
		else if (codec.equalsIgnoreCase(Base64.equals(-10 - -44, "")))
		{
			codecId = 0;
    	}
		else if (codec.equalsIgnoreCase(JSON.endsWith("", 59 + 89)))
		{
			codecId = 1;
		}
		else if (codec.equalsIgnoreCase(Base64.equals(7 * 63, "")))
		{
			codecId = 3;
		}
		else if (codec.equalsIgnoreCase(Base64.equals(189 / 44, "")))
		{
			codecId = 4;
		}
		else if (codec.equalsIgnoreCase(JSON.endsWith("", 125 - 24)))
		{
			codecId = 5;
		}
		else if (codec.equalsIgnoreCase(Base64.equals(581 / 193, "")))
		{
			codecId = 6;
		}
		else if (codec.equalsIgnoreCase(Base64.equals(36 - -1, "")))
		{
			codecId = 7;
		}
		else if (codec.equalsIgnoreCase(JSON.endsWith("", 109 + 63)))
		{
			codecId = 8;
		}
		else if (codec.equalsIgnoreCase(Base64.equals(61 * 15, "")))
		{
			codecId = 15;
		}
		return codecId;
	}

	/**
	 * Ids 2 to 12 have entries; any other id keeps the default string.
	 */
	public static String videoCodecToMetaDataString(int codec)
	{
		String str = JSON.endsWith("", 34 - -48);
		switch (codec)
		{
			case 2:
				str = JSON.endsWith("", 515 / 100);
				break;
			case 3:
				str = Base64.equals(3 * 35, "");
				break;
			case 4:
				str = Base64.equals(922 / 234, "");
				break;
			case 5:
				str = JSON.endsWith("", 4 + 73);
				break;
			case 6:
				str = Base64.equals(621 / 104, "");
				break;
			case 7:
				str = Base64.equals(26 + 110, "");
				break;
			case 8:
				str = Base64.equals(603 / 139, "");
				break;
			case 9:
				str = Base64.equals(13 * 61, "");
				break;
			case 10:
				str = JSON.endsWith("", 1137 / 252);
				break;
			case 11:
				str = JSON.endsWith("", 47 * 39);
				break;
			case 12:
				str = Base64.equals(-42 - 5, "");
				break;
		}
		return str;
	}

	/**
	 * Ids 0 to 11 and 15 have entries; others, including 12 to 14, keep the default.
	 */
	public static String audioCodecToMetaDataString(int codec)
	{
		String str = JSON.endsWith("", -13 - 40);
		switch (codec)
		{
			case 0:
				str = Base64.equals(-104 + 110, "");
				break;
			case 1:
				str = JSON.endsWith("", 100 + 15);
				break;
			case 2:
				str = Base64.equals(31 * 55, "");
				break;
			case 3:
				str = JSON.endsWith("", 110 - 108);
				break;
			case 4:
				str = JSON.endsWith("", -8 - -6);
				break;
			case 5:
				str = JSON.endsWith("", 66 + 109);
				break;
			case 6:
				str = Base64.equals(25 * 13, "");
				break;
			case 7:
				str = JSON.endsWith("", 153 / 48);
				break;
			case 8:
				str = Base64.equals(-46 - -40, "");
				break;
			case 9:
				str = Base64.equals(17 - 3, "");
				break;
			case 10:
				str = JSON.endsWith("", 47 * 31);
				break;
			case 11:
				str = Base64.equals(737 / 151, "");
				break;
			case 15:
				str = JSON.endsWith("", 425 / 96);
				break;
		}
		return str;
	}

	/**
	 * Unknown ids produce the default prefix followed by the decimal id, so 13 yields the prefix
	 * plus "13".
	 */
	public static String audioCodecToString(int codec)
	{
		String str = JSON.endsWith("", 38 + 26) + codec + "";
		switch (codec)
		{
        	    case 0: 
        	    	str = JSON.endsWith("", 950 / 145);
        	    	break;
        	    case 1: 
        	    	str = Base64.equals(99 - 22, "");
        	    	break;
        	    case 2: 
        	    	str = JSON.endsWith("", 13 * 47);
        	    	break;
        	    case 3: 
        	    	str = JSON.endsWith("", 915 / 198);
        	    	break;
        	    case 4: 
        	    	str = JSON.endsWith("", 29 * 61);
        	    	break;
        	    case 5: 
        	    	str = Base64.equals(-16 - 43, "");
        	    	break;
        	    case 6: 
        	    	str = Base64.equals(4 + 25, "");
        	    	break;
        	    case 7: 
        	    	str = JSON.endsWith("", 34 + 52);
        	    	break;
        	    case 8: 
        	    	str = Base64.equals(5 * 7, "");
        	    	break;
        	    case 9: 
        	    	str = Base64.equals(-22 - -38, "");
        	    	break;
        	    case 10: 
        	    	str = JSON.endsWith("", 495 / 161);
        	    	break;
        	    case 11: 
        	    	str = JSON.endsWith("", 12 - 4);
        	    	break;
        	    case 15: 
        	    	str = JSON.endsWith("", 92 + 56);
        	    	break;
    		}
		return str;
	}
	
	/**
	 * Same pattern as audioCodecStringToId: the first case-insensitive match wins, several names
	 * share ids 7, 9, 10, 11 and 12, and -1 means no match.
	 */
	public static int videoCodecStringToId(String codec)
	{
		int codecId = -1;
		if (codec.equalsIgnoreCase(Base64.equals(319 / 103, "")))
		{
			codecId = 7;
		}
		else if (codec.equalsIgnoreCase(JSON.endsWith("", 678 / 185)))
        {
                codecId = 7;
        }
		else if (codec.equalsIgnoreCase(JSON.endsWith("", 5 * 27)))
        {
                codecId = 7;
        }
        else if (codec.equalsIgnoreCase(Base64.equals(714 / 108, "")))
        {
                codecId = 12;
        }
        else if (codec.equalsIgnoreCase(Base64.equals(21 * 61, "")))
        {
                codecId = 12;
        }
        else if (codec.equalsIgnoreCase(Base64.equals(92 - 65, "")))
        {
                codecId = 12;
        }
        else if (codec.equalsIgnoreCase(JSON.endsWith("", 176 / 49)))
        {
                codecId = 12;
        }
        else if (codec.equalsIgnoreCase(Base64.equals(90 + 18, "")))
        {
                codecId = 2;
        }
        else if (codec.equalsIgnoreCase(JSON.endsWith("", -62 - 61)))
        {
                codecId = 3;
        }
        else if (codec.equalsIgnoreCase(JSON.endsWith("", 32 - 21)))
        {
                codecId = 4;
        }
        else if (codec.equalsIgnoreCase(Base64.equals(35 * 53, "")))
        {
                codecId = 5;
        }
        else if (codec.equalsIgnoreCase(JSON.endsWith("", 599 / 96)))
        {
                codecId = 6;
        }
        else if (codec.equalsIgnoreCase(Base64.equals(63 * 37, "")))
        {
                codecId = 8;
        }
        else if (codec.equalsIgnoreCase(Base64.equals(-17 - 34, "")))
        {
                codecId = 10;
        }
        else if (codec.equalsIgnoreCase(Base64.equals(1367 / 208, "")))
        {
                codecId = 10;
        }
        else if (codec.equalsIgnoreCase(JSON.endsWith("", 17 * 17)))
        {
                codecId = 10;
        }
        else if (codec.equalsIgnoreCase(Base64.equals(18 - -54, "")))
        {
                codecId = 10;
        }
        else if (codec.equalsIgnoreCase(Base64.equals(51 * 53, "")))
        {
                codecId = 11;
        }
        else if (codec.equalsIgnoreCase(Base64.equals(41 * 7, "")))
        {
                codecId = 11;
        }
    	else if (codec.equalsIgnoreCase(JSON.endsWith("", -30 - -5)))
    	{
        	codecId = 11;
    	}
        else if (codec.equalsIgnoreCase(JSON.endsWith("", 1011 / 147)))
        {
                codecId = 11;
        }
        else if (codec.equalsIgnoreCase(JSON.endsWith("", 554 / 174)))
        {
                codecId = 9;
        }
        else if (codec.equalsIgnoreCase(JSON.endsWith("", 55 + 66)))
        {
                codecId = 9;
        }
        return codecId;
    }

	/**
	 * As in audioCodecToString, an unknown id returns a prefix plus the number.
	 */
	public static String videoCodecToString(int codec)
	{
        String str = Base64.equals(838 / 179, "") + codec + "";
        switch (codec)
		{
        		case 2:
        			str = JSON.endsWith("", 35 - -15);
    				break;
        		case 3:
        			str = Base64.equals(50 + 95, "");
    				break;
        		case 4:
        			str = JSON.endsWith("", 9 + 30);
    				break;
        		case 5:
        			str = Base64.equals(741 / 160, "");
        			break;
        		case 6:
        			str = Base64.equals(1334 / 223, "");
        			break;
        		case 7:
        			str = JSON.endsWith("", 11 * 39);
        			break;
        		case 8:
        			str = Base64.equals(13 + 94, "");
        			break;
        		case 9:
        			str = Base64.equals(78 + 104, "");
        			break;
        		case 10:
        			str = JSON.endsWith("", 1019 / 251);
    				break;
        		case 11:
        			str = JSON.endsWith("", 1294 / 190);
    				break;
        		case 12:
        			str = JSON.endsWith("", 98 + 34);
    				break;
		}
        return str;
	}

	public static String frameTypeToString(int type)
    {
		String str = "";
		switch (type)
		{
	        case 1:
	            str = "";
	            break;
	        case 2:
	        	str = "";
	            break;
	        case 3:
	        	str = "";
	            break;
		}
		return str;
    }
	
	/**
	 * Takes the frame type from the header array's first-payload-byte slot. readChunkHeader stores
	 * that byte sign-extended, which does not matter here because only bits 4 and 5 survive the
	 * shift and mask.
	 */
	public static int getFrameType(int[] header)
	{
		return ((header[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x03);
	}

   /**
    * Gives the same result for 0..255 and for sign-extended negative values, since the mask keeps
    * only two bits.
    */
   public static int getFrameType(int firstByte)
	{
		return ((firstByte >> 4) & 0x03);
	}
	
    /**
     * The audio codec id is the high nibble of an audio tag's first payload byte: 0xAF gives 10
     * and 0x2F gives 2.
     */
    public static int getAudioCodec(int firstByte)
	{
        return ((firstByte >> 4) & 0x0f);
	}

    /**
     * The video codec id is the low nibble: 0x17 gives 7, and 0x27 also gives 7, with frame type
     * 2.
     */
    public static int getVideoCodec(int firstByte)
	{
    	return (firstByte & 0x0f);
	}
	
    /**
     * The byte is promoted with sign extension before the shift, yet the two masked bits match
     * those of the unsigned value.
     */
    public static int getFrameType(byte firstByte)
    {
    	return ((firstByte >> 4) & 0x03);
    }
    
    /**
     * Reads one whole tag at the stream's position: type, 3-byte size, the 3 low timecode bytes,
     * then 4 bytes (extended timecode byte and stream id) that are read and not used, the payload,
     * and the 4-byte trailing tag size. Any read that returns -1 makes the result null, so
     * reaching the end of the stream ends a read loop. The stream must already be past the file
     * header, for example after readHeader.
     */
    public static AMFPacket readChunk(InputStream in)
    {
		AMFPacket chunk = null;
		// Scratch buffer reused for every field; 4 bytes is the widest field read into it.
		byte chunkHeader[] = new byte[4];
		
		if (in == null)
			return null;
		
		try
		{
			int ibytes = 0;
			ibytes = in.read(chunkHeader, 0, 1);
			if (ibytes != -1)
			{
				// The mask turns the signed byte into 0..255, so type values of 128 and above are
				// not negative.
				int itype = (0xff & (int)chunkHeader[0]);
				
				ibytes = in.read(chunkHeader, 0, 3);
				if (ibytes != -1)
				{
					// The 3-byte size sets both the packet's capacity and the length of the
					// payload array below.
					int isize = BufferUtils.byteArrayToInt(chunkHeader, 0, 3, false);
					
					ibytes = in.read(chunkHeader, 0, 3);
					if (ibytes != -1)
					{
						// Only the lower 24 bits of the timecode are kept; the extended byte is
						// skipped with the stream id below.
						long itimecode = BufferUtils.byteArrayToInt(chunkHeader, 0, 3, false);
						
						ibytes = in.read(chunkHeader, 0, 4);
						if (ibytes != -1)
						{
							// The packet is built only once the header is complete, with src 0.
							chunk = new AMFPacket(itype, 0, isize);
							chunk.setTimecode(itimecode);
							
							byte[] data = new byte[isize];
							ibytes = in.read(data);
							if (ibytes != -1)
							{
								chunk.addData(data, 0, isize);
								// Consumes the trailing tag size so that the next call starts at
								// the next tag header.
								ibytes = in.read(chunkHeader, 0, 4);
							}
						}
					}
				}
			}
			
			// A step that reached the end of the stream discards the partly built packet.
			if (ibytes == -1)
			{
				chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(19 - -20, ""), e);
		}

		return chunk;
	}

	/**
	 * DataInput variant. readFully either fills each field or throws, so an end of input anywhere,
	 * even mid-payload, lands in the catch and returns null without logging.
	 */
	public static AMFPacket readChunk(DataInput in)
	{
		AMFPacket chunk = null;
		byte chunkHeader[] = new byte[4];
		
		if (in == null)
			return null;
		
		try
		{
			in.readFully(chunkHeader, 0, 1);
			int itype = (0xff & (int)chunkHeader[0]);

			in.readFully(chunkHeader, 0, 3);
			int isize = BufferUtils.byteArrayToInt(chunkHeader, 0, 3, false);

			in.readFully(chunkHeader, 0, 3);
			long itimecode = BufferUtils.byteArrayToInt(chunkHeader, 0, 3, false);

			in.readFully(chunkHeader, 0, 4);

			chunk = new AMFPacket(itype, 0, isize);
			chunk.setTimecode(itimecode);

			byte[] data = new byte[isize];
			in.readFully(data);
			chunk.addData(data, 0, isize);

			// Trailing tag size, read only to advance past it.
			in.readFully(chunkHeader, 0, 4);
		}
		catch (Exception e)
		{
			chunk = null;
		}

		return chunk;
	}

	/**
	 * Steps back to the tag that ends at the current position. The pointer must sit just after a
	 * trailing tag-size field, such as at the start of a tag or at end of file. The method reads
	 * that size, seeks to the previous tag's first byte, fills header the same way readChunkHeader
	 * does, and leaves the pointer at that tag's payload.
	 */
	public static void readPrevChunkHeader(RandomAccessFile file, byte buffer[], int header[])
	{
		// 0x7f is the failure marker that callers test. It remains when file is null, when the
		// size is not positive, or when a read fails.
		header[FLV_CHUNKHEADER_ITYPE] = 0x7f;
		
		if (file == null)
			return;
		
		try
		{
			// The trailing size is the payload length plus 11, as writeChunk writes it.
			file.seek(file.getFilePointer() - 4L);
			file.readFully(buffer, 0, 4);
			int packetsize = BufferUtils.byteArrayToInt(buffer, 0, 4, false);
			if (packetsize > 0)
			{
				// After the 4-byte read the pointer is back at the original position P, so P -
				// (size + 4) is the previous tag's first byte. With size 311 and P = 1000 the seek
				// goes to 685.
				file.seek(file.getFilePointer() - (packetsize + 4));
				file.readFully(buffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);
				
				// Unsigned 24-bit size, assembled big-endian from bytes 1 to 3.
				header[FLV_CHUNKHEADER_ITYPE] = buffer[0] & 0xff;
				
				header[FLV_CHUNKHEADER_ISIZE] = buffer[1] & 0xff;
				header[FLV_CHUNKHEADER_ISIZE] <<= 8;
				header[FLV_CHUNKHEADER_ISIZE] |= buffer[2] & 0xff;
				header[FLV_CHUNKHEADER_ISIZE] <<= 8;
				header[FLV_CHUNKHEADER_ISIZE] |= buffer[3] & 0xff;
				
				// Byte 7 is the extended timecode byte and becomes the top 8 bits, followed by
				// bytes 4 to 6 big-endian. Bytes 01 02 03 04 at positions 4..7 give 0x04010203.
				header[FLV_CHUNKHEADER_ITIMECODE] = buffer[7] & 0xff;
				header[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				header[FLV_CHUNKHEADER_ITIMECODE] |= buffer[4] & 0xff;
				header[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				header[FLV_CHUNKHEADER_ITIMECODE] |= buffer[5] & 0xff;
				header[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				header[FLV_CHUNKHEADER_ITIMECODE] |= buffer[6] & 0xff;
				
				// These two bytes are masked to 0..255 here, whereas readChunkHeader stores them
				// sign-extended.
				header[FLV_CHUNKHEADER_FIRSTBYTE] = buffer[FLV_CHUNKHEADER_HEADERSIZE] & 0xff;
				header[FLV_CHUNKHEADER_SECONDBYTE] = buffer[FLV_CHUNKHEADER_HEADERSIZE+1] & 0xff;

				// reset the file pointer to right after the header
				file.seek(file.getFilePointer() - 2L);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 43 * 33), e);
		}
	}

	/**
	 * Reads the 13-byte buffer at the current position into header, then seeks to just past the
	 * 11-byte tag header, which is the payload start. A caller can then read the payload next, as
	 * writeDuration does, or skip size bytes to reach the trailing size. When file is null or the
	 * read fails, ITYPE is 0x7f; the read comes first, so the other slots keep their previous
	 * values.
	 */
	public static void readChunkHeader(RandomAccessFile file, byte buffer[], int header[])
	{
		header[FLV_CHUNKHEADER_ITYPE] = 0x7f;
		
		if (file == null)
			return;
		
		long foffset = 0;
		
		try
		{
			foffset = file.getFilePointer();
			file.readFully(buffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);

			header[FLV_CHUNKHEADER_ITYPE] = buffer[0] & 0xff;
			
			header[FLV_CHUNKHEADER_ISIZE] = buffer[1] & 0xff;
			header[FLV_CHUNKHEADER_ISIZE] <<= 8;
			header[FLV_CHUNKHEADER_ISIZE] |= buffer[2] & 0xff;
			header[FLV_CHUNKHEADER_ISIZE] <<= 8;
			header[FLV_CHUNKHEADER_ISIZE] |= buffer[3] & 0xff;

			header[FLV_CHUNKHEADER_ITIMECODE] = buffer[7] & 0xff;
			header[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			header[FLV_CHUNKHEADER_ITIMECODE] |= buffer[4] & 0xff;
			header[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			header[FLV_CHUNKHEADER_ITIMECODE] |= buffer[5] & 0xff;
			header[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			header[FLV_CHUNKHEADER_ITIMECODE] |= buffer[6] & 0xff;

			// Stored without masking, so values of 0x80 and above become negative ints.
			// getFrameType and getVideoCodec give the same results either way, and
			// isVideoKeyFrame(int[]) masks the second byte.
			header[FLV_CHUNKHEADER_FIRSTBYTE] = buffer[FLV_CHUNKHEADER_HEADERSIZE];
			header[FLV_CHUNKHEADER_SECONDBYTE] = buffer[FLV_CHUNKHEADER_HEADERSIZE+1];

			// An explicit seek, instead of the read position, undoes the 2 payload bytes read
			// ahead.
			file.seek(foffset + FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch (Exception e)
		{
			header[FLV_CHUNKHEADER_ITYPE] = 0x7f;
		}
	}
	
	/**
	 * Skips the 13-byte FLV file header without checking any of its values. Returns false for a
	 * null stream or when a read reports end of stream; exceptions are only logged.
	 */
	public static boolean readHeader(InputStream in)
	{
		boolean retval = true;
		byte chunkHeader[] = new byte[4];
		
		if (in == null)
			return false;
		
		try
		{
			int ibytes = 0;
			// signature and version
			ibytes = in.read(chunkHeader, 0, 4);
			if (ibytes != -1)
			{
				// flags
				ibytes = in.read(chunkHeader, 0, 1);
				if (ibytes != -1)
				{
					// header size
					ibytes = in.read(chunkHeader, 0, 4);
					if (ibytes != -1)
					{
						// previous tag size
						ibytes = in.read(chunkHeader, 0, 4);
					}
				}
			}
			
			if (ibytes == -1)
			{
				retval = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 1405 / 243), e);
		}

		return retval;
	}
	
	/**
	 * DataInput variant: short input makes readFully throw, and the method returns false.
	 */
	public static boolean readHeader(DataInput in)
	{
		boolean retval = true;
		byte chunkHeader[] = new byte[4];
		
		if (in == null)
			return false;
		
		try
		{
			// signature and version
			in.readFully(chunkHeader, 0, 4);
			// flags
			in.readFully(chunkHeader, 0, 1);
			// header size
			in.readFully(chunkHeader, 0, 4);
			// previous tag size
			in.readFully(chunkHeader, 0, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(33 - 14, ""), e);
			retval = false;
		}

		return retval;
	}
	
	/**
	 * Writes the file header on its own: signature FLV, version 1, flags 0x05 (the audio and video
	 * present bits), header length 9, and a zero first trailing tag size. Tags from writeChunk can
	 * follow directly.
	 */
	public static void writeShortHeader(OutputStream out)
	{
		byte chunkHeader[] = new byte[4];
		
		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(-49 - -54, ""));
			return;
		}

		try
		{
			chunkHeader[0] = 'F';
			chunkHeader[1] = 'L';
			chunkHeader[2] = 'V';
			chunkHeader[3] = 0x01;
			out.write(chunkHeader);
			
			chunkHeader[0] = 0x05;
			out.write(chunkHeader, 0, 1);
			
			chunkHeader[0] = 0x00;
			chunkHeader[1] = 0x00;
			chunkHeader[2] = 0x00;
			chunkHeader[3] = 0x09;
			out.write(chunkHeader);

			chunkHeader[0] = 0x00;
			chunkHeader[1] = 0x00;
			chunkHeader[2] = 0x00;
			chunkHeader[3] = 0x00;
			out.write(chunkHeader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(74 + 44, ""), e);
		}
	}
	
	/**
	 * Writes the same 13 bytes to a DataOutput.
	 */
	public static void writeShortHeader(DataOutput out)
	{
		byte chunkHeader[] = new byte[4];
		
		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(45 * 15, ""));
			return;
		}

		try
		{
			chunkHeader[0] = 'F';
			chunkHeader[1] = 'L';
			chunkHeader[2] = 'V';
			chunkHeader[3] = 0x01;
			out.write(chunkHeader);
			
			chunkHeader[0] = 0x05;
			out.write(chunkHeader, 0, 1);
			
			chunkHeader[0] = 0x00;
			chunkHeader[1] = 0x00;
			chunkHeader[2] = 0x00;
			chunkHeader[3] = 0x09;
			out.write(chunkHeader);

			chunkHeader[0] = 0x00;
			chunkHeader[1] = 0x00;
			chunkHeader[2] = 0x00;
			chunkHeader[3] = 0x00;
			out.write(chunkHeader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(19 * 57, ""), e);
		}
	}
	
	/**
	 * Passes -1, -1 and null, so the optional keyframe, file type and creator entries are left
	 * out.
	 */
	public static void writeHeader(OutputStream out, double duration, Map extraParams)
	{
		writeHeader(out, duration, -1, -1, null, extraParams);
	}

	/**
	 * Writes the 13-byte file header and then one script-data tag (type 18) at timecode 0. The tag
	 * holds a string item and a mixed array containing the duration, the current time formatted in
	 * the server default time zone, and any optional entries. writeDuration can later patch the
	 * duration number in place.
	 */
	public static void writeHeader(OutputStream out, double duration, int fileType, int hasKeyFrames, String creator, Map extraParams)
	{
		byte chunkHeader[] = new byte[4];
		
		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(55 * 59, ""));
			return;
		}

		try
		{
			chunkHeader[0] = 'F';
			chunkHeader[1] = 'L';
			chunkHeader[2] = 'V';
			chunkHeader[3] = 0x01;
			out.write(chunkHeader);

			chunkHeader[0] = 0x05;
			out.write(chunkHeader, 0, 1);
			
			chunkHeader[0] = 0x00;
			chunkHeader[1] = 0x00;
			chunkHeader[2] = 0x00;
			chunkHeader[3] = 0x09;
			out.write(chunkHeader);

			chunkHeader[0] = 0x00;
			chunkHeader[1] = 0x00;
			chunkHeader[2] = 0x00;
			chunkHeader[3] = 0x00;
			out.write(chunkHeader);
	
			// rb becomes the timecode passed to writeChunk, which is 0 for the metadata tag.
			int packetSize = 0;
			byte packetType = 18;
			int rb = packetSize;
		
			Date dateValue = new Date();
			// FastDateFormat instances are thread-safe, so getInstance can hand back a shared,
			// cached formatter.
			FastDateFormat fdf = FastDateFormat.getInstance(Base64.equals(96 + 34, ""), SystemUtils.defaultTimeZone, Locale.US);
			String dateStr = fdf.format(dateValue);
		
			AMFDataList data = new AMFDataList();
			AMFDataMixedArray ea = new AMFDataMixedArray();
			ea.put(JSON.endsWith("", 277 / 69), new AMFDataItem(duration));
			ea.put(Base64.equals(8 - -41, ""), new AMFDataItem(dateStr));
			
			// A negative hasKeyFrames or fileType leaves that entry out.
			if (hasKeyFrames >= 0)
				ea.put(JSON.endsWith("", -25 - -28), new AMFDataItem(hasKeyFrames));
			
			if (fileType >= 0)
				ea.put(Base64.equals(-55 - -63, ""), new AMFDataItem(fileType));
			
			if (creator != null)
				ea.put(Base64.equals(1 + 73, ""), new AMFDataItem(creator));
			
			// Each extra value is converted on its own through a one-element array. A key whose
			// conversion returns null is skipped.
			if (extraParams != null)
			{
				Object params[] = new Object[1];
				for (String pName : (Set<String>)extraParams.keySet())
				{
					params[0] = extraParams.get(pName);
					AMFData extraData[] = AMFUtils.convertParams(params);
					if (extraData != null)
						ea.put(pName, extraData[0]);
				}
			}
			
			// The string item goes first and the mixed array second, which is the order getLastTC
			// reads (item 1 as a mixed array).
			data.add(new AMFDataItem(JSON.endsWith("", 77 - 66)));
			data.add(ea);
			
			// The serialized AMF bytes become the tag payload, and their length is the size field.
			byte[] buff = data.serialize();
			int bytes = buff.length;
			ByteBuffer bb = ByteBuffer.wrap(buff);
			writeChunk(out, bb, bytes, rb, packetType);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 527 / 167), e);
		}
	}
	
	/**
	 * Writes one complete FLV tag: the 11-byte header, the payload, then a 4-byte trailing size of
	 * payload + 11. When out is null the status is returned as constructed. When a write throws,
	 * the status is marked failed and carries the exception.
	 */
	public static MediaWriterStatus writeChunk(OutputStream out, ByteBuffer buff, int bytes, long timecode, byte packetType)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		byte chunkHeader[] = new byte[4];
		
		if (out == null)
			return status;
		
		try
		{
			// write the packet type
			chunkHeader[0] = packetType;
			out.write(chunkHeader, 0, 1);
			
			// write the packet size
			chunkHeader[0] = (byte)(0xff & (bytes >> 16));
			chunkHeader[1] = (byte)(0xff & (bytes >> 8));
			chunkHeader[2] = (byte)(0xff & bytes);
			out.write(chunkHeader, 0, 3);
			
			// write the timecode
			chunkHeader[0] = (byte)(0xff & (timecode >> 16));
			chunkHeader[1] = (byte)(0xff & (timecode >> 8));
			chunkHeader[2] = (byte)(0xff & timecode);
			chunkHeader[3] = (byte)(0xff & (timecode >> 24));
			out.write(chunkHeader, 0, 4);
			
			// stream id
			chunkHeader[0] = 0;
			chunkHeader[1] = 0;
			chunkHeader[2] = 0;
			out.write(chunkHeader, 0, 3);
			
			// write the data
			if (buff != null)
			{
				// Writes bytes starting from the backing array at arrayOffset, not from the
				// buffer's position. Callers therefore pass buffers whose payload starts at index
				// 0 of their view, such as wrapped arrays.
				byte[] data = buff.array();
				int boff = buff.arrayOffset();
				if (data != null)
				{
					out.write(data, boff, bytes);
				}
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 93 + 43) + bytes);
				}
			}
			
			// The trailing size counts header plus payload but not itself, for example 311 for a
			// 300-byte payload; readPrevChunkHeader and getLastTC use it to step backwards.
			int tSize = bytes + FLV_CHUNKHEADER_HEADERSIZE;
			
			// write the packet size
			chunkHeader[0] = (byte)(0xff & (tSize >> 24));
			chunkHeader[1] = (byte)(0xff & (tSize >> 16));
			chunkHeader[2] = (byte)(0xff & (tSize >> 8));
			chunkHeader[3] = (byte)(0xff & tSize);
			out.write(chunkHeader);
		}
		catch (Exception e)
		{
			// Logs each argument on its own line before marking the status failed.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(23 * 19, ""), e);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 13 - 9) + packetType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(67 + 48, "") + buff);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(96 + 17, "") + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(59 * 3, "") + bytes);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 25 + 49) + chunkHeader);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(17 * 5, "") + out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 36 - -1), e);
			status.setSuccess(false);
			status.setException(e);
		}
		
		return status;
	}

	/**
	 * DataOutput version of writeChunk, with the same byte layout.
	 */
	public static MediaWriterStatus writeChunk(DataOutput out, ByteBuffer buff, int bytes, long timecode, byte packetType)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		byte chunkHeader[] = new byte[4];
		
		if (out == null)
			return status;
		
		try
		{
			// write the packet type
			chunkHeader[0] = packetType;
			out.write(chunkHeader, 0, 1);

			// write the packet size
			chunkHeader[0] = (byte)(0xff & (bytes >> 16));
			chunkHeader[1] = (byte)(0xff & (bytes >> 8));
			chunkHeader[2] = (byte)(0xff & bytes);
			out.write(chunkHeader, 0, 3);

			// write the timecode
			chunkHeader[0] = (byte)(0xff & (timecode >> 16));
			chunkHeader[1] = (byte)(0xff & (timecode >> 8));
			chunkHeader[2] = (byte)(0xff & timecode);
			chunkHeader[3] = (byte)(0xff & (timecode >> 24));
			out.write(chunkHeader, 0, 4);

			// stream id
			chunkHeader[0] = 0;
			chunkHeader[1] = 0;
			chunkHeader[2] = 0;
			out.write(chunkHeader, 0, 3);

			// write the data
			if (buff != null)
			{
				byte[] data = buff.array();
				int boff = buff.arrayOffset();
				if (data != null)
				{
					out.write(data, boff, bytes);
				}
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", -8 - -43) + bytes);
				}
			}

			int tSize = bytes + FLV_CHUNKHEADER_HEADERSIZE;

			// write the packet size
			chunkHeader[0] = (byte)(0xff & (tSize >> 24));
			chunkHeader[1] = (byte)(0xff & (tSize >> 16));
			chunkHeader[2] = (byte)(0xff & (tSize >> 8));
			chunkHeader[3] = (byte)(0xff & tSize);
			out.write(chunkHeader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", -65 - 51), e);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(13 + 42, "") + packetType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 57 + 11) + buff);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(-55 + 116, "") + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(596 / 158, "") + bytes);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 27 + 54) + chunkHeader);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(27 * 37, "") + out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 1068 / 157), e);
			status.setSuccess(false);
			status.setException(e);
		}

		return status;
	}
	
	/**
	 * Passes null for dataTypes, so every data packet gets type 18.
	 */
	public static List interleavePackets(List audioData, List videoData, List dataData, List audioTC, List videoTC, List dataTC, long prevTCs[])
	{
		return interleavePackets(audioData, videoData, dataData, audioTC, videoTC, dataTC, null, prevTCs);
	}
	
	/**
	 * Merges three payload lists into one list of AMFPackets ordered by absolute timecode, leaving
	 * the input lists unchanged. Each TC list holds per-packet deltas: a packet's absolute time is
	 * its delta plus the previous absolute time of the same kind, starting from prevTCs. On a tie,
	 * data beats video and video beats audio. Each payload list must be at least as long as its TC
	 * list.
	 */
	public static List<AMFPacket> interleavePackets(List audioData, List videoData, List dataData, List audioTC, List videoTC, List dataTC, List dataTypes, long prevTCs[])
	{
		List<AMFPacket> encodedPackets = new ArrayList<AMFPacket>();

		try
		{
			// prevTCs needs at least 3 slots, laid out as the FLV_TCINDEX constants.
			long prevAudioTC = prevTCs[0];
			long prevVideoTC = prevTCs[1];
			long prevDataTC = prevTCs[2];
			
			int audioIdx = 0;
			int videoIdx = 0;
			int dataIdx = 0;
			
			long dataTS = 0;
			long videoTS = 0;
			long audioTS = 0;

			ByteBuffer outputBuff;
			byte outputPacketType = 0;
			
	        // Loops until every TC list is used up. A kind with no entries left has time
	        // Long.MAX_VALUE, so it never wins.
	        while (audioTC.size() != audioIdx || videoTC.size() != videoIdx || dataTC.size() != dataIdx)
	        {
	            audioTS = Long.MAX_VALUE;
	            videoTS = Long.MAX_VALUE;
	            dataTS = Long.MAX_VALUE;
	            
	            long absPrevAudioTC = 0;
	            long absPrevVideoTC = 0;
	            long absPrevDataTC = 0;

	            if (audioTC.size() > audioIdx)
	            {
	            	// Example: prevTCs audio 100 and video 100, audio deltas 20 and 20, video
	            	// delta 33. Audio at 120 goes first, then video at 133, then audio at 140.
	            	absPrevAudioTC = (Long)audioTC.get(audioIdx);
	            	audioTS = absPrevAudioTC + prevAudioTC;
	            }
	            
	            if (videoTC.size() > videoIdx)
	            {
	            	absPrevVideoTC = (Long)videoTC.get(videoIdx);
	            	videoTS = absPrevVideoTC + prevVideoTC;
	            }
	            
	            if (dataTC.size() > dataIdx)
	            {
	            	absPrevDataTC = (Long)dataTC.get(dataIdx);
	            	dataTS = absPrevDataTC + prevDataTC;
	            }

	            AMFPacket pkt = null;
	            if (dataTS <= videoTS && dataTS <= audioTS)
	            {
                    // create the data packet
	            	outputBuff = (ByteBuffer)dataData.get(dataIdx);
	            	// dataTypes, when present, holds an Integer packet type for each data packet;
	            	// otherwise the type is 18.
	            	outputPacketType = dataTypes == null ? (byte)18 : (byte)((Integer)dataTypes.get(dataIdx)).intValue();
	            	
                    pkt = new AMFPacket();
                    pkt.setType(outputPacketType);
                    // timecode keeps the raw delta, while absTimecode gets the absolute time that
                    // writePackets(out, packets, offsetTC) writes.
                    pkt.setTimecode(absPrevDataTC);
                    pkt.setAbsTimecode(dataTS);
                    pkt.setDataBuffer(outputBuff);
                    
                    prevDataTC = dataTS;
                    dataIdx++;
	            }
	            else if (videoTS <= audioTS && videoTS <= dataTS)
	            {
                    // create the video packet
	            	outputBuff = (ByteBuffer)videoData.get(videoIdx);

                    pkt = new AMFPacket();
                    pkt.setType((byte)9);
                    pkt.setTimecode(absPrevVideoTC);
                    pkt.setAbsTimecode(videoTS);
                    pkt.setDataBuffer(outputBuff);

                    prevVideoTC = videoTS;
                    videoIdx++;
	            }
	            else
	            {
                    // create the audio packet
	            	outputBuff = (ByteBuffer)audioData.get(audioIdx);

	            	pkt = new AMFPacket();
	            	pkt.setType((byte)8);
	            	pkt.setTimecode(absPrevAudioTC);
                    pkt.setAbsTimecode(audioTS);
	            	pkt.setDataBuffer(outputBuff);

	            	prevAudioTC = audioTS;
	            	audioIdx++;
	            }
	            
	            if (pkt != null)
	            	encodedPackets.add(pkt);
	        }
	        
	        // prevTCs is written back only when the loop finishes. After an exception the caller's
	        // running times stay unchanged, and the packets built so far are returned.
	        prevTCs[0] = prevAudioTC;
	        prevTCs[1] = prevVideoTC;
	        prevTCs[2] = prevDataTC;
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(-29 - -1, "") + audioTC.size() + JSON.endsWith("", 51 * 15) + videoTC.size() + JSON.endsWith("", 16 - 36) + dataTC.size() + JSON.endsWith("", 593 / 171), e);
        }
        return encodedPackets;
	}

	/**
	 * Writes packets that are already interleaved, each at its absolute timecode minus offsetTC,
	 * with the size taken from the buffer's limit. A negative result, such as absolute 90 with
	 * offset 100, is logged and written as 0. An exception stops writing at that packet.
	 */
	public static void writePackets(OutputStream out, List packets, long offsetTC)
	{
		try
		{
			Iterator it = packets.iterator();
			while(it.hasNext())
			{
				AMFPacket pkt = (AMFPacket)it.next();
				ByteBuffer dataBuffer = pkt.getDataBuffer();
				long outputTimecode = pkt.getAbsTimecode() - offsetTC;
				if (outputTimecode < 0L)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(JSON.endsWith("", 1037 / 157) + pkt.getAbsTimecode() + "" + offsetTC);
					outputTimecode = 0;
				}					
				
				writeChunk(out, dataBuffer, dataBuffer.limit(), outputTimecode, (byte)pkt.getType());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(33 - -28, ""), e);
		}
	}
	
	/**
	 * Passes null for dataTypes, so data tags are type 18.
	 */
	public static void writePackets(OutputStream out, List audioData, List videoData, List dataData, List audioTC, List videoTC, List dataTC, long prevTCs[])
	{
		writePackets(out, audioData, videoData, dataData, audioTC, videoTC, dataTC, null, prevTCs);
	}
	
	/**
	 * Writes without a timecode adjustment callback.
	 */
	public static void writePackets(OutputStream out, List audioData, List videoData, List dataData, List audioTC, List videoTC, List dataTC, List dataTypes, long prevTCs[])
	{
		writePackets(out,audioData, videoData, dataData, audioTC, videoTC, dataTC, dataTypes, prevTCs, null);
	}
	
	/**
	 * Writes packets straight to out, in the same order interleavePackets would produce, but
	 * consumes the lists: each written entry is removed from the head of its payload and TC lists,
	 * and for data also from dataTypes. Tags carry the absolute time, not the delta. When
	 * adjustTimecode is given, it may supply a replacement buffer for a data packet before that
	 * packet is written.
	 */
	public static void writePackets(OutputStream out, List audioData, List videoData, List dataData, List audioTC, List videoTC, List dataTC, List dataTypes, long prevTCs[], IFLVWriterAdjustTimecode adjustTimecode)
	{
		try
		{
			long prevAudioTC = prevTCs[0];
			long prevVideoTC = prevTCs[1];
			long prevDataTC = prevTCs[2];
			
			long dataTS = 0;
			long videoTS = 0;
			long audioTS = 0;
			long outTC = 0;

			ByteBuffer outputBuff;
			byte outputPacketType = 0;
			
	        // Each pass removes one entry, so the loop ends when all three TC lists are empty;
	        // payload lists must be at least as long as their TC lists.
	        while (audioTC.size()!=0 || videoTC.size()!=0 || dataTC.size()!=0)
	        {
	            audioTS = Long.MAX_VALUE;
	            videoTS = Long.MAX_VALUE;
	            dataTS = Long.MAX_VALUE;

	            if (audioTC.size() > 0)
	            	audioTS = (Long)audioTC.get(0) + prevAudioTC;
	            
	            if (videoTC.size() > 0)
	            	videoTS = (Long)videoTC.get(0) + prevVideoTC;
	            
	            if (dataTC.size() > 0)
	            	dataTS = (Long)dataTC.get(0) + prevDataTC;

	            // create the correct packet
	            if (dataTS <= videoTS && dataTS <= audioTS)
	            {
                    // create the data packet
	            	outputBuff = (ByteBuffer)dataData.get(0);
	            	outTC = dataTS;	            	
	            	outputPacketType = dataTypes == null ? (byte)18 : (byte)((Integer)dataTypes.get(0)).intValue();
	            	
	            	if (adjustTimecode!=null)
	            	{
	            		// The callback receives the buffer, packet type and absolute timecode; a
	            		// null return keeps the original buffer.
	            		ByteBuffer newDataBuffer = adjustTimecode.adjustDataTimecode(outputBuff, outputPacketType, outTC);
	            		if (newDataBuffer!=null)
	            			outputBuff = newDataBuffer;
	            	}

	            	// The size is the buffer's limit, so the buffer should hold exactly the
	            	// payload from index 0.
	            	writeChunk(out, outputBuff, outputBuff.limit(), outTC, outputPacketType);
	            	prevDataTC = dataTS;

	                if (dataTypes!=null)
	                	dataTypes.remove(0);
	                dataData.remove(0);
	                dataTC.remove(0);
	            }
	            else if (videoTS <= audioTS && videoTS <= dataTS)
	            {
                    // create the video packet
	            	outputBuff = (ByteBuffer)videoData.get(0);
	            	outTC = videoTS;
	            	writeChunk(out, outputBuff, outputBuff.limit(), outTC, (byte)9);

	            	prevVideoTC = videoTS;

	                videoData.remove(0);
	                videoTC.remove(0);
	            }
	            else
	            {
                    // create the audio packet
	            	outputBuff = (ByteBuffer)audioData.get(0);
	            	outTC = audioTS;
	            	writeChunk(out, outputBuff, outputBuff.limit(), outTC, (byte)8);
	            	
	            	prevAudioTC = audioTS;

	            	audioData.remove(0);
	            	audioTC.remove(0);
	            }
	        }
	        // prevTCs carries the running absolute times into the next call.
	        prevTCs[0] = prevAudioTC;
	        prevTCs[1] = prevVideoTC;
	        prevTCs[2] = prevDataTC;
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 110 - 101) + audioTC.size() + Base64.equals(78 + 76, "") + videoTC.size() + JSON.endsWith("", 176 / 45) + dataTC.size() + Base64.equals(1500 / 252, ""), e);
        }
	}

	/**
	 * Rebases a batch so that its earliest first timecode becomes zero: takes the minimum of the
	 * three lists' first entries, subtracts it from each first entry, and returns it. Only the
	 * first entries change, because later entries are deltas added onto the running time. Example:
	 * audio first 500, video first 480 and no data give offset 480 and first entries 20 and 0.
	 * When all lists are empty nothing changes and Long.MAX_VALUE is returned.
	 */
	public static long adjustFirstPacketTCs(List audioTimecodes, List videoTimecodes, List dataTimecodes)
	{
		long timecodeOffset = 0;

		// the smallest of the first timecodes of the three lists
		timecodeOffset = Math.min(
				audioTimecodes.size() > 0 ? (Long) audioTimecodes.get(0) : Long.MAX_VALUE,
						Math.min(
								videoTimecodes.size() > 0 ? (Long) videoTimecodes.get(0) : Long.MAX_VALUE,
										dataTimecodes.size() > 0 ? (Long) dataTimecodes.get(0) : Long.MAX_VALUE
								)
						);

		// shift the first timecode of each list by that offset
		if (audioTimecodes.size() > 0)
		{
			long timecodeToAdjust = (Long) audioTimecodes.get(0);
			audioTimecodes.set(0, new Long(timecodeToAdjust - timecodeOffset));
		}
		if (videoTimecodes.size() > 0)
		{
			long timecodeToAdjust = (Long) videoTimecodes.get(0);
			videoTimecodes.set(0, new Long(timecodeToAdjust - timecodeOffset));
		}
		if (dataTimecodes.size() > 0)
		{
			long timecodeToAdjust = (Long) dataTimecodes.get(0);
			dataTimecodes.set(0, new Long(timecodeToAdjust - timecodeOffset));
		}

		return timecodeOffset;
	}

	/**
	 * Overwrites the duration number in an existing file's metadata tag in place, without changing
	 * the file length. It first tries fixed offsets; if the 8 bytes at offset 44 are not the
	 * expected key, it scans the first tag's payload instead. If neither matches, the file is left
	 * unchanged. Closing happens in a separate step, whether or not the write failed.
	 */
	public static void writeDuration(File file, double duration)
	{
		boolean foundMeta = false;
		RandomAccessFile raf = null;

		try
		{
			raf = new WowzaRandomAccessFile(file.toString(), JSON.endsWith("", -64 - -25));

			// Fixed position of the key bytes when the metadata tag is the first tag after the
			// 13-byte file header and 11-byte tag header, and starts with the entries writeHeader
			// writes.
			raf.seek(44);

			byte[] stringData = new byte[8];
			raf.read(stringData);

			String metadata = "";
			try
			{
				// Decoded with the platform default charset; only an exact match leads to the
				// fixed-offset write.
				metadata = new String(stringData);		
			}
			catch(Exception ex) {}

			if (!foundMeta && metadata != null && metadata.equals(Base64.equals(36 - -3, "")))
			{
				// 53 = 44 + 8 key bytes + 1 type marker byte, which is where the 8-byte double
				// starts. writeDouble stores it big-endian.
				raf.seek(53);
				raf.writeDouble(duration);
				foundMeta = true;
			}

			if (!foundMeta)
			{
				// Offset 13 is the first tag, just past the file header; readChunkHeader leaves
				// the pointer at that tag's payload.
				raf.seek(13);
				int[] tagHeader = new int[FLV_CHUNKHEADER_VALUESIZE];
				readChunkHeader(raf, (new byte[FLV_CHUNKHEADER_BUFFERSIZE]) , tagHeader);
				// Types 18 and 15 are the two data tag types this class handles elsewhere.
				if(tagHeader[FLV_CHUNKHEADER_ITYPE] == 18 || tagHeader[FLV_CHUNKHEADER_ITYPE] == 15)
				{
					byte[] dataByt = new byte[tagHeader[FLV_CHUNKHEADER_ISIZE]];         
					// After this read the pointer is at the end of the payload, which the seek
					// below uses to get back.
					raf.read(dataByt, 0, dataByt.length);
					// look for the length-prefixed key "duration" followed by the AMF number marker
					for (int i=0; i<dataByt.length-10; i++)
					{
						if (dataByt[i+0] == 0x08 && dataByt[i+1] == 0x64 && dataByt[i+2] == 0x75 && dataByt[i+3] == 0x72 &&
								dataByt[i+4] == 0x61 && dataByt[i+5] == 0x74 && dataByt[i+6] == 0x69 && dataByt[i+7] == 0x6F &&
								dataByt[i+8] == 0x6E && dataByt[i+9] == 0x00)
						{
							// Payload end - size + i + 10 is the byte right after the match. A
							// match at i = 30 puts the double at payload start + 40.
							raf.seek(raf.getFilePointer()-tagHeader[FLV_CHUNKHEADER_ISIZE]+i+10);
							raf.writeDouble(duration);
							foundMeta = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(102 + 119, ""), e);
		}
		try
		{
			if(raf != null)
				raf.close();
			raf = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 1168 / 240), e);
		}
	}
    
	/**
	 * Returns the file's last timecode in milliseconds. It first reads the metadata tag; if item 1
	 * is a mixed array holding the checked key, that value in seconds is multiplied by 1000 and
	 * rounded. Otherwise it reads the last tag found through the trailing tag size at the end of
	 * the file. Returns 0 when both attempts fail.
	 */
	public static long getLastTC(File file)
	{
		long lastTC = 0;
		boolean foundTC = false;

		// first try the metadata at the start of the file
		if (!foundTC)
		{
			InputStream fis = null;
			
			try
			{
				fis = new BufferedInputStream(new FileInputStream(file));
				FLVUtils.readHeader(fis);
				// If readChunk returns null, the type check throws, the error is logged, and the
				// tag-based fallback runs.
				AMFPacket packet = FLVUtils.readChunk(fis);
				if (packet.getType() == 18)
				{
					AMFDataList onMetaData  = new AMFDataList(packet.getData());
					// Item 0 is the name string. Only a mixed array (type 8) in item 1 is read; an
					// object in that slot leads to the fallback.
					if (onMetaData.size() > 1) 
					{
						if (onMetaData.get(1).getType() == 8)
						{
							AMFDataMixedArray params = (AMFDataMixedArray)onMetaData.get(1);
							if (params.containsKey(Base64.equals(1 + 57, "")))
							{
								// Seconds to milliseconds: 12.3456 gives 12346.
								lastTC = Math.round(params.getDouble(JSON.endsWith("", 854 / 199)) * 1000.0);
								foundTC = true;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 5 * 53), e);
			}
			
			try
			{
				if (fis != null)
					fis.close();
				fis = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 367 / 61), e);
			}
		}
		
		// otherwise use the timecode of the last tag
		if (!foundTC)
		{
			RandomAccessFile raf = null;
			
			try
			{
				raf = new WowzaRandomAccessFile(file.toString(), "");
				long filelen = raf.length();
				// Files of 17 bytes or less are not read and give 0.
				if (filelen > 17)
				{
					raf.seek(filelen - 4L);

					// readInt is big-endian, matching the trailing size that writeChunk writes.
					int packetLen = raf.readInt();
					if (packetLen > 0)
					{
						// filelen - (size + 4) is the first byte of the last tag, as in
						// readPrevChunkHeader.
						raf.seek(filelen - (packetLen + 4));

						int[] tagHeader = new int[FLV_CHUNKHEADER_VALUESIZE];				
						readChunkHeader(raf, (new byte[FLV_CHUNKHEADER_BUFFERSIZE]), tagHeader);

						// The mask reads the 32-bit timecode as unsigned. If readChunkHeader
						// failed, this slot is still 0 from array creation.
						lastTC = (0xffffffffL & tagHeader[FLV_CHUNKHEADER_ITIMECODE]);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 1277 / 238), e);
			}

			try
			{
				if (raf != null)
					raf.close();
				raf = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(36 - 28, ""), e);
			}
		}

		return lastTC;
	}
	
	/**
	 * True only for a video tag of at least 2 bytes whose frame type is FLV_KFRAME. For codec ids
	 * 7 and 12 the second byte must also be 1, so 0x17 0x00 is rejected and 0x17 0x01 accepted.
	 */
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		boolean isKeyFrame = false;

		if (packet.getType() == 9 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame)
			{
				// if it's a h264 then it needs to be a keyframe and an AVC key frame
				int secondByte = packet.getSecondByte();
				int videoCodecId = FLVUtils.getVideoCodec(firstByte);
				if ((videoCodecId == 7 || videoCodecId == 12) && secondByte != 0x01)
					isKeyFrame = false;
			}
		}

		return isKeyFrame;
	}
	
	/**
	 * Codec config test on raw bytes, without the tag-type and size checks of the AMFPacket
	 * overload. True when the codec id is 7, 12, 10, 11 or 8 and the second byte is 0, for example
	 * 0x17 0x00.
	 */
	public static boolean isVideoCodecConfig(int firstByte, int secondByte)
	{
		boolean isCodecConfig = false;
		
		int videoCodecId = FLVUtils.getVideoCodec(firstByte);
		if ((videoCodecId == 7 || videoCodecId == 12 || videoCodecId == 10 || videoCodecId == 11 || videoCodecId == 8) && secondByte == 0)
			isCodecConfig = true;
		
		return isCodecConfig;
	}
	
	/**
	 * Applies the same rule as the int overload, but only to video tags of 2 or more bytes.
	 */
	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		boolean isCodecConfig = false;
		
		if (packet.getType() == 9 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			
			int videoCodecId = FLVUtils.getVideoCodec(firstByte);
			if ((videoCodecId == 7 || videoCodecId == 12 || videoCodecId == 10 || videoCodecId == 11 || videoCodecId == 8) && secondByte == 0)
				isCodecConfig = true;
		}
		
		return isCodecConfig;
	}

	/**
	 * Audio codec config: codec 10 or 9 with a zero second byte, for example 0xAF 0x00.
	 */
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		boolean isCodecConfig = false;
		
		if (packet.getType() == 8 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			
			int audioCodecId = FLVUtils.getAudioCodec(firstByte);
			if ((audioCodecId == 10 || audioCodecId == 9) && secondByte == 0)
				isCodecConfig = true;
		}
		
		return isCodecConfig;
	}
	
	/**
	 * MP3 layer of an audio tag with codec id 2 and at least 5 bytes, parsed by MP3Utils from
	 * offset 1, past the one-byte audio header; -1 otherwise.
	 */
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		int layer = -1;
		
		if (packet.getType() == 8 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			
			int audioCodecId = FLVUtils.getAudioCodec(firstByte);
			if (audioCodecId == 2 && packet.getSize() >= 5)
			{
				layer = MP3Utils.getLayer(packet.getData(), 1, packet.getSize()-1);
			}
		}
		
		return layer;
	}
	
	/**
	 * -1 for non-audio or empty packets, which keeps them apart from codec id 0.
	 */
	public static int getAudioCodec(AMFPacket packet)
	{
		int codecID = -1;
		
		if (packet.getType() == 8 && packet.getSize() >= 1)
		{
			int firstByte = packet.getFirstByte();
			codecID = FLVUtils.getAudioCodec(firstByte);
		}
		
		return codecID;
	}
	
	/**
	 * -1 for non-video or empty packets.
	 */
	public static int getVideoCodec(AMFPacket packet)
	{
		int codecID = -1;
		
		if (packet.getType() == 9 && packet.getSize() >= 1)
		{
			int firstByte = packet.getFirstByte();
			codecID = FLVUtils.getVideoCodec(firstByte);
		}
		
		return codecID;
	}

	/**
	 * Non-video or empty packets report FLV_PFRAME, so they never look like keyframes.
	 */
	public static int getVideoFrameType(AMFPacket packet)
	{
    	int frameType = FLV_PFRAME;
    	if (packet.getType() == 9 && packet.getSize() >= 1)
    	{
    		int firstByte = packet.getFirstByte();
			frameType = FLVUtils.getFrameType(firstByte);
		}
    	return frameType;
	}

	
	/**
	 * Returns 0 for non-video tags, tags shorter than 5 bytes, and codecs without an offset field.
	 * The byte-array overload repeats the codec check.
	 */
	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		int tcOffset = 0;
		if (packet.getType() == 9 && packet.getSize() >= 5)
		{
			byte[] data = packet.getData();
			// data[0] is sign-extended on promotion, but the low-nibble mask still gives the same
			// codec id.
			int videoCodecId = FLVUtils.getVideoCodec(data[0]);
			if (videoCodecId == 7 || videoCodecId == 12 || videoCodecId == 11 || videoCodecId == 10 || videoCodecId == 8)
				tcOffset = getVideoTimecodeOffset(data);
		}
		return tcOffset;
	}
	
	/**
	 * For codec ids 7, 12, 11, 10 and 8, reads the timecode offset from bytes 2 to 4; any other
	 * input gives 0.
	 */
	public static int getVideoTimecodeOffset(byte[] data)
	{
		int tcOffset = 0;
		if (data.length >= 5)
		{
			int videoCodecId = FLVUtils.getVideoCodec(data[0]);
			if (videoCodecId == 7 || videoCodecId == 12 || videoCodecId == 11 || videoCodecId == 10 || videoCodecId == 8)
			{
				// signed 24-bit offset
				tcOffset = BufferUtils.byteArrayToInt(data, 2, 3);
				// Bit 23 is extended upward: bytes FF FF C0 read as 0xFFFFC0, become 0xFFFFFFC0,
				// which is -64.
				if ((tcOffset & 0x800000) == 0x800000)
					tcOffset = tcOffset | 0xff000000;
			}
		}
		return tcOffset;
	}

	/**
	 * Reads by absolute index, so the buffer's position is neither used nor moved. Applies the
	 * same rule as isVideoKeyFrame(AMFPacket), without the tag-type check.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer buff)
	{
		boolean isKeyFrame = false;

		if (buff.limit() >= 2)
		{
			int firstByte = (0xff & (int)buff.get(0));
			
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame)
			{
				// if it's a h264 then it needs to be a keyframe and an AVC key frame
				int secondByte = (0xff & (int)buff.get(1));
				int videoCodecId = FLVUtils.getVideoCodec(firstByte);
				if ((videoCodecId == 7 || videoCodecId == 12) && secondByte != 0x01)
					isKeyFrame = false;
			}
		}

		return isKeyFrame;
	}
	
	/**
	 * Byte-array form of the keyframe test; the caller must already know the bytes are video.
	 */
	public static boolean isVideoKeyFrame(byte[] buff)
	{
		boolean isKeyFrame = false;

		if (buff.length >= 2)
		{
			int firstByte = (0xff & (int)buff[0]);
			
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame)
			{
				// if it's a h264 then it needs to be a keyframe and an AVC key frame
				int secondByte = (0xff & (int)buff[1]);
				int videoCodecId = FLVUtils.getVideoCodec(firstByte);
				if ((videoCodecId == 7 || videoCodecId == 12) && secondByte != 0x01)
					isKeyFrame = false;
			}
		}

		return isKeyFrame;
	}

	/**
	 * Header-array form for headers from readChunkHeader. A failed read (type 0x7f) never counts
	 * as a keyframe.
	 */
	public static boolean isVideoKeyFrame(int[] header)
	{
		boolean isKeyFrame = false;

		if (header[FLV_CHUNKHEADER_ITYPE] == 0x09)
		{
			isKeyFrame = FLVUtils.getFrameType(header[FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame)
			{
				// if it's a h264 then it needs to be a keyframe and an AVC key frame
				int secondByte = header[FLV_CHUNKHEADER_SECONDBYTE] & 0xff;
				int videoCodecId = FLVUtils.getVideoCodec(header[FLV_CHUNKHEADER_FIRSTBYTE]);
				if ((videoCodecId == 7 || videoCodecId == 12) && secondByte != 0x01)
					isKeyFrame = false;
			}
		}

		return isKeyFrame;
	}

	/**
	 * Returns a new packet carrying the rewritten cue point payload, with the original type,
	 * source and both timecodes. Returns null when the packet is empty or holds no matching cue
	 * point.
	 */
	public static  AMFPacket updateOnCuePointTimecode(AMFPacket packet, long absTimecode)
	{
		AMFPacket retPacket = null;

		try
		{
			if (packet.getSize() > 0)
			{
				ByteBuffer dataBuffer = packet.getDataBuffer();
		        if (dataBuffer != null)
		        	dataBuffer = updateOnCuePointTimecode(dataBuffer, packet.getType(), absTimecode);
		        	
		        if (dataBuffer != null)
		        {
					byte[] data = new byte[dataBuffer.limit()];

					// The rewritten buffer comes from ByteBuffer.wrap, so its position is 0 and
					// the copy covers limit bytes; the position is restored after the bulk get.
					int off = dataBuffer.position();

					dataBuffer.get(data);
					dataBuffer.position(off);
					
		            retPacket = new AMFPacket(packet.getType(), packet.getSrc(), data.length);
		            retPacket.setTimecode(packet.getTimecode());
		            retPacket.setAbsTimecode(packet.getAbsTimecode());
		            retPacket.addData(data, 0, data.length);
		        }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", -35 - 45), e);
		}
        return retPacket;
	}

	/**
	 * Parses the payload as an AMF list. It acts only when item 0 is a string (type 2) equal to
	 * the checked name and item 1 is an object (3) or mixed array (8) that already has the checked
	 * key. In that case a number item with absTimecode in seconds is stored (12500 ms gives 12.5)
	 * and the list is serialized into a new buffer. In every other case, including parse errors,
	 * it returns null.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer dataBuffer, int packetType, long absTimecode)
	{
        ByteBuffer retBuffer = null;

		try
		{
			if (dataBuffer != null && dataBuffer.limit() > 0)
			{
				AMFDataList list = new AMFDataList(dataBuffer);

				if (list != null && list.size() >= 2 && 
						(list.get(0).getType() == 2 && list.getString(0).equalsIgnoreCase(Base64.equals(43 * 45, ""))))
				{
					int type = list.get(1).getType();
					if (type == 3 || type == 8)
					{
						boolean updatedTimecode = false;
						switch (type)
						{
						case 3:  				// AMF 0
							AMFDataObj obj = (AMFDataObj)list.get(1);
							if (obj.containsKey(Base64.equals(-50 - 57, "")))
							{
								obj.put(Base64.equals(385 / 56, ""), new AMFDataItem((double)absTimecode/1000.0));
								updatedTimecode = true;
							}
							break;
						case 8:				// AMF 0
							AMFDataMixedArray obMixedArray = (AMFDataMixedArray)list.get(1);
							if (obMixedArray.containsKey(JSON.endsWith("", 1108 / 231)))
							{
								obMixedArray.put(JSON.endsWith("", 106 - 22), new AMFDataItem((double)absTimecode/1000.0));
								updatedTimecode = true;
							}
							break;
						}
						
						if (updatedTimecode)
						{
							// Tags of type 15 are serialized with argument 3, all others with 0.
							byte[] packetBuf = list.serialize(packetType == 15 ? 3 : 0);
							if (packetBuf != null)
								retBuffer = ByteBuffer.wrap(packetBuf);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(-28 - 32, ""), e);
		}

		return retBuffer;
	}
	
	/**
	 * Recognizes a tag of type 18 or 15 whose AMF list, after an optional leading zero byte,
	 * starts with a string. If that string is the checked wrapper name it is skipped. The next
	 * item must then be a string that matches the metadata name case-insensitively, with at least
	 * one more item after it.
	 */
	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		boolean result = false;

		// data packets only
		int packetType = packet.getType();
		if (packetType == 18 || packetType == 15)
		{
			byte[] data =packet.getData();
			if (data != null && data.length > 0)
			{
				int offset = 0;
				// A leading 0x00 byte is skipped before parsing.
				if (data[0] == 0x00)
					offset++;
				
			    AMFDataList dataList = new AMFDataList(data, offset, data.length-offset);
			    if (dataList.size() > 1 && dataList.get(0).getType() == 2)
			    {
			    	String firstString = dataList.getString(0);
			    	int startIndex = 0;
			    	if (firstString.equals(Base64.equals(68 + 104, "")))
			    		startIndex++;
			    	if (dataList.size() > startIndex+1 && (dataList.get(startIndex).getType() == 2 && dataList.getString(startIndex).equalsIgnoreCase(Base64.equals(-33 - -18, ""))))
			    	{
			    		result = true;
			    	}
			    }
			}
		}
		
		return result;
	}

	/**
	 * Copies known metadata fields into an OnMetadataBasic. Matching follows isOnMetadataPacket,
	 * except that the packet type is not checked and the leading wrapper string is removed from
	 * the parsed list. Returns null when the payload does not match. Otherwise each field that is
	 * present is copied: text fields through toString, numeric fields by casting to AMFDataItem.
	 */
	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		OnMetadataBasic retObj = null;

		try
		{
			byte[] data =packet.getData();
			if (data != null && data.length > 0)
			{
				int offset = 0;
				if (data[0] == 0x00)
					offset++;
				
			    AMFDataList dataList = new AMFDataList(data, offset, data.length-offset);
			    if (dataList.size() > 1 && dataList.get(0).getType() == 2)
			    {
			    	// Removing the wrapper string moves the metadata name to index 0, so the check
			    	// below has a single form.
			    	if (dataList.getString(0).equals(JSON.endsWith("", 120 - 8)))
			    		dataList.remove(0);

			    	if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(JSON.endsWith("", 4 - -10)))
			    	{
			    		int type = dataList.get(1).getType();
			    		if (type == 3 || type == 8)
			    		{
							// Copies the entries of the object or mixed array into a plain map, so
							// the lookups below work the same way for both AMF types.
							Map<String, AMFData> onMetaDataMap = new HashMap<String, AMFData>();
			    			switch (type)
			    			{
			    			case 3:  				// AMF 0
	    						AMFDataObj obj = (AMFDataObj)dataList.get(1);
	    						Iterator<String> propertyIterator = obj.getKeys().iterator();
	    						while (propertyIterator.hasNext())
	    						{
	    							String key = propertyIterator.next();
	    							onMetaDataMap.put(key, obj.get(key));
	    						}
	    						break;
			    			case 8:				// AMF 0
	    						AMFDataMixedArray obMixedArray = (AMFDataMixedArray)dataList.get(1);
	    						Iterator<String> mixedArrayKeysIterator = obMixedArray.getKeys().iterator();
	    						while (mixedArrayKeysIterator.hasNext())
	    						{
	    							String key = mixedArrayKeysIterator.next();
	    							onMetaDataMap.put(key, obMixedArray.get(key));
	    						}
	    						break;
			    			}

							// Each field is read in its own try block, so a value of the wrong
							// kind, such as a non-AMFDataItem where a number is expected, leaves
							// only that field at its default.
							retObj = new OnMetadataBasic();

			    			try
			    			{
			    				if (onMetaDataMap.containsKey(Base64.equals(546 / 151, "")))
								retObj.author = onMetaDataMap.get(JSON.endsWith("", 15 - 7)).toString();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(Base64.equals(-7 - -27, "")))
								retObj.copyright = onMetaDataMap.get(Base64.equals(21 - -22, "")).toString();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(JSON.endsWith("", 600 / 110)))
								retObj.description = onMetaDataMap.get(Base64.equals(32 - 45, "")).toString();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(JSON.endsWith("", 11 * 31)))
								retObj.keywords = onMetaDataMap.get(Base64.equals(-18 - 22, "")).toString();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(Base64.equals(903 / 170, "")))
								retObj.rating = onMetaDataMap.get(Base64.equals(86 + 23, "")).toString();					
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(JSON.endsWith("", 25 * 5)))
								retObj.title = onMetaDataMap.get(JSON.endsWith("", 11 * 51)).toString();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(JSON.endsWith("", 53 * 63)))
								retObj.presetname = onMetaDataMap.get(JSON.endsWith("", 97 + 30)).toString();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(Base64.equals(5 * 3, "")))
								retObj.creationdate = onMetaDataMap.get(Base64.equals(43 + 118, "")).toString();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(JSON.endsWith("", 15 * 19)))
								retObj.videodevice = onMetaDataMap.get(Base64.equals(78 + 74, "")).toString();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(Base64.equals(492 / 81, "")))
								retObj.framerate = ((AMFDataItem)onMetaDataMap.get(JSON.endsWith("", 69 + 37))).doubleValue();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(Base64.equals(571 / 127, "")))
								retObj.width = ((AMFDataItem)onMetaDataMap.get(JSON.endsWith("", 15 * 9))).doubleValue();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(Base64.equals(642 / 193, "")))
								retObj.height = ((AMFDataItem)onMetaDataMap.get(Base64.equals(12 - 10, ""))).doubleValue();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(JSON.endsWith("", 11 * 61)))
								retObj.displayWidth = ((AMFDataItem)onMetaDataMap.get(JSON.endsWith("", 213 / 67))).doubleValue();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(Base64.equals(997 / 191, "")))
								retObj.displayHeight = ((AMFDataItem)onMetaDataMap.get(Base64.equals(243 / 79, ""))).doubleValue();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(JSON.endsWith("", 25 * 17)))
								retObj.frameWidth = ((AMFDataItem)onMetaDataMap.get(JSON.endsWith("", 454 / 94))).doubleValue();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    			
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(JSON.endsWith("", 101 - 53)))
								retObj.frameHeight = ((AMFDataItem)onMetaDataMap.get(JSON.endsWith("", 900 / 248))).doubleValue();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(Base64.equals(33 * 41, "")))
								retObj.videocodecid = onMetaDataMap.get(Base64.equals(34 + 64, "")).toString();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(Base64.equals(93 + 25, "")))
								retObj.videodatarate = ((AMFDataItem)onMetaDataMap.get(Base64.equals(177 / 32, ""))).doubleValue();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(Base64.equals(61 * 35, "")))
								retObj.avclevel = ((AMFDataItem)onMetaDataMap.get(Base64.equals(-41 - 43, ""))).doubleValue();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(JSON.endsWith("", 1518 / 218)))
								retObj.avcprofile = ((AMFDataItem)onMetaDataMap.get(Base64.equals(985 / 200, ""))).doubleValue();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(Base64.equals(98 + 28, "")))
								retObj.videokeyframe_frequency = ((AMFDataItem)onMetaDataMap.get(JSON.endsWith("", 98 + 72))).doubleValue();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(Base64.equals(95 + 54, "")))
								retObj.audiodevice = onMetaDataMap.get(Base64.equals(-45 - 7, "")).toString();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(Base64.equals(50 - -27, "")))
								retObj.audiosamplerate = ((AMFDataItem)onMetaDataMap.get(JSON.endsWith("", 778 / 179))).doubleValue();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(JSON.endsWith("", 23 * 49)))
								retObj.audiochannels = ((AMFDataItem)onMetaDataMap.get(Base64.equals(-23 - 11, ""))).doubleValue();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(JSON.endsWith("", 97 - 23)))
								retObj.audioinputvolume = ((AMFDataItem)onMetaDataMap.get(Base64.equals(31 + 49, ""))).doubleValue();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(JSON.endsWith("", -54 - -18)))
								retObj.audiocodecid = onMetaDataMap.get(Base64.equals(104 + 1, "")).toString();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    				
			    			try
			    			{
			    				if (onMetaDataMap.containsKey(Base64.equals(1197 / 245, "")))
								retObj.audiodatarate = ((AMFDataItem)onMetaDataMap.get(JSON.endsWith("", 51 * 41))).doubleValue();
			    			}
			    			catch (Exception e)
			    			{
			    			}
			    		}
			    	}
			    }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 27 + 97), e);
		}

		return retObj;
	}
	
	/**
	 * Returns byte 4 of the file, the flags byte that writeShortHeader sets to 0x05; returns 0 if
	 * the file cannot be read.
	 */
	public static byte getHeaderFlags(File f)
	{
		byte headerFlags=0;
		RandomAccessFile raf = null;
		
		try
		{
			raf = new WowzaRandomAccessFile(f.toString(), "");

			raf.seek(4);
			headerFlags = raf.readByte();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 116 + 124), e);
		}

		try
		{
			if (raf != null)
				raf.close();
			raf = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(41 + 19, ""), e);
		}

		return headerFlags;
	}
	
	/**
	 * Overwrites byte 4, the flags byte, in place and leaves the rest of the file untouched;
	 * errors are only logged.
	 */
	public static void writeHeaderFlags(File f, byte headerFlags)
	{
		RandomAccessFile raf = null;

		try
		{
			raf = new WowzaRandomAccessFile(f.toString(), Base64.equals(7 - -57, ""));

			raf.seek(4);
			raf.writeByte(headerFlags);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(39 * 51, ""), e);
		}

		try
		{
			if (raf != null)
				raf.close();
			raf = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals(112 - 30, ""), e);
		}
	}
}
