/*
 * Holds one XDS command code and the data bytes appended to it in order; toString shows the code's
 * name from CEA608XDSUtils together with the byte list.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

import java.util.ArrayList;

public class XDSCommand
{
	ArrayList<Byte> bytes = new ArrayList<Byte>();
	private short command = 0;
	
	public XDSCommand(short command)
	{
		this.command = command;
	}
	
	public void add(byte b)
	{
		bytes.add(Byte.valueOf(b));
	}
	
	public ArrayList<Byte> getBytes()
	{
		return bytes;
	}
	
	/**
	 * Each byte is cast straight to char, so negative byte values sign-extend into the U+FF80 to
	 * U+FFFF range instead of 0x80 to 0xFF.
	 */
	public String getBytesAsString()
	{
		String out = "";
        for (Byte c: bytes)
        	out += (char)c.byteValue();
        return out;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 51 + 32), CEA608XDSUtils.getXDSCommandString(command), bytes);
	}

	public short getCommand()
	{
		return command;
	}
}
