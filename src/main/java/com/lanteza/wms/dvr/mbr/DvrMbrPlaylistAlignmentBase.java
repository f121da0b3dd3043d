/*
 * Keeps per-bitrate alignment entries for a group of DVR stream stores and maps a requested
 * playlist index or UTC time on one store to the store, index and offset that actually hold
 * recorded media. The constructor orders stores by bitrate, registers as a recording listener on
 * each, and reads gap sizes, debug flags and the time scale from the application's DVR properties.
 * Entries are added through add() into two maps, one keyed by stream name and one by bitrate.
 * Lookups first run recalculation checks; when the requesting store's own entry is unusable, they
 * fall back to neighbouring bitrates, lower ones first. Subclasses supply recalculateAlignment,
 * which those checks call.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The default way of aligning playlists from multiple IDvrStreamStore instances
 * 
 */
public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> loggerClass = DvrMbrPlaylistAlignmentBase.class;
	
	/**
	 * The time gap size we look for when locating gaps in the packet time based store recordings
	 */
	protected int minimumPacketTimeGapSize = 100;
	/**
	 * The time gap size we look for when locating gaps in the utc time based store recordings
	 */
	protected int minimumUtcTimeGapSize = 750;
	
	/**
	 * stores our DvrPlaylistAlignmentEntry instances based on the store stream name
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	
	/*
	 * Stores the DvrPlaylistAlignmentEntry instances based on their order by Bitrate lowest to highest 
	 */
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	
	/**
	 * Stores the store instances based on their order by Bitrate lowest to highest 
	 */
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	
	/**
	 * Manifest channel type passed to every store lookup here; the constructor switches it to 8
	 * when any store reports no video.
	 */
	protected int alignmentType = 9;
	
	/**
	 * Replaced in the constructor, either by UTC when the forcing property is true or by
	 * DvrMbrUtils.chooseAlignmentTimeScale; it also selects which minimum gap size
	 * getMinimumGapSize returns.
	 */
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	
	/**
	 * Built by DvrMbrAlignmentManager from the stores in ascending bitrate order; debugId appears
	 * in the index lookup logging.
	 */
	protected String id;
	protected String debugId;
	
	/**
	 * doDebug enables the manifest dumps and per-step logging, while doAlignmentResolutionDebug
	 * logs only each final resolved entry.
	 */
	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;
	
	/**
	 * Receives a copy of the application's DVR properties in the constructor; getProperties hands
	 * out this same object.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Bitrates and stores are paired by position, so stores needs at least as many elements as
	 * bitrates, and a repeated bitrate keeps only its last store. Example: bitrates [800, 300]
	 * with stores [A, B] gives orderedStores {300=B, 800=A}.
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		int index = 0;
		for(Long bitrate : bitrates)
			orderedStores.put(bitrate, stores.get(index++));
		id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());
		debugId = DvrMbrAlignmentManager.getInstance().determineShortId(orderedStores.values());
		
		// Registering on every store's DVR manager lets a time reset on any of them trigger
		// recalculateHighwater.
		for(IDvrStreamStore store : stores)
			store.getDvrManager().addDvrRecordingListener(this);
		
		// Properties come from the first store that has an application instance, and a single
		// store without video changes alignmentType for the whole group.
		IApplicationInstance appInstance = null;
		for(IDvrStreamStore store : stores)
		{
			if(appInstance == null)
				appInstance = store.getAppInstance();
			
			if(store.hasVideo() == false)
				alignmentType = 8;
		}
		
		// With no application instance on any store, only the built-in defaults below apply.
		if(appInstance != null)
		{
			WMSProperties appProperties = appInstance.getDvrProperties();
			properties.putAll(appProperties);
		}
		
		// Each setting is read under its property key with the field's current value as the
		// default, so a missing key keeps 100 and 750.
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.equals(25 - 61, ""),minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.equals(2 - 50, ""),minimumUtcTimeGapSize);
		doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.endsWith("", -14 - -47),doDebug);
		doDebug = properties.getPropertyBoolean(Base64.equals(47 * 47, ""),doDebug);
				
		// A true value under this key forces UTC alignment; otherwise DvrMbrUtils chooses the
		// scale from the stores.
		if(properties.getPropertyBoolean(Base64.equals(37 * 53, ""),false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Adds an entry to our sorted set and the hash map
	 * @param entry
	 */
	@Override
	public synchronized void add(DvrPlaylistAlignmentEntry entry)
	{
		// Both maps are written under the object's lock, the same lock taken by get, size and the
		// bitrate-ordered scans. An entry with an already used bitrate replaces the earlier one in
		// sortedMap only.
		streamMap.put(entry.getStreamName(), entry);
		sortedMap.put(entry.getBitRate(), entry);
	}
	
	/**
	 * Get the DvrPlaylistAlignmentEntry instance by store stream name
	 * @param streamName
	 * @return
	 */
	@Override
	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}
	
	/**
	 * Get the size of our list
	 * @return
	 */
	@Override
	public synchronized int size()
	{
		return streamMap.size();
	}
	
	/**
	 * Walks entries in ascending bitrate and stops at the store's own entry, so the result holds
	 * the lower bitrates in ascending order. If the store has no entry, every entry is returned.
	 * Example: entries 300, 800, 1500 with the store at 800 gives [300].
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
		for(DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			if(entry.getStreamName().equals(store.getStreamName()))
				break;
			entries.add(entry);
		}
		
		return entries;
	}
	
	/**
	 * Returns only the entries above the store's own one; if the store has no entry, foundMatch
	 * never turns true and the list is empty.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean foundMatch = false;
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
		// The list returned should be in order of lowest bitrate to highest
		for(DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			if(entry.getStreamName().equals(store.getStreamName()))
			{
				foundMatch = true;
				continue;
			}
			
			if(foundMatch)
				entries.add(entry);
		}
		
		return entries;
	}
	
	/**
	 * Get the MBR playlist aligned index given the store and the store index
	 * @param store the store that we need to convert an index for
	 * @param index the store's index to be converted
	 */
	@Override
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index)
	{
		// The debug dump runs under the lock so the logged entries form one consistent snapshot.
		if(doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 967 / 176),store.getStreamName(),index));
				for(DvrPlaylistAlignmentEntry currentEntry : sortedMap.values())
				{
					logStoreManifest(currentEntry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", -14 - -17)+currentEntry);
				}
			}
		}

		// get returns null for an unknown stream name, which makes this call throw
		// NullPointerException.
		long playlistItem = get(store.getStreamName()).getPlaylistIndex(index);
		return playlistItem;
	}
	
	/**
	 * Resolves in two passes. The store's own entry is used when it has no alternative for the
	 * index and its mapped store index is recorded; otherwise the nearest other bitrate holding
	 * the index is tried. A failed fallback leaves the aligned store null.
	 */
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index)
	{
		IDvrStreamStore alignedStore = null;
		long startIndex = index;
		long delta = 0;
		
		if(doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 68 - 12),debugId,store.getStreamName(),index));
				for(DvrPlaylistAlignmentEntry currentEntry : sortedMap.values())
				{
					logStoreManifest(currentEntry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 43 - 53)+currentEntry);
				}
			}
		}
		
		// check if we need to recalculate
		recalculateForIndex(index);
		
		boolean doRevert = false;
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		if(entry != null)
		{
			if(entry.hasAlternative(index))
				doRevert = true;
			else
			{
				startIndex = entry.getStoreIndex(index);
				delta = entry.getStoreDelta(index);
				alignedStore = store;
				
				// A negative startIndex skips the manifest check. A mapped index with no recorded
				// entry marks the alignment stale, so it is recalculated and the lookup falls back
				// to another bitrate.
				if(startIndex >= 0 && alignedStore.getRecordedEntryByIndex(alignmentType, (int)startIndex) == null)
				{
					if(doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(117 + 106, ""),index,store.getStreamName(),startIndex));
					doRevert = true;
					delta = 0;
					startIndex = -1;
					alignedStore = null;
					recalculateAlignment(false);
				}
			}
		}

		if(doRevert)
		{
			DvrPlaylistAlignmentEntry alternativeEntry = findAlignmentByIndex(store, index);
			if(alternativeEntry != null)
			{
				alignedStore = alternativeEntry.getStore();
				startIndex = alternativeEntry.getStoreIndex(index);
				delta = alternativeEntry.getStoreDelta(index);
				// The fallback store's recorded media is checked too; if it is missing, store,
				// index and delta are cleared.
				DvrManifestEntry recordedEntry = alignedStore.getRecordedEntryByIndex(alignmentType, (int)startIndex);
				if(doDebug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 17 * 63),index,alignedStore,startIndex,delta,recordedEntry));
				if(recordedEntry == null)
				{
					alignedStore = null;
					startIndex = -1;
					delta = 0;
				}
			}
			else
			{
				if(doDebug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 27 + 110),store,index));
			}
		}

		// The result keeps the requested store and index next to the resolved store, its index and
		// the delta from getStoreDelta.
		DvrMbrAlignedEntry alignedStoreEntry = new DvrMbrAlignedEntry(store, index, alignedStore, startIndex, delta);
		
		if(doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(49 * 15, ""),
					store.getStreamName(),
					index,
					alignedStoreEntry));
		
		return alignedStoreEntry;
	}
	
	
	/**
	 * Follows the same two-pass resolution as the index lookup, but by UTC time, and runs
	 * recalculateHighwater first instead of the index check. The store's own entry maps the time
	 * through getStoreAdjustedTime before any fallback.
	 */
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long utcTime)
	{
		IDvrStreamStore alignedStore = null;
		long alignedUtcTime = utcTime;
		int alignedIndex = -1;
		
		if(doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 862 / 202),store.getStreamName(),utcTime));
				for(DvrPlaylistAlignmentEntry currentEntry : sortedMap.values())
				{
					logStoreManifest(currentEntry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 57 * 3)+currentEntry);
				}
			}
		}
		
		recalculateHighwater();
		
		boolean doRevert = false;
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		
		if(entry != null)
		{
			if(entry.hasAlternativeByTime(utcTime))
				doRevert = true;
			else
			{
				alignedUtcTime = entry.getStoreAdjustedTime(utcTime);
				DvrManifestEntry recordedEntry = store.getRecordedEntryByTime(alignmentType, alignedUtcTime);
				if(recordedEntry == null)
				{
					// Retries at the nearest recorded start time, so an adjusted time that falls
					// between recorded starts can still resolve.
					long startTime = store.getClosestStartTime(alignmentType, alignedUtcTime);
					recordedEntry = store.getRecordedEntryByTime(alignmentType, startTime);
				}
				
				if(recordedEntry == null)
				{
					doRevert = true;
					if(doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 116 + 83),utcTime,store.getStreamName(),alignedUtcTime));

					recalculateAlignment(false);
					alignedStore = null;
				}
				else
				{
					alignedIndex = recordedEntry.getIndex();
					alignedStore = store;
				}
			}
		}
		
		if(doRevert)
		{
			DvrPlaylistAlignmentEntry alternativeEntry = findAlignmentByTime(store, utcTime);
			if(alternativeEntry != null)
			{
				alignedUtcTime = alternativeEntry.getStoreAdjustedTime(utcTime);
				alignedStore = alternativeEntry.getStore();
				DvrManifestEntry recordedEntry = alignedStore.getRecordedEntryByTime(alignmentType, alignedUtcTime);
				
				if(recordedEntry == null)
				{
					alignedStore = null;
					alignedIndex = -1;
				}
				else
					alignedIndex = recordedEntry.getIndex();

				if(doDebug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(39 * 7, ""),utcTime,alignedStore,alignedUtcTime,recordedEntry));
			}
			else
			{
				if(doDebug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(45 * 27, ""),store,utcTime));
			}
		}
		
		// The delta is the requested time minus the adjusted time; a request at 10000 adjusted to
		// 9800 gives 200. With no entry for the store, the two times are equal and the delta is 0.
		DvrMbrAlignedEntry alignedStoreEntry = new DvrMbrAlignedEntry(store, utcTime, alignedStore, alignedIndex, utcTime - alignedUtcTime);
		if(doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(433 / 79, ""),
					store.getStreamName(),
					utcTime,
					alignedStoreEntry));
		
		return alignedStoreEntry;
	}

	/**
	 * Logs the first and last recorded entries of the store's channel 9 manifest; returns at once
	 * unless doDebug is set.
	 */
	private final void logStoreManifest(IDvrStreamStore store)
	{
		// Just for debugging
		if(doDebug == false)
			return;
		
		DvrChannelManifest channelManifest = store.getManifest().getManifestChannel(9);
		DvrManifestEntry firstEntry = channelManifest.getFirstEntry();
		DvrManifestEntry lastManifest = channelManifest.getLastRecordedEntry();
		
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -12 - 21),
				store.getStreamName(),
				firstEntry.getIndex(),lastManifest.getIndex(),
				firstEntry,lastManifest));
	}

	/**
	 * Copies the entries under the lock, then checks them without it. With two or more entries, a
	 * partial recalculation runs when any entry ends below the requested index and lacks it; for
	 * example, entries ending at 40 and 52 with a request for 50. needsFullRebuild stays false, so
	 * this path never rebuilds fully.
	 */
	private final void recalculateForIndex(long index)
	{
		boolean needsRecalculation = false;
		boolean needsFullRebuild = false;

		DvrPlaylistAlignmentEntry[] playlistEntries;
		synchronized(this)
		{
			playlistEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}
		
		if(playlistEntries.length > 1)
		{
			/**
			 * We only need to recalculate for the index if we have a single store entry with
			 * a gap between the current highwater and the desired index 
			 */
			for(DvrPlaylistAlignmentEntry entry : playlistEntries)
			{
				if(index > entry.getLastPlaylistIndex() && !entry.hasEntry(index))
				{
					needsRecalculation = true;
					break;
				}
			}
		}
		
		if(needsRecalculation)
			recalculateAlignment(needsFullRebuild);
	}

	/**
	 * A full rebuild takes precedence, and at most one recalculateAlignment call is made.
	 */
	@Override
	public void recalculateHighwater()
	{
		if(needsFullRebuild())
			recalculateAlignment(true);
		else if(needsRecalculated())
			recalculateAlignment(false);
	}
	
	/**
	 * Supplied by subclasses. Callers here do not hold the object's lock, and a failed lookup can
	 * call this in the middle of resolving an entry.
	 */
	public abstract void recalculateAlignment(boolean fullRebuild);

	/**
	 * Needs at least two entries. Returns true when some entry ended on a gap and some entry has
	 * drifted more than 500 since its last alignment, or when any two entries' drifts differ by
	 * more than 100. Example: drifts 120 and -10 differ by 130.
	 */
	public boolean needsRecalculated()
	{
		DvrPlaylistAlignmentEntry[] playlistEntries = null;
		synchronized(this)
		{
			playlistEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if(playlistEntries.length <= 1)
				return false;
		}
		
		boolean hasGap = false;
		boolean hasLargeDelta = false;
		
		for(int i = 0; i < playlistEntries.length; i++)
		{
			DvrPlaylistAlignmentEntry entry = playlistEntries[i];
			if(entry.endedOnGap())
				hasGap = true;
			
			long entryStartDelta = entry.getDeltaSinceLastAlignment(alignmentType);
			if(Math.abs(entryStartDelta) > 500)
				hasLargeDelta = true;
			
			if(hasGap == true && hasLargeDelta == true)
				return true;
			
			for(int j = i+1; j < playlistEntries.length; j++)
			{
				DvrPlaylistAlignmentEntry compareEntry = playlistEntries[j];
				long delta = Math.abs(entryStartDelta - compareEntry.getDeltaSinceLastAlignment(alignmentType));
				
				if(delta > 100)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * With no entries it returns false, and with one it returns true only when that entry has no
	 * store items. With several, it returns true when any entry's last aligned store index is no
	 * longer in its manifest; a lookup that throws is ignored and that entry is skipped.
	 */
	public boolean needsFullRebuild()
	{
		DvrPlaylistAlignmentEntry[] playlistEntries = null;
		synchronized(this)
		{
			playlistEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if(playlistEntries.length < 1)
				return false;
			// Case where only one store is active
			if(playlistEntries.length == 1)
			{
				if(playlistEntries[0].getStoreItems().size() == 0)
					return true;
				return false;
			}
		}
		
		for(int i = 0; i < playlistEntries.length; i++)
		{
			DvrPlaylistAlignmentEntry entry = playlistEntries[i];
			long checkIndex = entry.getLastAlignmentStoreIndex();
			
			try
			{
				DvrManifestEntry manifestEntry = entry.getStore().getManifest().getManifestChannel(alignmentType).getRecordedEntryByIndex((int)checkIndex);
				if(manifestEntry == null)
					return true;
			}
			catch(Exception e)
			{
			}
		}
		
		return false;
	}
	
	/**
	 * Find another closest matching alignment entry by store index. This will prefer lower bitrate stores
	 * over hihger bitrate stores.
	 * @param checkStore
	 * @param index
	 * @return
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentByIndex(IDvrStreamStore checkStore, long index)
	{
		DvrPlaylistAlignmentEntry alignmentEntry = null;
		// Lower bitrates are searched nearest first, then higher ones nearest first; for a store
		// at 800 among 300, 500, 800, 1500 the order is 500, 300, 1500.
		List<DvrPlaylistAlignmentEntry> previousEntries = getAlignmentsBefore(checkStore);
		// Search backwards
		if(previousEntries.isEmpty() == false)
		{
			Collections.reverse(previousEntries);
			alignmentEntry = findEntryByIndex(index, previousEntries);
		}
		
		if(alignmentEntry == null)
		{
			List<DvrPlaylistAlignmentEntry> afterEntries = getAlignmentsAfter(checkStore);
			// Search forwards
			if(afterEntries.isEmpty() == false)
				alignmentEntry = findEntryByIndex(index, afterEntries);			
		}
		return alignmentEntry;
	}
	
	/**
	 * Find another closest matching alignment entry by start time. This will prefer lower bitrate stores
	 * over hihger bitrate stores.
	 * @param checkStore
	 * @param startTime
	 * @return
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentByTime(IDvrStreamStore checkStore, long startTime)
	{
		DvrPlaylistAlignmentEntry alignmentEntry = null;
		// Uses the same search order as the index search, but matches with hasEntryByTime.
		List<DvrPlaylistAlignmentEntry> previousEntries = getAlignmentsBefore(checkStore);
		// Search backwards
		if(previousEntries.isEmpty() == false)
		{
			Collections.reverse(previousEntries);
			alignmentEntry = findEntryByTime(startTime, previousEntries);
		}
		
		if(alignmentEntry == null)
		{
			List<DvrPlaylistAlignmentEntry> afterEntries = getAlignmentsAfter(checkStore);
			// Search forwards
			if(afterEntries.isEmpty() == false)
				alignmentEntry = findEntryByTime(startTime, afterEntries);			
		}
		return alignmentEntry;
	}

	/**
	 * Returns the first entry in list order that covers the time, or null, so the caller's
	 * ordering decides which bitrate wins.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTime(long startTime, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry entry = null;
		for(DvrPlaylistAlignmentEntry checkEntry : entries)
		{
			if(checkEntry.hasEntryByTime(startTime))
			{
				entry = checkEntry;
				break;
			}
		}
		return entry;
	}

	private final DvrPlaylistAlignmentEntry findEntryByIndex(long index, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry entry = null;
		for(DvrPlaylistAlignmentEntry checkEntry : entries)
		{
			if(checkEntry.hasEntry(index))
			{
				entry = checkEntry;
				break;
			}
		}
		return entry;
	}

	@Override
	public String getId()
	{
		return id;
	}
	
	@Override
	public String getDebugId()
	{
		return debugId;
	}
	
	@Override
	public int getAlignmentType()
	{
		return alignmentType;
	}

	/**
	 * Returns the key view of orderedStores itself rather than a copy.
	 */
	@Override
	public synchronized Set<Long> getBitRates()
	{
		return orderedStores.keySet();
	}

	/**
	 * headMap excludes the given bitrate, so only strictly lower rates are copied out; with rates
	 * 300, 800, 1500, asking for 800 gives {300}.
	 */
	@Override
	public synchronized Set<Long> getLowerBitRates(Long bitrate)
	{
		Set<Long> rates = orderedStores.headMap(bitrate).keySet();
		
		// Copy them into a set sorted from lowest to highest
		TreeSet<Long> ordered = new TreeSet<Long>();
		ordered.addAll(rates);
		return ordered;
	}

	/**
	 * tailMap includes the given bitrate, so it is removed afterwards; with the same rates, asking
	 * for 800 gives {1500}.
	 */
	@Override
	public synchronized Set<Long> getHigherBitRates(Long bitrate)
	{
		Set<Long> rates = orderedStores.tailMap(bitrate).keySet();
		
		// Copy them into a set sorted from lowest to highest
		TreeSet<Long> ordered = new TreeSet<Long>();
		ordered.addAll(rates);
		ordered.remove(bitrate);
		return ordered;
	}

	@Override
	public synchronized IDvrStreamStore getStore(Long bitrate)
	{
		return orderedStores.get(bitrate);
	}
	
	@Override
	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate)
	{
		return sortedMap.get(bitrate);
	}
	
	@Override
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	public void setTimeScale(IDvrConstants.DvrTimeScale scale)
	{
		this.timeScale = scale;
	}
	
	@Override
	public int getMinimumGapSize()
	{
		// Returns 750 for UTC alignment and 100 otherwise unless the properties overrode them.
		return timeScale == IDvrConstants.DvrTimeScale.UTC_TIME?minimumUtcTimeGapSize:minimumPacketTimeGapSize;
	}
	
	/**
	 * A time reset on any registered store re-checks whether the alignment needs rebuilding or
	 * recalculating; the other recording events do nothing.
	 */
	@Override
	public void timeReset(IDvrStreamStore store, long fromTimeCode, long toTimeCode, TimeMapRecord timeMapEntry)
	{
		recalculateHighwater();
	}
	
	@Override
	public void recordingStarted(IDvrStreamStore store)
	{
	}
	@Override
	public void recordingStopped(IDvrStreamStore store)
	{
	}
	@Override
	public void recordingResumed(IDvrStreamStore store)
	{
	}
	@Override
	public void recordingPaused(IDvrStreamStore store)
	{
	}
	@Override
	public void recordingReset(IDvrStreamStore store)
	{
	}
}
