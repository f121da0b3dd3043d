package com.lanteza.wms.pushpublish.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The pushed chunk lists of a stream keyed by rendition index. When playlists are kept across sessions
 * the map outlives its builder (the push session that writes it) for the builder's playlist timeout.
 */
public class PushPublishHTTPPlaylistMap implements IPushPublishCrossSession
{
	/**
	 * The map and lastUpdate are public and not guarded by this object's lock.
	 */
	public Map<Integer, PushPublishHTTPPlaylistList> map = new HashMap<Integer, PushPublishHTTPPlaylistList>();
	public long lastUpdate = 0;
	private PushPublishHTTPBase builder = null;
	/**
	 * -1 while a builder holds the map, otherwise the time the last one released it.
	 */
	private long builderReleasedTime = -1;
	/**
	 * Playlist timeout in ms. It is 120000 until a builder supplies its own, and it is kept after
	 * that builder is released.
	 */
	private int timeout = 120000;

	public PushPublishHTTPPlaylistMap(PushPublishHTTPBase builder)
	{
		setBuilder(builder);
	}

	public synchronized PushPublishHTTPBase getBuilder()
	{
		return builder;
	}

	/**
	 * A builder brings its timeout and clears the release time. Null starts the timeout clock,
	 * even for a map that never had a builder.
	 */
	public synchronized void setBuilder(PushPublishHTTPBase builder)
	{
		this.builder = builder;
		if (builder != null)
		{
			timeout = builder.getPlaylistTimeout();
			builderReleasedTime = -1;
		}
		else
			builderReleasedTime = System.currentTimeMillis();
	}

	/**
	 * Valid while a push session uses it, and for the playlist timeout after the last one let it go.
	 */
	public synchronized boolean isSessionValid()
	{
		if (builder != null)
			return true;
		// Released at time t with a 120000 ms timeout, the map stays valid up to, but not
		// including, t + 120000.
		return builderReleasedTime >= 0 && (System.currentTimeMillis() - builderReleasedTime) < timeout;
	}

	/**
	 * The next entry of each list is flagged as a discontinuity (a new session continues the lists).
	 */
	public void markAllAsDiscontinuity()
	{
		// Guarded by the same lock as the builder fields.
		synchronized (this)
		{
			for (PushPublishHTTPPlaylistList list : map.values())
				list.markEntryAsDiscontinuity = true;
		}
	}
}
