package com.lanteza.wms.pushpublish.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one pushed chunk list (one rendition), with the id the next entry gets.
 */
public class PushPublishHTTPPlaylistList
{
	public long bitrate = 0;
	public List<Object> entries = new ArrayList<Object>();
	/**
	 * When set, the next entry is flagged as a discontinuity; markAllAsDiscontinuity sets it on
	 * every list.
	 */
	public boolean markEntryAsDiscontinuity = false;
	/**
	 * The id the next entry of this list gets.
	 */
	public int nextChunkId = 0;
}
