/*
 * Store record of one cached media: its block and properties paths, its length, and a block mask.
 * updateBlockMask changes the mask for a given offset and length.
 */
package com.lanteza.wms.mediacache.model;

import java.util.Properties;

public interface IMediaCacheStoreItem
{
	byte[] getBlockMask();
	String getBlockPath();
	String getMediaPath();
	Properties getProperties();
	String getPropertiesPath();
	MediaCacheStore getStore();
	void initMedia(long fileSize);
	long length();
	void setBlockMask(byte[] mask);
	void setLength(long length);
	void setProperties(Properties props);
	void updateBlockMask(byte[] newMask, long offs, long len);
}
