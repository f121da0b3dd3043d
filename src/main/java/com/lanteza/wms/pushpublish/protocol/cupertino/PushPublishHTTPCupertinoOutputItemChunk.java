package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * An HLS chunk to push; it carries its own chunk-list entry.
 */
public class PushPublishHTTPCupertinoOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	/**
	 * Each chunk starts with a fresh entry of its own, so entries are not shared between chunks.
	 */
	public PushPublishHTTPCupertinoOutputItemChunk(int renditionIndex)
	{
		this.renditionIndex = renditionIndex;
		this.playlistEntry = new PushPublishHTTPCupertinoPlaylistEntry();
	}
}
