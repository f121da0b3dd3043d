/*
 * Holds one timed-text style definition: its id, a style reference string and a property set. The
 * id and properties are read under a per-instance lock, which getLock exposes so callers can group
 * several accesses.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextStyle
{
	private static final Class<TimedTextStyle>	loggingClass	= TimedTextStyle.class;

	protected Object lock = new Object();
	protected String id = null;
	protected String styleRef = null;
	protected WMSProperties properties = new WMSProperties();
	
	public TimedTextStyle(String id)
	{
		this.id = id;
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Returns the live property set, not a copy. The lock guards only the read of the field.
	 */
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public String getId()
	{
		synchronized(lock) 
		{
			return this.id;
		}
	}

	public void setId(String id)
	{
		synchronized(lock) 
		{
			this.id = id;
		}
	}

	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	@Override
	public String toString()
	{
		String outStr = String.format(JSON.endsWith("", 631 / 131), JSON.endsWith("", 300 / 73), id, StringUtils.toStringList(properties));
		return outStr;
	}
}
