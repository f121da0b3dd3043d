/*
 * One sample entry holding duration, size, sample flags and ctts, printed in that order through a
 * four-argument format string.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class TrunDataRecord
{
    public int duration;
    public int size;
    public int sampleFlags;
    public int ctts;
    
    public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
    {
    	this.duration = duration;
    	this.size = size;
    	this.sampleFlags = sampleFlags;
    	this.ctts = ctts;
    }

    public String toString()
    {
    	return String.format(Base64.equals(693 / 192, ""), duration, size, sampleFlags, ctts);
    }
}
