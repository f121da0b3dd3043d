/*
 * Helpers for MPEG audio frames: mapping a layer to an object type, locating the first reliable
 * frame in a raw chunk, building an 18-byte WAVEFORMATEX record from one frame header, and reading
 * the layer bits of a header. decodeFirstChunkMP3 tries every byte position with the javazoom
 * header decoder and groups candidate headers by their masked bits in FrameInfo records. It then
 * counts how many candidates are followed by another candidate exactly where their frame size
 * predicts, and returns the start of the best group. The other methods keep no state and do not
 * depend on each other.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Upper bound on the decoded frame size accepted during the scan; larger sizes are treated as
	 * false syncs.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";
	
	public static int layerToObjectType(int layer)
	{
		// Any layer other than 1, 2 or 3 falls back to the layer 3 object type.
		switch(layer)
		{
			case 1:
				return OBJECTTYPE_MPEG1_LAYER1;
			case 2:
				return OBJECTTYPE_MPEG1_LAYER2;
			case 3:
				return OBJECTTYPE_MPEG1_LAYER3;
		}
		
		return OBJECTTYPE_MPEG1_LAYER3;
	}
	
	/**
	 * Candidate frames that share one masked header value: offset is where the group was first
	 * seen, offsetGood is the first frame whose successor lines up, and count is how many frames
	 * line up.
	 */
	private static class FrameInfo
	{
		int offset = 0;
		int offsetGood = -1;
		int count = 0;
		String info;
		List offsets = new ArrayList();
		Map offsetMap = new HashMap();
		List framesizes = new ArrayList();
		
		public FrameInfo(int offset)
		{
			this.offset = offset;
		}
		
		/**
		 * offsets and framesizes are parallel lists in scan order; offsetMap holds each offset as
		 * both key and value for lookups.
		 */
		public void addFrame(int offset, int framesize)
		{
			Integer i = new Integer(offset);
			offsets.add(i);
			offsetMap.put(i, i);
			framesizes.add(new Integer(framesize));
		}
	}
	
	public static int decodeFirstChunkMP3(byte[] buf, int index, long len, int chunkSize)
	{
		int firstFrameOffset = -1;
		
		byte[] bytes = new byte[4];
		MP3HeaderData header = new MP3HeaderData();
		Map frameInfoMap = new HashMap();
		FrameInfo preferredFrameInfo = null;
		
		// Tries every position from 0 to len-5, relative to index, copying four bytes as a
		// possible header.
		for(int i=0; i<len-4; i++)
		{
			System.arraycopy(buf, index+i, bytes, 0, 4);
			
			int hdr = MP3BufferedDecoder.syncHeader((byte)0,  bytes, header);
			if (hdr !=0)
			{
				MP3BufferedDecoder.decodeHeader(hdr, 0, header);
	    		int framesize = MP3BufferedDecoder.calculateFrameSize(header);
	    		int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(header);
	    		int bitRateInstant = header.bitrate_instant();
	    		
	    		// Only headers with a size in 1..LARGEST_FRAMESIZE and a positive bitrate and
	    		// samples-per-frame are kept.
	    		if(framesize >0 && framesize <= LARGEST_FRAMESIZE)
	    		{
	    			if(bitRateInstant > 0 && samplesPerFrame > 0)
	    			{
	    				// The mask 0xFFF80C00 keeps bits 31-19 and 11-10 and clears the rest, so
	    				// headers that differ only in the cleared bits share one group key.
	    				String hdrNoFrameLen = Integer.toHexString((hdr & 0xFFF80C00));

	    				FrameInfo frameInfo = null;
	    				if(frameInfoMap.containsKey(hdrNoFrameLen))
	    				{
	    					frameInfo = (FrameInfo)frameInfoMap.get(hdrNoFrameLen);
	    				}
	    				else
	    				{
	    					frameInfo = new FrameInfo(i);
	    					frameInfo.info = JSON.endsWith("", 17 - 23)+framesize+Base64.equals(33 * 61, "")+samplesPerFrame+Base64.equals(78 + 105, "")+bitRateInstant;
	    					frameInfoMap.put(hdrNoFrameLen, frameInfo);
	    				}
	    					
	    				if(frameInfo != null)
	    				{
	    					frameInfo.addFrame(i, framesize);
	    				}
	    			}
	    		}
			}
		}		
		
		// calculate the count
		Iterator fInfoIter = frameInfoMap.keySet().iterator();
		while(fInfoIter.hasNext())
		{
			String hdrNoFrameLen = (String)fInfoIter.next();
			FrameInfo frameInfo = (FrameInfo)frameInfoMap.get(hdrNoFrameLen);
			
			// loop through all the saved frames and check to see if they align
			for(int i=0; i<(frameInfo.offsets.size()-1); i++)
			{
				// Example: a frame at offset 100 with framesize 417 counts as aligned when another
				// candidate in the same group starts at 100+417+4 = 521. The last recorded frame
				// is never checked, because the loop stops one short.
				int offset = ((Integer)frameInfo.offsets.get(i)).intValue();
				int framesize = ((Integer)frameInfo.framesizes.get(i)).intValue();
				Integer matchPoint = new Integer(offset+framesize+4);
				
				if(frameInfo.offsetMap.containsValue(matchPoint))
				{
					frameInfo.count++;
					// Offsets are stored in ascending scan order, so offsetGood ends up as the
					// earliest aligned frame.
					if(frameInfo.offsetGood == -1)
					{
						frameInfo.offsetGood = offset;
					}
				}
			}
		}
		
		// pick the frame header with the most aligned frames
		FrameInfo bestFrameInfo = preferredFrameInfo;
		if(bestFrameInfo == null)
		{
			// Only a strictly larger count replaces the current best, so a group with no aligned
			// frames is never picked, and on a tie the group reached first in HashMap iteration
			// wins.
			int bestCount = 0;
			fInfoIter = frameInfoMap.keySet().iterator();
			while(fInfoIter.hasNext())
			{
				String hdrNoFrameLen = (String)fInfoIter.next();
				FrameInfo frameInfo = (FrameInfo)frameInfoMap.get(hdrNoFrameLen);
				if(frameInfo.count > bestCount)
				{
					bestCount = frameInfo.count;
					bestFrameInfo = frameInfo;
				}
			}
		}
			
		// When no group has an aligned frame, bestFrameInfo stays null and -1 is returned.
		if(bestFrameInfo != null)
		{
			// have we failed every check, if so just use the first frame header
			if(bestFrameInfo.offsetGood == -1)
			{
				firstFrameOffset = bestFrameInfo.offset;
			}
			else
			{
				firstFrameOffset = bestFrameInfo.offsetGood;
			}

			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.equals(3 * 49, "")+bestFrameInfo.info+JSON.endsWith("", 23 - 20)+chunkSize+Base64.equals(1 - -63, "")+firstFrameOffset+JSON.endsWith("", 33 * 35)+bestFrameInfo.count+Base64.equals(115 + 70, "")+preferredFrameInfo);
		}
		
		// The result is relative to index, not an absolute position in buf.
		return firstFrameOffset;
	}
	
	public static byte[] mp3FrameToWaveFormatEX(byte[] buf)
	{
		byte[] chunk = null;
		
		MP3HeaderData header = new MP3HeaderData();
		// No header sync in buf means null is returned.
		int hdr = MP3BufferedDecoder.syncHeader((byte)0, buf,  header);
		
		if (hdr != 0) 
		{
			chunk = new byte[18];
			
			//Decode header
			MP3BufferedDecoder.decodeHeader(hdr, 0, header);
			
			// Fields follow WAVEFORMATEX order: format tag (0x50 for layers below 3, 0x55
			// otherwise), channels, sample rate, average bytes per second, block align, bits per
			// sample and cbSize, for 18 bytes in all.
			int i=0;
			
			// WAVE_FORMAT_EX (18 bytes)
			chunk[i+0] = (byte)((header.h_layer < 3) ? 0x50 : 0x55);
	    	chunk[i+1] = 0x00;
	    	i+=2;

			//wChannels
			int wChannels = 2;
			
			int frequency = MP3BufferedDecoder.frequency(header);
			
			MP3BufferedDecoder.samples_per_frame(header);
			// Mode 3 gives one channel; every other mode, including any that is not listed, keeps
			// the default of two.
			switch (header.h_mode)
			{
				case 3:
					wChannels = 1;
					break;
				case 1:
					wChannels = 2;
					break;
				case 0:
					wChannels = 2;
					break;
				case 2:
					wChannels = 2;
					break;
			}
			
			BufferUtils.intToByteArray(wChannels, chunk, i, 2, true);
			i+=2;
			
			// wFrequency
			BufferUtils.intToByteArray(frequency, chunk, i, 4, true);
			i+=4;

			// dwAverageBytesPerSec
			BufferUtils.intToByteArray(0, chunk, i, 4, true);
			i+=4;
			
			// wBlockAlign
			chunk[i+0] = 0x1;
	    	chunk[i+1] = 0x0;	
	    	i+=2;
			
	    	// wBitsPerSample
	    	chunk[i+0] = 0x0;
	    	chunk[i+1] = 0x0;	
	    	i+=2;
	    	
			// cbSize
			BufferUtils.intToByteArray(0, chunk, i, 2, true);
			i+=2;	    	
		}
		
		return chunk;
	}
	
	public static int getLayer(byte[] buf, int index, int len)
	{
		int layer = -1;

		// The second header byte is needed; with fewer than 2 bytes the method returns -1.
		if(len >= 2)
		{
			byte b = buf[index+1];
			// The shift sign-extends, but masking with 0x03 keeps only bits 2-1 of the original
			// byte. Example: 0xFB shifts to 0xFD and masks to 1, giving layer 3; masked values 2
			// and 3 give layers 2 and 1, and 0 gives 4.
			b >>= 1;
			b &= 0x03;
			layer = 4-b;
           
		}

		return layer;
	}
	
}
