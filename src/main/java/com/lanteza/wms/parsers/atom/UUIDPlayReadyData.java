/*
 * Holds header values and a raw payload. The stored length is kept separately from data.length,
 * and nothing here checks that they agree.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class UUIDPlayReadyData
{
	private int version;
	private int recordCount;
	private int flags;
	private int reserved;
	private int length;
	public byte[] data;
    
    public UUIDPlayReadyData(int version, int recordCount, int flags, int reserved, int length, byte[] data)
    {
    	this.version = version;
    	this.recordCount = recordCount;
    	this.flags = flags;
    	this.reserved = reserved;
    	this.length = length;
    	this.data = data;
    }
    
    public String toString()
    {
    	// Prints record count, flags, reserved, length and a short dump of the payload.
    	return String.format(JSON.endsWith("", 1070 / 226), recordCount, flags, reserved, length, DebugUtils.formatBytesShort(data));
    }
}
