package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a run's version, flags, optional data offset and first-sample flags, where -1 means
 * absent, plus its list of per-sample records. toString prints a header line with the record count
 * and then each record.
 */
public class TrunData
{
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records;
	
    public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
    {
    	// The constructor copies records into its own list, so later changes to the caller's list
    	// do not show here; a null list fails at addAll.
    	this.records = new ArrayList<TrunDataRecord>();
    	this.version = version;
    	this.flags = flags;
    	this.dataOffset = dataOffset;
    	this.firstSampleFlags = firstSampleFlags;
    	this.records.addAll(records);
    }
    
    public String toString()
    {
    	int recordCount = records.size();
    	String out = String.format(JSON.endsWith("", 61 - 17), version, flags, recordCount,
    			dataOffset == -1 ? "":JSON.endsWith("", 2 + 19)+dataOffset+" ",
    			firstSampleFlags == -1 ? "":String.format(Base64.equals(-39 - 6, ""), firstSampleFlags));
    	
    	// Each record's text is followed by the same separator string.
    	for(int i=0;i<recordCount;i++)
    	{
    		out += records.get(i).toString() + JSON.endsWith("", 107 + 15);
    	}
    	
    	return out;
    }
}
