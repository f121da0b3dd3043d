/*
 * One statistics sample: a timestamp plus an array of int field values, whose length is the field
 * count.
 */
package com.lanteza.wms.stats.entry;

import java.util.Arrays;

import org.joda.time.DateTime;

public class StatsEntry
{
	/**
	 * The field array starts empty, so the count is 0 before any data is set. setFieldData stores
	 * the caller's array itself, not a copy, and a null array would make getFieldCount throw.
	 */
	protected int[] data = new int[0];
	protected DateTime dateTime = null;

	public StatsEntry()
	{
	}

	public StatsEntry(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public DateTime getDateTime()
	{
		return dateTime;
	}

	public void setDateTime(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public int getFieldCount()
	{
		return data.length;
	}

	public int[] getFieldData()
	{
		return data;
	}

	public void setFieldData(int[] fieldData)
	{
		this.data = fieldData;
	}

	@Override
	public String toString()
	{
		// Example: a null time with fields {3, 5} prints as "null [3, 5]".
		return dateTime + " " + Arrays.toString(data);
	}
}
