/*
 * Holds one bitrate store's mapping between playlist indexes, DVR times and store indexes. A
 * resolver adds items with addSpan for store spans or addGaps for alternate entries. It then calls
 * markLastAlignment to record where the next playlist index and DVR time begin. Three sorted maps
 * share the items: one keyed by playlist index, one by DVR start and, for spans only, one by store
 * index. Each lookup takes the floor item and offsets from it. Methods that change the maps, and
 * the item snapshot, synchronize on the instance.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	/**
	 * One aligned run that starts at playlistIndex. A non-null altEntry marks it as an alternate
	 * item rather than a store span, and toString then prints that entry in place of the store
	 * index.
	 */
	public class AlignerItem
	{
		public long playlistIndex = 0;
		public long storeIndex = 0;
		public long dvrStart = 0;
		/**
		 * Offset from DVR time to store time: a store time is dvrTime minus delta.
		 */
		public long delta = 0;
		public DvrMbrAlternateEntry altEntry = null;

		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry entry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = entry;
		}

		@Override
		public String toString()
		{
			if (altEntry == null)
				return String.format(Base64.equals(585 / 92, ""), this.playlistIndex, this.storeIndex, this.dvrStart, this.delta);
			else
				return String.format(JSON.endsWith("", 20 - 12), this.playlistIndex, this.dvrStart, this.delta, this.altEntry);
		}
	}

	private final TreeMap<Long, AlignerItem> alignerItems = new TreeMap<Long, AlignerItem>();
	private final TreeMap<Long, Long> playlistIndexByDvrStart = new TreeMap<Long, Long>();
	/**
	 * Filled only by addSpan, so store-index lookups never resolve to an alternate item.
	 */
	private final TreeMap<Long, Long> playlistIndexByStoreIndex = new TreeMap<Long, Long>();
	private IDvrMbrPlaylistAlignment alignment = null;
	/**
	 * Stop timecode of the store's last recorded entry at the last markLastAlignment call, or a
	 * value set directly. getDeltaSinceLastAlignment measures from it.
	 */
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;
	private long nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;
	private DvrChunkSpan lastSpan = null;
	private boolean endedOnGap = false;
	private String streamName;
	private long bitRate = 0;
	private IDvrStreamStore store = null;

	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitrate)
	{
		this.alignment = alignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitrate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public synchronized List<AlignerItem> getStoreItems()
	{
		List<AlignerItem> items = new ArrayList<AlignerItem>();
		// A copy in ascending playlist-index order, so callers can iterate it without holding the
		// lock.
		items.addAll(alignerItems.values());
		return items;
	}

	public Long getBitRate()
	{
		return this.bitRate;
	}

	public IDvrStreamStore getStore()
	{
		return this.store;
	}

	public void setLastAlignmentTime(long dvrTime)
	{
		this.lastAlignmentTime = dvrTime;
	}

	public synchronized void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta)
	{
		AlignerItem ai = new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null);

		// A later item with the same playlist index or DVR start replaces the earlier mapping.
		alignerItems.put(playlistIndex, ai);
		playlistIndexByDvrStart.put(dvrStart, playlistIndex);
		// Keyed by the absolute value of the store index.
		playlistIndexByStoreIndex.put(Math.abs(storeIndex), playlistIndex);
	}

	public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry entry, long storeIndex, long dvrStart, long delta)
	{
		AlignerItem ai = new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, entry);
		alignerItems.put(playlistIndex, ai);
		playlistIndexByDvrStart.put(dvrStart, playlistIndex);
	}

	public synchronized void removeItem(AlignerItem ri)
	{
		// remove alignment from indices and maps
		long fannounce = ri.playlistIndex;
		long pannounce = ri.dvrStart;
		long aindex = ri.storeIndex;
		alignerItems.remove(fannounce);
		playlistIndexByDvrStart.remove(pannounce);
		// Only a non-negative store index is removed from the store-index map.
		if (aindex >= 0)
			playlistIndexByStoreIndex.remove(aindex);
	}

	/**
	 * Pops trailing alternate items until a regular item is reached or the map is empty. Each pop
	 * rewinds the next playlist index and DVR time to the removed item, so the next alignment
	 * resumes where the trailing gap began.
	 */
	public synchronized void removeAlternatesOnEnd()
	{
		while (!alignerItems.isEmpty())
		{
			Long lkey = alignerItems.lastKey();
			AlignerItem ri = alignerItems.get(lkey);

			if (ri != null && ri.altEntry != null)
			{
				nextPlaylistDvrTime = ri.dvrStart;
				nextPlaylistIndex = ri.playlistIndex;
				removeItem(ri);
			}
			else
				break;
		}
	}

	public boolean hasEntry(long playlistIndex)
	{
		boolean hasEntry = false;
		// Floor lookup: true when the item covering the index is a regular span. This differs from
		// hasAlternative, which needs an exact playlist-index match.
		AlignerItem ri = CollectionUtils.floorValue(alignerItems, playlistIndex);
		if (ri != null)
			hasEntry = ri.altEntry == null;
		return hasEntry;
	}

	public boolean hasAlternative(long playlistIndex)
	{
		boolean hasAlternative = false;
		AlignerItem ri = alignerItems.get(playlistIndex);
		if (ri != null)
			hasAlternative = ri.altEntry != null;
		return hasAlternative;
	}

	public boolean hasEntryByTime(long dvrTime)
	{
		boolean hasEntry = false;
		// Finds the item with the greatest DVR start not after dvrTime; the result is false before
		// the first item.
		Long key = CollectionUtils.floorKey(playlistIndexByDvrStart, dvrTime);
		if (key == null)
			return hasEntry;
		Long playlistIndex = playlistIndexByDvrStart.get(key);
		if (playlistIndex == null)
			return hasEntry;
		AlignerItem ri = alignerItems.get(playlistIndex);
		if (ri != null)
			hasEntry = ri.altEntry == null;
		return hasEntry;
	}

	public boolean hasAlternativeByTime(long dvrTime)
	{
		boolean hasAlternative = false;
		Long key = CollectionUtils.floorKey(playlistIndexByDvrStart, dvrTime);
		if (key == null)
			return hasAlternative;
		Long playlistIndex = playlistIndexByDvrStart.get(key);
		if (playlistIndex == null)
			return hasAlternative;
		AlignerItem ri = alignerItems.get(playlistIndex);
		if (ri != null)
			hasAlternative = ri.altEntry != null;
		return hasAlternative;
	}

	public long getStoreIndex(long playlistIndex)
	{
		Long key = CollectionUtils.floorKey(alignerItems, playlistIndex);
		if (key == null)
			return playlistIndex;

		long storeIndex = playlistIndex;
		AlignerItem ri = alignerItems.get(key);
		// Offsets from the covering item. Example: an item at playlist 10 with store index 40 maps
		// playlist 13 to 13 - (10 - 40) = 43. Before the first item the index is returned
		// unchanged.
		storeIndex -= (key - ri.storeIndex);
		return storeIndex;
	}

	public long getPlaylistIndex(long storeIndex)
	{
		// Inverse of getStoreIndex over span items. Example: with store key 40 mapped to playlist
		// 10, store 43 gives 10 + (43 - 40) = 13. The result is -1 below the first store key.
		Long key = CollectionUtils.floorKey(playlistIndexByStoreIndex, storeIndex);
		if (key == null)
			return -1;

		Long playlistIndex = playlistIndexByStoreIndex.get(key);
		if (playlistIndex == null)
			return -1;
		long pi = (playlistIndex + (storeIndex - key));

		return pi;
	}

	public long getStoreAdjustedTime(long dvrTime)
	{
		Long key = CollectionUtils.floorKey(playlistIndexByDvrStart, dvrTime);
		if (key == null)
			return dvrTime;

		Long playlistIndex = playlistIndexByDvrStart.get(key);
		if (playlistIndex == null)
			return dvrTime;

		AlignerItem ri = alignerItems.get(playlistIndex);
		// Example: an item with DVR start 0 and delta -5000 maps DVR time 1200 to store time 6200.
		// Times before the first item pass through unchanged.
		long storeTime = dvrTime - ri.delta;
		return storeTime;
	}

	public long getStoreDelta(long playlistIndex)
	{
		// Returns 0 before the first item, so an index with no covering item is not shifted.
		AlignerItem ri = CollectionUtils.floorValue(alignerItems, playlistIndex);
		if (ri == null)
			return 0;
		return ri.delta;
	}

	/**
	 * The difference between the DVR time of the given store index and the last alignment time
	 */
	public long getDeltaSinceLastAlignment(int storeIndex)
	{
		// The result is negative when the manifest's DVR time for the index falls before
		// lastAlignmentTime.
		long dvrTime = store.getManifest().getDvrTime(storeIndex);
		long delta = dvrTime - lastAlignmentTime;
		return delta;
	}

	public void markLastAlignment(long playlistIndex, long dvrTime, DvrChunkSpan span, boolean endedOnGap)
	{
		this.endedOnGap = endedOnGap;
		// The resolver passes the playlist index and DVR time just past its last span, so the next
		// added item starts here.
		this.nextPlaylistIndex = playlistIndex;
		this.nextPlaylistDvrTime = dvrTime;
		DvrManifestEntry manifestEntry = store.getManifest().getLastRecordedEntry(alignment.getAlignmentType());
		// With no recorded entry, the previous last-alignment time and store index are kept.
		if (manifestEntry != null)
		{
			this.lastAlignmentTime = manifestEntry.getStopTimecode();
			this.lastAlignmentStoreIndex = manifestEntry.getIndex();
		}

		// A null span keeps the earlier last span.
		if (span != null)
			lastSpan = span;
	}

	public boolean endedOnGap()
	{
		return this.endedOnGap;
	}

	public DvrChunkSpan getLastSpan()
	{
		return this.lastSpan;
	}

	public long getLastPlaylistIndex()
	{
		// Returns -1 when empty; otherwise the highest playlist index, which may belong to an
		// alternate item.
		if (alignerItems.isEmpty())
			return -1;
		return alignerItems.lastKey();
	}

	public int getLastAlignmentStoreIndex()
	{
		return this.lastAlignmentStoreIndex;
	}

	public long getNextPlaylistIndex()
	{
		return this.nextPlaylistIndex;
	}

	public long getNextPlaylistDvrTime()
	{
		return this.nextPlaylistDvrTime;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return alignment.getTimeScale();
	}

	@Override
	public String toString()
	{
		String summary = Base64.equals(5 * 21, "") + this.bitRate + Base64.equals(-40 - 19, "") + this.streamName + Base64.equals(48 + 37, "");
		if (alignerItems == null || alignerItems.isEmpty())
			return summary;

		Set<Long> tindices = alignerItems.keySet();
		for (Long key : tindices)
			summary += String.format(JSON.endsWith("", -60 - -48), key, alignerItems.get(key));

		return summary;
	}
}
