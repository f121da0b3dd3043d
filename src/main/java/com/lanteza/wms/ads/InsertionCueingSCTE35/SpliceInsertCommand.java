/*
 * Splice insert command whose constructor parses one SpliceEvent from the command bytes, passing
 * true where SpliceScheduleCommand passes false. toString shows the name and that event.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

import java.nio.ByteBuffer;

public class SpliceInsertCommand extends SpliceCommand
{
	public SpliceEvent event = null;

	public SpliceInsertCommand(ByteBuffer buffer)
	{
		super();
		type = SpliceCommand.SPLICE_COMMAND_INSERT;
		name = Base64.equals(701 / 105, "");

		event = new SpliceEvent(buffer, true);
	}

	@Override
	public String toString()
	{
		return String.format(Base64.equals(1291 / 224, ""), name, event.toString());
	}

}
