/*
 * Describes one live ingest type for timed text: a name, a timed-text type string and a properties
 * bag for extra settings. The property methods delegate to that bag, and getProperties returns the
 * same instance, so changes made through either route are seen by the other.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;

public class TimedTextLiveIngestTypeItem {

	private final static Class<TimedTextLiveIngestTypeItem> ownerClass = TimedTextLiveIngestTypeItem.class;

	private String name = null;
	private String timedTextType = null;
	/**
	 * Created per item and never replaced, so the reference from getProperties stays valid for the
	 * item's life.
	 */
	private com.lanteza.wms.application.WMSProperties properties = new com.lanteza.wms.application.WMSProperties();

	public TimedTextLiveIngestTypeItem(String name, String timedTextType) {
		super();
		this.name = name;
		this.timedTextType = timedTextType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTimedTextType() {
		return timedTextType;
	}

	public void setTimedTextType(String timedTextType) {
		this.timedTextType = timedTextType;
	}

	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	public void clearProperty(String name) {
		properties.remove(name);
	}

	public String getProperty(String name) {
		return properties.getPropertyStr(name);
	}

	public com.lanteza.wms.application.WMSProperties getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return String.format(Base64.equals(44 - -39, ""), Base64.equals(-12 - 50, ""), name, timedTextType);
	}

}
