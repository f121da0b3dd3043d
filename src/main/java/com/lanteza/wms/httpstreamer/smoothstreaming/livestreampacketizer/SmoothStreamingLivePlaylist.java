/*
 * Keeps the video renditions of a live multi-bitrate playlist in a LinkedHashMap keyed by bitrate
 * string, so iteration follows insertion order, next to one audio rendition's bitrate and stream
 * name and playlist-wide bitrate and type values. put gives each entry a position index that
 * survives replacing an entry under the same key, and get(int) resolves positions against that
 * order. remapBitrates rebuilds the map under new keys while keeping order and each entry's index.
 * The map methods synchronize on the instance; the audio and entry-level accessors do not.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live Smooth Streaming multi-bitrate playlist (from a SMIL/media list): the video renditions keyed by
 * bitrate string in their playlist order, plus the one audio rendition.
 */
public class SmoothStreamingLivePlaylist
{
	private LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioBitrate = null;
	private String audioStreamName = null;
	private int entryBitrateTotal = -1;
	private int entryBitrateAudio = -1;
	private int entryBitrateVideo = -1;
	private int entryType = -1;

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		// Copies the values into a new list on each call, so the cost grows with the entry count;
		// position follows map insertion order.
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// The entry must be non-null. Re-putting an existing bitrate keeps the old index, and
		// LinkedHashMap keeps the key's original position. A new bitrate takes the next index, so
		// the third distinct bitrate put gets 2.
		entry.setIndex(entries.containsKey(bitrate) ? entries.get(bitrate).getIndex() : entries.size());
		entries.put(bitrate, entry);
	}

	public synchronized int size()
	{
		return entries.size();
	}

	public synchronized List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	public synchronized List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			// Several bitrates can share one stream, so names are deduplicated and null names
			// skipped. The audio stream name is added last when it is not already listed.
			if (entry.getStreamName() != null && !ret.contains(entry.getStreamName()))
				ret.add(entry.getStreamName());
		}
		if (audioStreamName != null && !ret.contains(audioStreamName))
			ret.add(audioStreamName);
		return ret;
	}

	/**
	 * Re-keys the entries: each bitrate found in the map is replaced by its mapped value (order kept).
	 */
	public synchronized void remapBitrates(Map<String, String> bitrateMap)
	{
		if (bitrateMap == null || bitrateMap.isEmpty())
			return;

		LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> newEntries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		Map<String, String> used = new HashMap<String, String>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> e : entries.entrySet())
		{
			String newBitrate = bitrateMap.get(e.getKey());
			// Keeps the old key when the bitrate is unmapped, when an earlier entry already
			// claimed the target in this pass, or when the target is another existing key that is
			// not itself remapped. Example: entries "300" and "500" with {"300"->"500"} leave
			// "300" unchanged. With {"300"->"500","500"->"300"} the keys swap, because each target
			// is itself a mapped key.
			if (newBitrate == null || used.containsKey(newBitrate) || (!newBitrate.equals(e.getKey()) && entries.containsKey(newBitrate) && !bitrateMap.containsKey(newBitrate)))
				newBitrate = e.getKey();
			// Claims the chosen key, including an unchanged one, so a later entry cannot map onto
			// it.
			used.put(newBitrate, e.getKey());
			SmoothStreamingLivePlaylistEntry entry = e.getValue();
			entry.setBitrate(newBitrate);
			try
			{
				// A non-numeric bitrate keeps the previous numeric value, while the string key
				// still changes.
				entry.setBitrateNum(Integer.parseInt(newBitrate));
			}
			catch (NumberFormatException nfe)
			{
			}
			newEntries.put(newBitrate, entry);
		}
		// The same entry objects move to the new map, changed in place, with their indexes
		// untouched.
		entries = newEntries;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
