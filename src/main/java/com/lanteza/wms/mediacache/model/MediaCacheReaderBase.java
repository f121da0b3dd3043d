package com.lanteza.wms.mediacache.model;

/**
 * What the media cache readers share: the item they read, their read position and an opaque object for the caller.
 */
public class MediaCacheReaderBase
{
	protected IMediaCacheItem mediaCacheItem = null;
	protected long pos = 0;
	private Object opaqueObject = null;

	public long getFilePointer()
	{
		return pos;
	}

	/**
	 * Negative positions clamp to 0. Positions past the item's end are not checked here.
	 */
	public void seek(long position)
	{
		this.pos = position < 0 ? 0 : position;
	}

	public IMediaCacheItem getMediaCacheItem()
	{
		return mediaCacheItem;
	}

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public Object getOpaqueObject()
	{
		return opaqueObject;
	}

	public void setOpaqueObject(Object opaqueObject)
	{
		this.opaqueObject = opaqueObject;
	}
}
