/*
 * Keeps manifest values as boxed booleans and longs in a map and reads them back with typed
 * getters that fall back to a caller's default. Every access holds the holder's own monitor.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of a recording's main manifest file (its start and stop, whether it can record or play,
 * its chunk durations ...), by element name.
 */
public class DvrManifestHolder
{
	private final String recordingName;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String recordingName)
	{
		this.recordingName = recordingName;
	}

	public String getRecordingName()
	{
		return recordingName;
	}

	public synchronized boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = properties.get(name);
		// Numbers count too: a stored long of 0 reads false and 5 reads true. Any other type, or a
		// missing name, gives the default.
		if (value instanceof Boolean)
			return (Boolean)value;
		if (value instanceof Number)
			return ((Number)value).longValue() != 0;
		return defaultValue;
	}

	public synchronized int getPropertyInt(String name, int defaultValue)
	{
		Object value = properties.get(name);
		// A long narrows here, so 4294967297 reads back as 1.
		if (value instanceof Number)
			return ((Number)value).intValue();
		return defaultValue;
	}

	public synchronized long getPropertyLong(String name, long defaultValue)
	{
		Object value = properties.get(name);
		if (value instanceof Number)
			return ((Number)value).longValue();
		return defaultValue;
	}

	public synchronized void setProperty(String name, boolean value)
	{
		properties.put(name, Boolean.valueOf(value));
	}

	public synchronized void setProperty(String name, long value)
	{
		properties.put(name, Long.valueOf(value));
	}

	@Override
	public synchronized String toString()
	{
		// Prints the recording name followed by the map's own string form.
		return recordingName + properties;
	}
}
