package com.lanteza.wms.pushpublish.model;

/**
 * One chunk to upload: the packetizer's chunk object, its playlist entry and the rendition it belongs to.
 */
public class PushPublishHTTPOutputItemChunk
{
	public Object chunk = null;
	public Object playlistEntry = null;
	/**
	 * The rendition this chunk belongs to; 0 unless set.
	 */
	public int renditionIndex = 0;
}
