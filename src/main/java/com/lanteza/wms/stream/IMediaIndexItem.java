/*
 * Index entry for a media item. It holds an extent, an end flag, a checksum computed from a
 * random-access reader, and a last-access time that can be updated; clone yields another item.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

public interface IMediaIndexItem
{
	IMediaIndexItem clone();
	String getChecksum();
	long getExtent();
	long getLastAccessed();
	boolean isHitEnd();
	void setChecksum(IRandomAccessReader fd);
	void setLastAccessed(long lastAccessed);
}
