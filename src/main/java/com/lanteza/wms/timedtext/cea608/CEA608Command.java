/*
 * Holds one CEA-608 byte pair together with the field value it arrived with. It also extracts
 * parity-stripped bytes, the channel bit and a service number from that pair.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

public class CEA608Command
{
	public short field = 0;
	public short command = 0;
		
	public CEA608Command(short field, short command)
	{
		this.field = field;
		this.command = command;
	}
	
	public short getField()
	{
		return field;
	}
	
	/**
	 * Masking with 0x7f00 drops the high byte's parity bit (bit 15) before shifting it down, so
	 * command 0x9420 yields 0x14.
	 */
	public byte getHighByteNoParity()
	{
		return (byte)((command & 0x7f00) >> 8);
	}

	public byte getLowByteNoParity()
	{
		return (byte)((command & 0x007f));
	}

	public short getCommandNoParity()
	{
		return (short)(command & 0x7f7f);		
	}
	
	public short getCCChannel()
	{
		return (short)((getHighByteNoParity() & 0x08) >> 3);
	}

	/**
	 * The channel bit gives 0 or 1, and field 1 adds 2. For example, high byte 0x1C on field 1
	 * gives 1 + 2 = 3.
	 */
	public short getCCService()
	{
		short service = (short)((getHighByteNoParity() & 0x08) >> 3);
		if (field == 1)
			service += 2;
		return service;
	}

	public String toString()
	{
		// The field is printed one-based.
		return String.format(JSON.endsWith("", 15 - -24),field+1,command);
	}

}
