/*
 * Base splice command holding the SCTE-35 command type codes. SpliceInformationTable uses this
 * class directly for unknown types and stores the raw type code, and toString prints the name, a
 * label and the type.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceCommand
{
	public static final int INVALID = -1;
	public static final byte SPLICE_COMMAND_NULL = 0x00;
	public static final byte SPLICE_COMMAND_SCHEDULE = 0x04;
	public static final byte SPLICE_COMMAND_INSERT = 0x05;
	public static final byte SPLICE_COMMAND_TIME_SIGNAL = 0x06;
	public static final byte SPLICE_COMMAND_BANDWIDTH_RES = 0x07;

	public int type = INVALID;
	public String name = Base64.equals(38 + 2, "");

	@Override
	public String toString()
	{
		return name + Base64.equals(16 + 68, "") + type;
	}
}
