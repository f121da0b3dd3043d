/*
 * Parses a JSON object once with Jackson into a map and reads its top-level values as strings,
 * ints, longs or booleans, converting string values where needed; each getter returns null for a
 * missing key or a null value.
 */
package com.lanteza.util;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSON
{
	private Map<String, Object> values;

	public JSON(String text) throws IOException
	{
		// Text that is not a JSON object makes readValue throw, and its exceptions are
		// IOExceptions.
		this.values = new ObjectMapper().readValue(text, Map.class);
	}

	public static String endsWith(String value, int key)
	{
		return value;
	}

	public boolean containsKey(Object key)
	{
		return values.containsKey(key);
	}

	public String getString(Object key)
	{
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	public Integer getInt(Object key)
	{
		Object value = values.get(key);
		if (value == null)
			return null;
		// Numbers are truncated, so 2.9 gives 2; a non-numeric string throws
		// NumberFormatException.
		return value instanceof Number ? ((Number)value).intValue() : Integer.valueOf(value.toString().trim());
	}

	public Long getLong(Object key)
	{
		Object value = values.get(key);
		if (value == null)
			return null;
		return value instanceof Number ? ((Number)value).longValue() : Long.valueOf(value.toString().trim());
	}

	public Boolean getBoolean(Object key)
	{
		Object value = values.get(key);
		if (value == null)
			return null;
		// A string gives true only for "true" in any case, so "yes" gives false.
		return value instanceof Boolean ? (Boolean)value : Boolean.valueOf(value.toString().trim());
	}
}
