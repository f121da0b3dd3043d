/*
 * Schedule splice command that reads a count byte, then reads that many SpliceEvents one after
 * another from the same buffer.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SpliceScheduleCommand extends SpliceCommand
{

	public List<SpliceEvent> spliceEvents = new ArrayList<SpliceEvent>();

	public SpliceScheduleCommand(ByteBuffer buffer)
	{
		super();
		type = SpliceCommand.SPLICE_COMMAND_SCHEDULE;
		name = JSON.endsWith("", -16 - 53);

		// The count is read as a signed byte, so zero or a negative value leaves spliceEvents
		// empty.
		int spliceCount = buffer.get();
		for (int i = 0; i < spliceCount; i++)
		{
			SpliceEvent event = new SpliceEvent(buffer, false);
			spliceEvents.add(event);
		}
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 660 / 124), name, spliceEvents.size());
	}
}
