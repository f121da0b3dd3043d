package com.lanteza.wms.mediacache.model;

/**
 * The bytes a source read returned: buffer, the offset of the data in it and its length.
 */
public class MediaCacheReadResult
{
	/**
	 * Public mutable fields. Buffer stays null and offset and len stay zero until a read fills
	 * them.
	 */
	public byte[] buffer = null;
	public long offset = 0;
	public long len = 0;
}
