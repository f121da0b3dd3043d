/*
 * One timed caption: start and end times, text, optional binary caption data with a type code, an
 * id, style and region references, and a properties bag. The id and properties getters synchronize
 * on an internal lock object, which getLock exposes so callers can take the same lock. Other
 * fields are read without it.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextEntry {
	private final static Class<TimedTextEntry> ownerClass = TimedTextEntry.class;
	public final static int BINARY_TYPE_NONE = 0;
	public final static int BINARY_TYPE_CEA608 = 1;

	protected long startTime;
	/**
	 * The -1 default is overwritten by both constructors.
	 */
	protected long endTime = -1;
	protected String text = null;
	protected byte[] binaryData;
	protected int binaryType;
	protected String id = null;
	protected String styleRef = null;
	protected String regionRef = null;

	protected WMSProperties properties = new WMSProperties();

	protected Object lock = new Object();

	public TimedTextEntry(long startTime, long endTime, String text) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}

	/**
	 * Binary data and its type are stored only when the array is non-empty. Otherwise binaryType
	 * stays 0, which equals BINARY_TYPE_NONE.
	 */
	public TimedTextEntry(long startTime, long endTime, String text, int binaryType, byte[] binaryData) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;

		if (binaryData != null && binaryData.length > 0) {
			this.binaryData = binaryData;
			this.binaryType = binaryType;
		}
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public String getText() {
		return text;
	}

	public int getBinaryType() {
		return binaryType;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller reach this entry.
	 */
	public byte[] getBinaryData() {
		return this.binaryData;
	}

	public String getStyleRef() {
		return this.styleRef;
	}

	public void setStyleRef(String styleRefName) {
		this.styleRef = styleRefName;
	}

	public String getRegionRef() {
		return this.regionRef;
	}

	public void setRegionRef(String regionRefName) {
		this.regionRef = regionRefName;
	}

	/**
	 * Returns the same object that getId, setId and getProperties synchronize on.
	 */
	public Object getLock() {
		return lock;
	}

	public WMSProperties getProperties() {
		synchronized (lock) {
			return properties;
		}
	}

	public String getId() {
		synchronized (lock) {
			return id;
		}
	}

	public void setId(String id) {
		synchronized (lock) {
			this.id = id;
		}
	}

	/**
	 * Returns the length of the text in characters, or 0 when the text is null. Binary data is not
	 * counted.
	 */
	public long getSampleSize() {
		if (text != null)
			return text.length();

		return 0;
	}

	@Override
	public String toString() {
		return String.format(JSON.endsWith("", 37 + 111), JSON.endsWith("", 33 * 63), startTime, endTime, this.styleRef, this.regionRef, this.binaryType, text);
	}
}
