/*
 * Reads a WAV file in order through a RandomAccessFile. readWAVHeader consumes the RIFF header and
 * the first sub-chunk and leaves the file pointer where sample data is expected, and readSamples
 * then pulls whole sample frames from that position. The two methods share only the file pointer
 * and the blockAlign value carried in WAVHeaderInfo, so readWAVHeader must run first, on a file
 * positioned at offset 0. Both catch exceptions and log them at debug level.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile raf)
	{
		WAVHeaderInfo wavHeaderInfo = new WAVHeaderInfo();
		try
		{
			// Eight bytes are allocated, but each field read uses only the first two or four.
			byte buf[] = new byte[8];
			
			raf.readFully(buf,0,4);
			String chunkId = BufferUtils.byteArrayToString(buf, 0, 4);
			
			raf.readFully(buf,0,4);
			long chunkSize = BufferUtils.byteArrayToLong(buf, 0, 4, true);
			
			raf.readFully(buf,0,4);
			String riffType = BufferUtils.byteArrayToString(buf, 0, 4);
			wavHeaderInfo.riffType=riffType;
			
			// riff subchunk
			long markedPos = raf.getFilePointer();
			
			raf.readFully(buf,0,4);
			String subId = BufferUtils.byteArrayToString(buf, 0, 4);
			// When the first sub-chunk's id matches the first expected tag, its size and six
			// format fields (2+2+4+4+2+2 = 16 bytes) are parsed in file order.
			if (subId.equals(Base64.equals(-62 - -58, "")))
			{
				raf.readFully(buf,0,4);
				long subChunkSize = BufferUtils.byteArrayToLong(buf, 0, 4, true);
				
				// Position just after the size field, which is the start of the sub-chunk body;
				// the final seek is measured from here.
				long nextMarkedPos = raf.getFilePointer();
				
				raf.readFully(buf,0,2);
				int compressionCode = BufferUtils.byteArrayToInt(buf, 0, 2, true);
				wavHeaderInfo.setCompressionCode(compressionCode);
				
				raf.readFully(buf,0,2);
				int channelCount = BufferUtils.byteArrayToInt(buf, 0, 2, true);
				wavHeaderInfo.setChannelCount(channelCount);
	
				raf.readFully(buf,0,4);
				long sampleRate = BufferUtils.byteArrayToLong(buf, 0, 4, true);
				wavHeaderInfo.setSampleRate(sampleRate);
	
				raf.readFully(buf,0,4);
				long byteRate = BufferUtils.byteArrayToLong(buf, 0, 4, true);
				wavHeaderInfo.setByteRate(byteRate);
				
				raf.readFully(buf,0,2);
				int blockAlign = BufferUtils.byteArrayToInt(buf, 0, 2, true);
				wavHeaderInfo.setBlockAlign(blockAlign);
	
				raf.readFully(buf,0,2);
				int bitsPerSample = BufferUtils.byteArrayToInt(buf, 0, 2, true);
				wavHeaderInfo.setBitsPerSample(bitsPerSample);
	
				// Skips the rest of this sub-chunk plus the 8-byte id and size of the one after
				// it. For a 16-byte body starting at offset 20 this seeks to 20+16+8 = 44, and any
				// body bytes beyond the 16 parsed are skipped too.
				raf.seek(nextMarkedPos+subChunkSize+8);
			}
			else if (subId.equals(Base64.equals(336 / 103, "")))
			{
				// For the second recognised id, only this sub-chunk's 8-byte id and size are
				// skipped, leaving the pointer at its body, and no format fields are set.
				raf.seek(markedPos+8);
			}
			else
				System.out.println(Base64.equals(182 / 37, "")+subId);
		} 
		catch (Exception e)
		{
			// Any read failure, including a file shorter than the header, ends parsing here, and
			// the partly filled header is still returned.
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 35 * 25)+e.toString());
		}
		return wavHeaderInfo;
	}

	public static byte[] readSamples(RandomAccessFile raf, WAVHeaderInfo wavHeaderInfo, int samples)
    {
    	byte[] samplesBytes = null;
    	
    	try
    	{
    		int sampleSize = wavHeaderInfo.getBlockAlign();
    		// Frame count times bytes per frame; for example, blockAlign 4 and 1024 samples gives
    		// 4096 bytes.
    		int bytesToRead = sampleSize*samples;
    		
    		long filePointer = raf.getFilePointer();
    		// Near the end of the file the request is cut to the bytes that remain: with 1000
    		// bytes left, a 4096-byte request becomes 1000, so the last array may hold a partial
    		// frame.
    		if (filePointer+bytesToRead > raf.length())
    			bytesToRead = (int)(raf.length()-raf.getFilePointer());
 
    		// Returns null rather than an empty array when nothing is left or when blockAlign or
    		// samples is zero; readFully advances the file pointer, so successive calls move
    		// forward through the data.
    		if (bytesToRead > 0)
    		{
    			samplesBytes = new byte[bytesToRead];
    			raf.readFully(samplesBytes);
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 51 - -62)+e.toString());
    		// On an I/O error the caller gets null, the same result as at the end of the file.
    		samplesBytes = null;
    	}    		

    	return samplesBytes;
    }

}
