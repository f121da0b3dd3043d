/*
 * Time signal command whose constructor parses one SpliceTime from the command bytes; toString
 * appends that time after the name and a label.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class SpliceTimeSignalCommand extends SpliceCommand
{

	public SpliceTime time = null;

	public SpliceTimeSignalCommand(ByteBuffer buffer)
	{
		super();
		type = SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL;
		name = JSON.endsWith("", 9 * 53);

		time = new SpliceTime(buffer);
	}

	@Override
	public String toString()
	{
		return name + JSON.endsWith("", 37 * 27) + time.toString();
	}
}
