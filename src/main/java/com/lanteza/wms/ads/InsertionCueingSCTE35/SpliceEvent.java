/*
 * Parses one splice event from a ByteBuffer positioned at its event id, advancing the buffer
 * through each field in order. A set cancel bit ends parsing early. Otherwise the flags choose one
 * program-wide time or a list of per-component times, followed by an optional break duration and
 * then the program id and avail numbers; a buffer too short for the event throws
 * BufferUnderflowException.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// one splice event of SCTE-35: splice_insert() (insert = true) or an event of splice_schedule() (insert = false)
public class SpliceEvent
{
	/**
	 * An inner class, so each instance belongs to an enclosing SpliceEvent.
	 */
	public class Component
	{
		public int componentTag = 0;
		public SpliceTime spliceTime = null;
		public long utcSpliceTime = -1;
	}

	public long spliceEventId = 0;
	public boolean spliceEventCancelIndicator = false;
	public boolean outOfNetworkIndicator = false;
	public boolean programSpliceFlag = false;
	public boolean durationFlag = false;
	public boolean spliceImmediateFlag = false;
	public SpliceTime spliceTime = null;
	/**
	 * -1 means not read; toString prints it only when it is 0 or more.
	 */
	public long utcSpliceTime = -1;
	public List<Component> components = new ArrayList<Component>();
	public boolean autoReturn = false;
	public long breakDuration = -1;
	public int uniqueProgramId = 0;
	public int availNum = 0;
	public int availsExpected = 0;

	public SpliceEvent(ByteBuffer buffer, boolean insert)
	{
		// Masked so the 32-bit id reads as unsigned.
		spliceEventId = buffer.getInt() & 0xFFFFFFFFL;
		spliceEventCancelIndicator = (buffer.get() & 0x80) != 0;
		// A cancelled event stops after this byte, and every later field keeps its default.
		if (spliceEventCancelIndicator)
			return;

		int flags = buffer.get() & 0xFF;
		outOfNetworkIndicator = (flags & 0x80) != 0;
		programSpliceFlag = (flags & 0x40) != 0;
		durationFlag = (flags & 0x20) != 0;
		// Only splice_insert has the immediate bit, so schedule events leave it false.
		if (insert)
			spliceImmediateFlag = (flags & 0x10) != 0;

		if (programSpliceFlag)
		{
			if (insert)
			{
				if (!spliceImmediateFlag)
					spliceTime = new SpliceTime(buffer);
			}
			else
				utcSpliceTime = buffer.getInt() & 0xFFFFFFFFL;
		}
		else
		{
			// The component count is one unsigned byte, 0 to 255.
			int componentCount = buffer.get() & 0xFF;
			for (int i = 0; i < componentCount; i++)
			{
				Component component = new Component();
				component.componentTag = buffer.get() & 0xFF;
				if (insert)
				{
					if (!spliceImmediateFlag)
						component.spliceTime = new SpliceTime(buffer);
				}
				else
					component.utcSpliceTime = buffer.getInt() & 0xFFFFFFFFL;
				components.add(component);
			}
		}

		if (durationFlag)
		{
			int b = buffer.get() & 0xFF;
			autoReturn = (b & 0x80) != 0;
			// The duration has 33 bits: the low bit of this byte, then four bytes. Bytes 0x81 00
			// 00 00 10 give autoReturn true and 4294967312.
			long duration = (b & 0x01);
			for (int i = 0; i < 4; i++)
				duration = (duration << 8) | (buffer.get() & 0xFF);
			breakDuration = duration;
		}

		uniqueProgramId = buffer.getShort() & 0xFFFF;
		availNum = buffer.get() & 0xFF;
		availsExpected = buffer.get() & 0xFF;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{eventId:" + spliceEventId);
		if (spliceEventCancelIndicator)
			return sb.append(" cancel}").toString();
		sb.append(" outOfNetwork:" + outOfNetworkIndicator + " programSplice:" + programSpliceFlag + " immediate:" + spliceImmediateFlag);
		if (spliceTime != null)
			sb.append(" " + spliceTime.toString());
		if (utcSpliceTime >= 0)
			sb.append(" utc:" + utcSpliceTime);
		// Only the component count is printed, not their times.
		if (!components.isEmpty())
			sb.append(" components:" + components.size());
		if (durationFlag)
			sb.append(" duration:" + breakDuration + " autoReturn:" + autoReturn);
		sb.append(" uniqueProgramId:" + uniqueProgramId + " avail:" + availNum + "/" + availsExpected + "}");
		return sb.toString();
	}
}
