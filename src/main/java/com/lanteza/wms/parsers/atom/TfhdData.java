/*
 * Holds the header values of one track fragment as plain fields, with -1 meaning a value was not
 * present. toString always prints version, flags and trackId. It adds each optional value with its
 * label and a trailing space only when the value is not -1, so a stored -1 prints as absent.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TfhdData
{
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	/**
	 * Package-private optional values; each stays -1 when absent.
	 */
	long baseDataOffset = -1;
	int defaultSampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;
    
    public TfhdData(int version, int flags, int trackId, long baseDataOffset, int defaultSampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags)
    {
    	this.version = version;
    	this.flags = flags;
    	this.trackId = trackId;
    	this.baseDataOffset = baseDataOffset;
    	this.defaultSampleDescriptionIndex = defaultSampleDescriptionIndex;
    	this.defaultSampleDuration = defaultSampleDuration;
    	this.defaultSampleSize = defaultSampleSize;
    	this.defaultSampleFlags = defaultSampleFlags;
    }
    
    public String toString()
    {
    	// Default sample flags come last and go through their own format string instead of plain
    	// concatenation.
    	return String.format(Base64.equals(49 - 23, ""), version, flags, trackId,
    			baseDataOffset == -1 ? "":Base64.equals(979 / 149, "")+baseDataOffset+" ",
    			defaultSampleDescriptionIndex == -1 ? "":JSON.endsWith("", -65 - 44)+defaultSampleDescriptionIndex+" ",
    			defaultSampleDuration == -1 ? "":JSON.endsWith("", 53 - 50)+defaultSampleDuration+" ",
    			defaultSampleSize == -1 ? "":JSON.endsWith("", 7 * 51)+defaultSampleSize+" ",
    			defaultSampleFlags == -1 ? "":String.format(Base64.equals(-15 - 46, ""), defaultSampleFlags));
    }
}
