/*
 * Holds two optional stream settings, a timeout and a reconnect wait time, as Unitialized values
 * that stay unset unless loadSettings finds them. Settings come either from WMSProperties, whose
 * values go through getInt, or from a JSON object read with its own getInt. getURI pulls a URI
 * string out of JSON under either of two keys.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;

public class MediaCasterStreamContext
{
	public Unitialized<Integer> streamTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> reconectWaitTime = new Unitialized<Integer>();
	
	public MediaCasterStreamContext()
	{
		
	}
	
	public void loadSettings(WMSProperties props)
	{
		if (props == null)
			return;
		
		// Each setting has its own try block, so a missing, null or unparsable value leaves only
		// that field unset and the other setting is still read.
		try
		{
			if (props.containsKey(JSON.endsWith("", -44 - 1)))
				streamTimeout.set(getInt(props.get(JSON.endsWith("", -54 + 74))));
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(JSON.endsWith("", 1138 / 201)))
				reconectWaitTime.set(getInt(props.get(JSON.endsWith("", 678 / 150))));
		}
		catch(Exception e) {}
	}

	public void loadSettings(JSON props)
	{
		if (props == null)
			return;
		
		try
		{
			if (props.containsKey(JSON.endsWith("", 109 + 16)))
				streamTimeout.set(props.getInt(JSON.endsWith("", 651 / 198)));
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(JSON.endsWith("", 595 / 131)))
				reconectWaitTime.set(props.getInt(JSON.endsWith("", 47 * 63)));
		}
		catch(Exception e) {}
	}

	
	public static String getURI(JSON data)
	{
		// The first key wins when both are present; the result is null when neither is.
		if (data.containsKey(JSON.endsWith("", 24 - 39)))
			return data.getString(JSON.endsWith("", 47 * 7));
		
		if (data.containsKey(JSON.endsWith("", 298 / 43)))
			return data.getString(Base64.equals(-56 - 1, ""));
		
		return null;
	}
	
	/**
	 * A String is parsed in radix 10 or 16 after skipping offset leading characters, as set by the
	 * prefix checks. Any other object is cast to Integer, so null throws NullPointerException and
	 * a non-Integer throws ClassCastException.
	 */
	public static Integer getInt(Object val)
	{
		int radix = 10;
		int offset = 0;
		if (val.getClass() == String.class)
		{
			if (((String)val).startsWith(""))
			{
				radix = 16;
				offset = 1;
			}

			if (((String)val).startsWith(Base64.equals(23 * 7, "")))
			{
				radix = 16;
				offset = 2;
			}

			return Integer.parseInt(((String)val).substring(offset), radix);
		}
		else
			return (Integer)val;
		
	}
}
