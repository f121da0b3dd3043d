/*
 * Keeps a DVR store's manifest as one channel manifest per entry type in a TreeMap, creating
 * channels on demand and routing each entry to the channel of its type. Callers add entries
 * through addToManifest or importManifest, and each addition also raises the next free index for
 * codec, onMetaData, time-map or media entries, with video, audio and data sharing one counter.
 * Queries look up the channel for a type and delegate to it, returning 0, the given time, null or
 * an empty list when that channel is missing. getEntriesToPurge computes per-type index ranges
 * that purgeEntries then removes, and serialize and deserialize write out and rebuild all channels
 * as length-prefixed records.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The manifest of a DVR store: one channel manifest per entry type, keyed by that type
 * (9 video, 8 audio, 18 data chunks, 999 codec, 0 onMetaData, 998 time map).
 */
public class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	public static final int CHANNEL_AUDIO = 8;
	public static final int CHANNEL_VIDEO = 9;
	public static final int CHANNEL_DATA = 18;
	public static final int CHANNEL_CODEC = 999;
	public static final int CHANNEL_ONMETADATA = 0;
	public static final int CHANNEL_TIMEMAP = 998;

	/**
	 * Sets the order of creation in initialize, of copying in importManifest and of ranges in
	 * getEntriesToPurge; serialize instead follows the TreeMap's ascending keys (0, 8, 9, 18, 998,
	 * 999). A type not listed here can still get a channel through addEntry or deserialize, but
	 * importManifest and getEntriesToPurge skip it.
	 */
	private static final int[] CHANNEL_TYPES = {CHANNEL_VIDEO, CHANNEL_AUDIO, CHANNEL_DATA, CHANNEL_CODEC, CHANNEL_ONMETADATA, CHANNEL_TIMEMAP};
	/**
	 * Written as the first byte by serialize; deserialize reads past it without checking the
	 * value.
	 */
	private static final byte SERIALIZE_VERSION = 1;

	/**
	 * Guarded by synchronizing on the map itself. The lock covers only map reads and writes, so
	 * calls into a channel happen after it is released.
	 */
	protected final TreeMap<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * Only stored and returned here; refreshManifest in this class does not read it.
	 */
	protected boolean manifestRefreshDisabled = false;
	protected String contextStr = "";

	/**
	 * Each holds one past the highest entry index seen for its kind; video, audio, data and any
	 * other type share nextChunkIndex. They are guarded by this object's monitor, which is a
	 * different lock from the channels map.
	 */
	private int nextChunkIndex = 0;
	private int nextCodecIndex = 0;
	private int nextMetadataIndex = 0;
	private int nextTimeMapIndex = 0;

	public DvrManifestBase()
	{
	}

	public void setContextStr(String contextStr)
	{
		// Null becomes an empty string, so channels and log messages never get null.
		this.contextStr = contextStr == null ? "" : contextStr;
		// Only channels that already exist are updated here; channels made later pick up the value
		// in createChannel.
		synchronized (channels)
		{
			for (DvrChannelManifest channel : channels.values())
				channel.setContextStr(this.contextStr);
		}
	}

	protected DvrChannelManifest createChannel(int type)
	{
		// The time-map type gets a DvrTimeMap so the cast in getTimeMap holds; every other type
		// gets a plain DvrChannelManifest of that type.
		DvrChannelManifest channel = (type == CHANNEL_TIMEMAP) ? new DvrTimeMap() : new DvrChannelManifest(type, false, 0, 0);
		channel.setContextStr(contextStr);
		return channel;
	}

	@Override
	public void initialize()
	{
		synchronized (channels)
		{
			// Creates only the missing types, so calling it after deserialize or addEntry keeps
			// the channels already filled, and calling it twice changes nothing.
			for (int type : CHANNEL_TYPES)
			{
				if (!channels.containsKey(type))
					channels.put(type, createChannel(type));
			}
		}
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.manifestRefreshDisabled = disable;
	}

	public boolean isManifestRefreshDisabled()
	{
		return manifestRefreshDisabled;
	}

	@Override
	public void refreshManifest()
	{
		// nothing is kept outside the channels here; persisting subclasses write the main manifest out
	}

	@Override
	public DvrChannelManifest getManifestChannel(int type)
	{
		// Null for a type that has no channel yet, which each delegating method below checks for.
		synchronized (channels)
		{
			return channels.get(type);
		}
	}

	protected void addEntry(DvrManifestEntry entry)
	{
		// A null entry is skipped rather than failing the batch.
		if (entry == null)
			return;
		int type = entry.getType();
		DvrChannelManifest channel;
		// Looking up and creating under one lock means two threads adding the first entry of a new
		// type end up with the same channel.
		synchronized (channels)
		{
			channel = channels.get(type);
			if (channel == null)
			{
				channel = createChannel(type);
				channels.put(type, channel);
			}
		}
		channel.addToManifest(entry);
		// The counter is raised only after the entry is in its channel.
		updateNextIndex(entry);
	}

	private synchronized void updateNextIndex(DvrManifestEntry entry)
	{
		// Math.max keeps the counters from moving back when entries arrive out of order or are
		// imported again: adding video index 4 and then audio index 2 leaves nextChunkIndex at 5.
		int next = entry.getIndex() + 1;
		switch (entry.getType())
		{
		case CHANNEL_CODEC:
			nextCodecIndex = Math.max(nextCodecIndex, next);
			break;
		case CHANNEL_ONMETADATA:
			nextMetadataIndex = Math.max(nextMetadataIndex, next);
			break;
		case CHANNEL_TIMEMAP:
			nextTimeMapIndex = Math.max(nextTimeMapIndex, next);
			break;
		default:
			nextChunkIndex = Math.max(nextChunkIndex, next);
			break;
		}
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;
		for (DvrManifestEntry entry : entries)
			addEntry(entry);
	}

	@Override
	public void importManifest(IDvrManifest manifestTemplate, boolean persist)
	{
		if (manifestTemplate == null)
			return;
		// Copies entries only for the six known types, and does it through addEntry so the
		// next-index counters follow the imported indices.
		for (int type : CHANNEL_TYPES)
		{
			DvrChannelManifest channel = manifestTemplate.getManifestChannel(type);
			if (channel == null)
				continue;
			for (DvrManifestEntry entry : channel.getRecordedEntries())
				addEntry(entry);
		}
	}

	/**
	 * These getters share the object's monitor with updateNextIndex, so a reader sees a value
	 * written by another thread's add.
	 */
	@Override
	public synchronized int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	@Override
	public synchronized int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	@Override
	public synchronized int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	@Override
	public synchronized int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	private boolean hasEntries(int type)
	{
		// False both for a missing channel and for one with no entries.
		DvrChannelManifest channel = getManifestChannel(type);
		return channel != null && !channel.isEmpty();
	}

	@Override
	public boolean hasVideo()
	{
		return hasEntries(CHANNEL_VIDEO);
	}

	@Override
	public boolean hasAudio()
	{
		return hasEntries(CHANNEL_AUDIO);
	}

	@Override
	public boolean hasData()
	{
		return hasEntries(CHANNEL_DATA);
	}

	@Override
	public boolean hasOnMetadata()
	{
		return hasEntries(CHANNEL_ONMETADATA);
	}

	@Override
	public IDvrTimeMap getTimeMap()
	{
		// Null when no time-map channel exists; otherwise this is the channel made by
		// createChannel for this type, so the cast holds.
		return (IDvrTimeMap)getManifestChannel(CHANNEL_TIMEMAP);
	}

	@Override
	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A missing channel reads as 0 here and in getRecordedDuration.
		return channel == null ? 0 : channel.getDvrTime();
	}

	@Override
	public long getRecordedDuration(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getRecordedDuration();
	}

	@Override
	public long expandStartTime(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// With no channel for the type, the given time comes back unchanged, as in expandEndTime
		// and getClosestStartTime.
		return channel == null ? startTime : channel.expandStartTime(startTime);
	}

	@Override
	public long expandEndTime(int type, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? endTime : channel.expandEndTime(endTime);
	}

	@Override
	public long getClosestStartTime(int type, long rangeStart)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? rangeStart : channel.getClosestStartTime(rangeStart);
	}

	@Override
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		return (DvrManifestCodecEntry)getEntryInEffectAt(CHANNEL_CODEC, dvrTime);
	}

	@Override
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		return (DvrManifestOnMetadataEntry)getEntryInEffectAt(CHANNEL_ONMETADATA, dvrTime);
	}

	/**
	 * The last entry of a channel that starts at or before the given time, else its first entry.
	 */
	protected DvrManifestEntry getEntryInEffectAt(int type, long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null || channel.isEmpty())
			return null;
		// Inclusive, so an entry starting exactly at dvrTime counts as in effect.
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		// When no entry qualifies, such as for a time earlier than every entry, the first entry
		// stands in, so a codec or onMetaData lookup on a non-empty channel still returns an
		// entry.
		if (entry == null)
			entry = channel.getFirstEntry();
		return entry;
	}

	@Override
	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A missing channel gives a new empty list rather than null, here and in the other list
		// queries.
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(startTime);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long dvrTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(dvrTime, limit);
	}

	@Override
	public int getNumberLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(startTime);
	}

	@Override
	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTime, endTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime, endTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long dvrTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(dvrTime, limit);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int chunkIndex)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(chunkIndex);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(timecode);
	}

	/**
	 * Media chunks that end at or before mainStart go; of the codec, onMetaData and time-map entries
	 * the one still in effect at mainStart stays.
	 */
	@Override
	public DvrManifestEntryRangeGroup getEntriesToPurge(long mainStart)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (int type : CHANNEL_TYPES)
		{
			DvrChannelManifest channel = getManifestChannel(type);
			if (channel == null || channel.isEmpty())
				continue;

			List<DvrManifestEntry> entries = channel.getRecordedEntries();
			int first = -1;
			int last = -1;
			// Media chunks are judged by their own end; codec, onMetaData and time-map entries are
			// judged by whether a later one has already started.
			boolean isMedia = (type == CHANNEL_VIDEO || type == CHANNEL_AUDIO || type == CHANNEL_DATA);
			for (int i = 0; i < entries.size(); i++)
			{
				DvrManifestEntry entry = entries.get(i);
				boolean purge;
				// Example with mainStart 4000: video chunks stopping at 2000, 4000 and 6000 purge
				// the first two. Codec entries starting at 0, 3000 and 7000 purge only the one at
				// 0, because the entry at 3000 is followed by one starting after 4000 and so is
				// still in effect. The last entry of such a channel is never purged.
				if (isMedia)
					purge = entry.getStopTimecode() <= mainStart;
				else
					purge = (i + 1 < entries.size()) && entries.get(i + 1).getStartTimecode() <= mainStart;
				// Scanning stops at the first entry that is kept, so only a leading run of the
				// list is purged, even if later entries would qualify.
				if (!purge)
					break;
				if (first < 0)
					first = entry.getIndex();
				// The range is recorded by entry index, from the first purged entry's index to the
				// last one's.
				last = entry.getIndex();
			}
			// Channels with nothing to purge add no range, so the group can come back empty.
			if (first >= 0)
				group.addRange(new DvrManifestEntryRange(type, first, last));
		}
		return group;
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entryRange)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		if (entryRange == null)
			return removed;
		List<DvrManifestEntryRange> ranges;
		// Ranges are copied under the group's lock and removed afterwards, so the group is not
		// locked while channels do their removals.
		synchronized (entryRange)
		{
			ranges = new ArrayList<DvrManifestEntryRange>(entryRange.ranges);
		}
		for (DvrManifestEntryRange range : ranges)
		{
			DvrChannelManifest channel = getManifestChannel(range.getType());
			// Ranges for a type with no channel are skipped; the result gathers what each
			// channel's remove returned.
			if (channel != null)
				removed.addAll(channel.remove(range));
		}
		return removed;
	}

	@Override
	public byte[] serialize(boolean omitEntries)
	{
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytesOut);
		try
		{
			List<DvrChannelManifest> list;
			// The channel list is taken under the lock, and each channel is serialized outside it.
			synchronized (channels)
			{
				list = new ArrayList<DvrChannelManifest>(channels.values());
			}
			// Layout: a version byte, the channel count, then for each channel its byte length and
			// its bytes, in ascending type order.
			out.writeByte(SERIALIZE_VERSION);
			out.writeInt(list.size());
			for (DvrChannelManifest channel : list)
			{
				byte[] data = channel.serialize(omitEntries);
				out.writeInt(data.length);
				out.write(data);
			}
			out.flush();
		}
		catch (Exception e)
		{
			// Errors are logged with the context string rather than thrown, and the bytes written
			// up to that point are still returned.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize: " + contextStr, e);
		}
		return bytesOut.toByteArray();
	}

	@Override
	public void deserialize(byte[] data)
	{
		// Null or empty input leaves the current channels as they are.
		if (data == null || data.length == 0)
			return;
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			// Skips the version byte without checking it.
			bb.get();
			int count = bb.getInt();
			for (int i = 0; i < count; i++)
			{
				int len = bb.getInt();
				// A zero or negative length is skipped, and no channel bytes are read for it.
				if (len <= 0)
					continue;
				byte[] channelData = new byte[len];
				bb.get(channelData);
				// channel layout: version byte, then the type
				int type = ByteBuffer.wrap(channelData, 1, 4).getInt();
				// Built by type, so a time-map record is read into a DvrTimeMap.
				DvrChannelManifest channel = createChannel(type);
				channel.deserialize(channelData);
				synchronized (channels)
				{
					// Replaces any channel already held for that type.
					channels.put(type, channel);
				}
				// Counters are raised from the loaded entries by the same max rule, so
				// deserializing never lowers them.
				for (DvrManifestEntry entry : channel.getRecordedEntries())
					updateNextIndex(entry);
			}
		}
		catch (Exception e)
		{
			// A truncated or malformed buffer throws from ByteBuffer and ends the loop here;
			// channels read before the error stay in place.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.deserialize: " + contextStr, e);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		synchronized (channels)
		{
			for (DvrChannelManifest channel : channels.values())
			{
				List<DvrManifestEntry> entries = channel.getRecordedEntries();
				// One bracket per channel, giving its type and recorded-entry count, in ascending
				// type order.
				buf.append("[type:").append(channel.getType()).append(" entries:").append(entries.size()).append("]");
			}
		}
		return buf.toString();
	}
}
