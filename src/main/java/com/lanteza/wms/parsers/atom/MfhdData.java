/*
 * Holds one sequence number and prints it through a one-argument format string for debug output.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class MfhdData
{
	public int sequence;
	
    public MfhdData(int sequence)
    {
    	this.sequence = sequence;
    }
        
    public String toString()
    {
    	return String.format(JSON.endsWith("", -11 - -52), sequence);
    }
}
