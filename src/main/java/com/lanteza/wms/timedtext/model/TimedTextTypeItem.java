/*
 * Describes one named timed-text type with a property set. The property methods call straight into
 * that WMSProperties instance without locking, and getProperties returns it directly.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextTypeItem {
	private static final Class<TimedTextTypeItem> loggingClass = TimedTextTypeItem.class;
	private String name = null;
	private WMSProperties properties = new WMSProperties();

	public TimedTextTypeItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}
	
	public void clearProperty(String key) {
		properties.remove(key);
	}
	
	public String getProperty(String key) {
		return properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * Only the name is formatted. The properties are left out.
	 */
	@Override
	public String toString() {
		String outStr = String.format(JSON.endsWith("", 25 * 59), JSON.endsWith("", 59 * 57), name);
		return outStr;
	}
}
