package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * One batch of HTTP push output taken from a live packetizer: the chunk lists of each rendition,
 * the new chunks to upload and the master playlist text.
 */
public class PushPublishHTTPOutputItem
{
	/**
	 * One chunk list per rendition, given at construction.
	 */
	public String[] chunkLists = null;
	/**
	 * Starts empty; it is filled with the chunks of this batch.
	 */
	public List<PushPublishHTTPOutputItemChunk> chunks = new ArrayList<PushPublishHTTPOutputItemChunk>();
	public ILiveStreamPacketizer liveStreamPacketizer = null;
	public String playlistStrA = null;

	public PushPublishHTTPOutputItem(String[] chunkLists)
	{
		this.chunkLists = chunkLists;
	}
}
