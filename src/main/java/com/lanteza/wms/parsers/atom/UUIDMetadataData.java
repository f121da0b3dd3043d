/*
 * Wraps a raw byte payload; toString prints its length, with null counted as 0, and a short byte
 * dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte[] data;
    
    public UUIDMetadataData(byte[] data)
    {
    	this.data = data;
    }
    
    public String toString()
    {
    	return String.format(Base64.equals(21 - -38, ""), data == null?0:data.length, DebugUtils.formatBytesShort(data));
    }
}
