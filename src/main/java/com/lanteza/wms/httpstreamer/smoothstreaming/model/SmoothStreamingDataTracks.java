package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data tracks of one Smooth Streaming live packetizer. Guarded by the packetizer's manifest (ISMC) lock,
 * since the manifest is built from them.
 */
public class SmoothStreamingDataTracks
{
	private final Object lock;
	private final List<SmoothStreamingDataTrack> tracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object ismcXMLLock)
	{
		// Without a manifest lock the list gets a private lock, so access is still serialized but
		// is no longer tied to manifest building.
		this.lock = (ismcXMLLock == null) ? new Object() : ismcXMLLock;
	}

	public void addTrack(SmoothStreamingDataTrack track)
	{
		synchronized (lock)
		{
			tracks.add(track);
		}
	}

	public boolean removeTrack(SmoothStreamingDataTrack track)
	{
		synchronized (lock)
		{
			// Removes only the first element equal to track, and reports whether one was found.
			return tracks.remove(track);
		}
	}

	/**
	 * @return a copy of the track list
	 */
	public List<SmoothStreamingDataTrack> getTracks()
	{
		synchronized (lock)
		{
			return new ArrayList<SmoothStreamingDataTrack>(tracks);
		}
	}

	public int size()
	{
		synchronized (lock)
		{
			return tracks.size();
		}
	}
}
