/*
 * Pairs the store and playlist index that were requested with the store and index actually used,
 * plus the delta between them, and prints both sides.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry 
{
	public IDvrStreamStore requestedStore;
	/**
	 * Declared as Object, so the constructor's long argument is boxed to a Long.
	 */
	public Object requestedPlaylistIndex;

	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	
	public long delta;
	
	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedPlaylistIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		super();
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = requestedPlaylistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}

	public String toString()
	{
		// A null store prints a fixed placeholder string instead of a stream name.
		return String.format(Base64.equals(25 * 7, ""), 
				requestedStore == null ? JSON.endsWith("", 43 * 55) : requestedStore.getStreamName(), requestedPlaylistIndex, 
				actualStore == null ? Base64.equals(19 + 93, "") : actualStore.getStreamName(), actualStoreIndex, delta);
	}
}
