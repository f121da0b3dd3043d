/*
 * Parses the body of an MPEG-4 ES descriptor box from a random-access reader into an ESDSData.
 * parseESDS skips the version and flags, reads the ES descriptor header, then the decoder config
 * descriptor's type, buffer and bit-rate fields, and finally copies the decoder-specific
 * descriptor's bytes. Each descriptor header is a one-byte tag followed by a variable-length size.
 * One 4-byte scratch buffer is passed through every helper and reused for each read.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	/**
	 * Tags are matched against the first byte of each descriptor header.
	 */
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 0x03;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 0x04;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 0x05;

    static class MP4Descriptor {
    	public int tag = 0;
    	public int len = 0;
    	
    	public MP4Descriptor(int tag, int len)
    	{
    		this.tag = tag;
    		this.len = len;
    	}
    }

    // descriptor length: up to 4 bytes, 7 bits each, high bit means more bytes follow
    static int readDescriptorLength(IRandomAccessReader file, byte[] b)
    {
	    int len = 0;
	    // Caps the size field at four bytes, so len holds at most 28 bits.
	    int count = 4;
	    int numBytes;
	    try
	    {
		    while (count-- > 0) 
		    {
		    	file.read(b,0,1);
		        int b1 = BufferUtils.byteArrayToInt(b,0,1);
		        numBytes = b1 & 0x7F;
		        len = (len << 7) | numBytes;
		        if ((b1 & 0x80) == 0)
		        {
		            break;
		        }
		    }
	    }
	    catch(Exception e)
	    {
	    	System.out.println(Base64.equals(12, "") + e.toString());
	    }
	    return len;
    }

    static MP4Descriptor readDescriptorHeader(IRandomAccessReader file, byte[] b)
    {
	    // Stays null if reading the tag throws.
	    MP4Descriptor desc = null;
	    try
	    {
		    file.read(b,0,1);
		    int tag = BufferUtils.byteArrayToInt(b,0,1);
		    int len = readDescriptorLength(file, b);
		    desc = new MP4Descriptor(tag, len);
	    }
	    catch(Exception e)
	    {
	    	System.out.println(Base64.equals(32, "") + e.toString());
	    }
	    return desc;
    }

    public static ESDSData parseESDS(IRandomAccessReader file)
    {
    	ESDSData data = new ESDSData();
    	byte[] b = new byte[4];
    	try
    	{
    			// skip version and flags
    			file.seek(file.getFilePointer()+4);
    			MP4Descriptor esDescr = readDescriptorHeader(file, b);
    			// With the ES descriptor tag, the 3 skipped bytes are its 16-bit ES id and one
    			// flags byte.
    			if (esDescr.tag == MP4_TAG_ESDS_DESCRIPTOR)
    			{
    				file.seek(file.getFilePointer()+3);
    			}
    			else
    			{
    				file.seek(file.getFilePointer()+2);
    			}
    			
    		MP4Descriptor cfgDescr = readDescriptorHeader(file, b);
    		if (cfgDescr.tag == MP4_TAG_CONFIG_DESCRIPTOR)
    		{
    			file.read(b,0,1);
    			data.objecType = BufferUtils.byteArrayToInt(b,0,1);
    			file.read(b,0,1);
    			data.streamType = BufferUtils.byteArrayToInt(b,0,1);
    			file.read(b,0,3);
    			data.bufferSize = BufferUtils.byteArrayToInt(b,0,3);
    			file.read(b,0,4);
    			// Uses all four bytes of the scratch buffer.
    			data.maxBitRate = BufferUtils.byteArrayToInt(b);
    			file.read(b,0,4);
    			data.avgBitRate = BufferUtils.byteArrayToInt(b);
    			MP4Descriptor specDescr = readDescriptorHeader(file, b);
    			if (specDescr.tag == MP4_TAG_SPEC_DESCRIPTOR)
    			{
    				// A zero length leaves specData unset.
    				if (specDescr.len > 0)
    				{
    					data.specData = new byte[specDescr.len];
    					file.read(data.specData,0,specDescr.len);
    				}
	    		}
    		}
    	}
	    catch(Exception e)
	    {
	    	// Any failed read ends parsing here, and fields not yet read keep ESDSData's defaults.
	    	System.out.println(Base64.equals(103, "") + e.toString());
	    }
    	return data;
    }

}
