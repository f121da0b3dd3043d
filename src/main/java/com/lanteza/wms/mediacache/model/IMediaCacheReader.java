/*
 * A positioned reader over a cache item: open, seek, read into a byte array and close, plus an
 * opaque caller object.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheReader
{
	void close();
	long getFilePointer();
	IMediaCacheItem getMediaCacheItem();
	Object getOpaqueObject();
	long lastModified();
	long length();
	void open();
	int read(byte[] b, int offset, int len);
	void seek(long position);
	void setMediaCacheItem(IMediaCacheItem mediaCacheItem);
	void setOpaqueObject(Object opaqueObject);
}
