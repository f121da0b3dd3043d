package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps no alignment results of its own; each call rebuilds spans from the stores and writes the
 * entries it builds or extends through playlistAlignment, so the only state kept between calls is
 * the settings below.
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver {

	/**
	 * Supplies the bitrates, stores, time scale, alignment type, minimum gap size and existing
	 * alignment entries, and receives each finished entry through add.
	 */
	private IDvrMbrPlaylistAlignment playlistAlignment;
	/**
	 * Copied once in the constructor and used by isGapLargeEnough and by the gap-filling loops;
	 * the deduce methods ask playlistAlignment for the size again on every call instead.
	 */
	private int minimumGapSize;
	/**
	 * Diagnostic switches, all off unless the properties or setLogging turn them on: logSpans
	 * covers span dumps, update lookups and playlist building; logGaps covers gap deduction,
	 * subtraction and the alternate search; logComparisons covers each pairwise overlap and
	 * intersection check.
	 */
	private boolean logSpans = false;
	private boolean logGaps = false;
	private boolean logComparisons = false;
	/**
	 * When set, logInfo and logWarning print to standard output instead of the class logger.
	 */
	private boolean logToSystem = false;
	private static final Class<DvrMbrAlignmentResolver> loggerClass = DvrMbrAlignmentResolver.class;
	/**
	 * Largest distance at which a chunk of another bitrate counts as a match. findManifestEntry
	 * compares it in dvr time and accepts a distance equal to it, while findAlternateEntry
	 * compares it in the gap's time scale and returns at once only for a distance strictly below
	 * it.
	 */
	private int maxTimeDifference = 1000;

	/**
	 * Reads the minimum gap size once, then overrides the four log switches and maxTimeDifference
	 * from the alignment's properties, passing each field's current value as the default.
	 */
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment) {
		this.playlistAlignment = playlistAlignment;
		this.minimumGapSize = playlistAlignment.getMinimumGapSize();
		WMSProperties properties = playlistAlignment.getProperties();
		logSpans = properties.getPropertyBoolean(Base64.equals(49 * 15, ""), logSpans);
		logGaps = properties.getPropertyBoolean(Base64.equals(-4 - -46, ""), logGaps);
		logComparisons = properties.getPropertyBoolean(JSON.endsWith("", 1091 / 173), logComparisons);
		logToSystem = properties.getPropertyBoolean(Base64.equals(50 - 43, ""), logToSystem);
		maxTimeDifference = properties.getPropertyInt(Base64.equals(79 - 28, ""), maxTimeDifference);
	}

	public boolean isLogToSystem() {
		return logToSystem;
	}

	/**
	 * Replaces the switches read from the properties; maxTimeDifference is left as it is.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logGaps, boolean logComparisons) {
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logGaps = logGaps;
		this.logComparisons = logComparisons;
	}

	@Override
	public void createAlignment() {
		DvrChunkSpans[] aspans = getStoreSpans();
		deduceInteriorGaps(aspans);
		deduceExteriorGaps(aspans);
		removeDuplicateGaps(aspans);
		createPlaylistMap(aspans);
	}

	@Override
	public void updateAlignment() {
		DvrChunkSpans[] aspans = getStoreSpansUpdate();
		deduceInteriorGaps(aspans);
		deduceExteriorGaps(aspans);
		removeDuplicateGaps(aspans);
		updatePlaylistMap(aspans);
	}

	/**
	 * Builds one DvrChunkSpans per bitrate that has a store, tagged with its bitrate. A null store
	 * is skipped without advancing i, so the filled slots are packed at the front and any trailing
	 * slots stay null. For example, bitrates 300k, 600k and 1200k with no store for 600k give
	 * [spans300, spans1200, null].
	 */
	public DvrChunkSpans[] getStoreSpans() {
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] aspans = new DvrChunkSpans[bitRates.size()];
		int i = 0;

		// Build the spans of each store from its manifest and time map.
		for (Long bitRate : bitRates) {
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;

			aspans[i] = buildStoreSpans(store, playlistAlignment.getAlignmentType());
			aspans[i].setBitrate(bitRate);
			if (logSpans)
				logSpans(JSON.endsWith("", 45 - 33) + store.getContextStr(), aspans[i]);
			i++;
		}

		// Logs every bitrate's spans a second time once all are built, skipping null stores the
		// same way so that i1 lines up with the slots filled above.
		if (logSpans) {
			int i1 = 0;
			for (Long bitRate : bitRates) {
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;

				logSpans(JSON.endsWith("", 7 + 37) + store.getContextStr(), aspans[i1]);
				i1++;
			}
		}

		return aspans;
	}

	/**
	 * Like getStoreSpans, but each store's spans begin after the last store index of that
	 * bitrate's existing alignment entry. A bitrate with nothing new yields an empty DvrChunkSpans
	 * in its slot, not null.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate() {

		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] aspans = new DvrChunkSpans[bitRates.size()];
		int i = 0;

		// Build the spans recorded since the last alignment of each store.
		for (Long bitRate : bitRates) {
			// Fetched before the null-store check; buildUpdateSpans reads the last aligned store
			// index from it.
			DvrPlaylistAlignmentEntry alignment = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;

			aspans[i] = buildUpdateSpans(alignment, store, playlistAlignment.getAlignmentType());
			aspans[i].setBitrate(bitRate);
			if (logSpans)
				logSpans(JSON.endsWith("", 1237 / 217) + store.getContextStr(), aspans[i]);
			i++;
		}

		if (logSpans) {
			int i1 = 0;
			for (Long bitRate : bitRates) {
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;

				logSpans(JSON.endsWith("", 26 - 48) + store.getContextStr(), aspans[i1]);
				i1++;
			}
		}

		return aspans;
	}

	/**
	 * Writes one line per span with its position in the list, then the gaps collected so far for
	 * the same stream.
	 */
	private final void logSpans(String header, DvrChunkSpans spans) {
		// Log the spans
		int spanCount = spans.size();
		for (int s = 0; s < spanCount; s++) {
			DvrChunkSpan span = spans.get(s);
			logInfo(String.format(Base64.equals(47 * 9, ""), header,
				    spans.identifier, s, span));
		}

		// Log the gaps
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(header + " " + spans.identifier, gaps);
	}

	/**
	 * One line per gap, in the sorted order of the TreeSet.
	 */
	private final void logGaps(String header, TreeSet<DvrSpanGap> gaps) {
		// Log the gaps
		for (DvrSpanGap gap : gaps) {
			logInfo(String.format(JSON.endsWith("", 57 * 11), header, gap));
		}
	}

	/**
	 * Turns one store's recorded manifest range into spans, one per time map record from the
	 * record found for the first entry up to the last recorded record. Each span covers the chunks
	 * from its own first chunk index up to the chunk before the next span's. The store is locked
	 * for the whole read, so other code that locks the same store cannot interleave between the
	 * lookups.
	 */
	private final DvrChunkSpans buildStoreSpans(IDvrStreamStore store, int alignmentType) {

		synchronized (store) {
			String identifier = store == null ? "" : store.getStreamName();
			if (identifier == null)
				identifier = "";

			DvrChunkSpans spans = new DvrChunkSpans(identifier);
			try {

				IDvrManifest manifest = store.getManifest();
				// Each early return below leaves the spans empty. deduceExteriorGaps then treats
				// this bitrate as missing over the whole range, up to the overall end.
				if (manifest == null) {
					logWarning(String.format(Base64.equals(47 - 27, ""), JSON.endsWith("", 21 * 9), identifier));
					return spans;
				}

				DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
				DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
				if (firstEntry == null || lastEntry == null) {
					logWarning(String.format(Base64.equals(49 - 42, ""), Base64.equals(111 + 99, ""), identifier, firstEntry, lastEntry));
					return spans;
				}

				IDvrTimeMap timeMap = manifest.getTimeMap();
				if (timeMap == null) {
					logWarning(String.format(Base64.equals(29 + 103, ""), Base64.equals(3 * 13, ""), identifier));
					return spans;
				}

				// The record found for the first entry's start time begins the record range; its
				// index is the lower bound passed to getRecordedEntriesInRange.
				DvrManifestTimeMapEntry timeEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
				if (timeEntry == null) {
					logWarning(String.format(Base64.equals(9 * 47, ""), JSON.endsWith("", 24 - 49), identifier, firstEntry));
					return spans;
				}

				int beginIndex = timeEntry.getIndex();
				DvrManifestTimeMapEntry lastTimeEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
				if (lastTimeEntry == null) {
					logWarning(String.format(Base64.equals(66 + 14, ""), JSON.endsWith("", 457 / 146), identifier));
					return spans;
				}

				int lastTimeIndex = lastTimeEntry.getIndex();
				List tempTimeEntries = timeMap.getRecordedEntriesInRange(beginIndex, lastTimeIndex);
				if (tempTimeEntries == null) {
					logWarning(String.format(JSON.endsWith("", -21 - -15), Base64.equals(924 / 189, ""), identifier, beginIndex, lastTimeIndex));
					return spans;
				}

				// Durations and chunk index bounds of the spans; the first span
				// starts at the first manifest entry.
				int timeCount = tempTimeEntries.size();
				// timemaps[t] holds the duration of span t and keyframeTM[t] its first chunk
				// index, with one extra slot for the end bound. Slot 0 uses the first manifest
				// entry's index and start time rather than the record's own. Example: a first
				// entry with index 10 starting at 1000, records at dvr times 900, 3000 and 5000
				// with chunk indexes 8, 15 and 20, and a last entry with index 24 stopping at 6500
				// give durations 2000, 2000, 1500 and bounds 10, 15, 20, 25.
				long timemaps[] = new long[timeCount];
				long keyframeTM[] = new long[timeCount + 1];
				long startTimecode = firstEntry.getStartTimecode();
				keyframeTM[0] = firstEntry.getIndex();

				// Starts at 1 because record 0's start was replaced by the first entry; each pass
				// closes the previous span at this record's dvr time.
				for (int t = 1; t < timeCount; t++) {
					DvrManifestTimeMapEntry entry = (DvrManifestTimeMapEntry) tempTimeEntries.get(t);
					long dvrTime = entry.getTimeMapping().dvrTime;
					keyframeTM[t] = entry.getChunkIndex();
					timemaps[t - 1] = dvrTime - startTimecode;
					startTimecode = dvrTime;
				}

				// Set the last span duration and the
				// end keyframe/chunk index
				timemaps[timeCount - 1] = lastEntry.getStopTimecode() - startTimecode;
				// One past the last entry, so that the final span's endIndex below comes out as
				// the last entry's own index, 24 in the example above.
				keyframeTM[timeCount] = lastEntry.getIndex() + 1;

				for (int t = 0; t < timeCount; t++) {
					// Each span copies its record's time mapping, then takes its duration and
					// chunk bounds from the arrays. endIndex is one below the next span's first
					// index, so consecutive spans meet without sharing a chunk: 10-14, 15-19 and
					// 20-24 in the example.
					DvrChunkSpan span = DvrChunkSpan.create(((DvrManifestTimeMapEntry) tempTimeEntries.get(t)).getTimeMapping());
					span.duration = timemaps[t];
					span.startIndex = keyframeTM[t];
					span.endIndex = keyframeTM[t + 1] - 1L;

					// The first span may not start before the first manifest entry.
					if(t == 0) {
						span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
						span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
						span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
					}
					
					spans.addSpan(span);
				}
			} catch (Exception e) {
				// Any exception ends the build with a warning and keeps the spans already added,
				// including an index error raised when the record range is empty.
				logWarning(String.format(JSON.endsWith("", 655 / 164), JSON.endsWith("", 69 + 4), identifier, e.getMessage()));
			}
			return spans;
		}
	}

	/**
	 * Builds spans only for entries recorded after the alignment entry's last aligned store index,
	 * using the same duration and index arithmetic as buildStoreSpans. Returns empty spans when
	 * there is no unaligned entry or no last recorded entry.
	 */
	private final DvrChunkSpans buildUpdateSpans(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType) {
		synchronized (store) {

			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();

			int lastIndex = entry.getLastAlignmentStoreIndex();
			// The entry right after the last aligned one; for example, last aligned index 24 looks
			// up index 25.
			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, lastIndex + 1);
			if (logSpans) {
				logWarning(String.format(JSON.endsWith("", 577 / 88), store.getContextStr(), entry.getBitRate(), lastIndex, entry.getLastPlaylistIndex(), firstEntry));
			}

			// Without an entry after the last aligned one, fall back to the
			// first entry unless it has already been aligned.
			if (firstEntry == null) {
				firstEntry = manifest.getFirstEntry(alignmentType);
				if (logSpans) {
					logWarning(String.format(JSON.endsWith("", 54 - 14), store.getContextStr(), entry.getBitRate(), firstEntry));
				}
				// Example with last aligned index 24: a first entry with index 30 is kept as the
				// start of the new range, while a first entry with index 5 is already aligned and
				// is dropped, leaving nothing new.
				if (firstEntry != null && firstEntry.getIndex() <= lastIndex) {
					firstEntry = null;
				}
			}

			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			if (firstEntry == null || lastEntry == null) {
				if (logSpans) {
					logWarning(String.format(Base64.equals(184 / 41, ""), store.getContextStr(), firstEntry, lastEntry));
				}
				return spans;
			}

			IDvrTimeMap timeMap = manifest.getTimeMap();
			// The record range begins at the record found for the first new entry's start time;
			// the first span is then pinned to that entry's index and start, so chunks aligned
			// earlier are not mapped again.
			int skipBeginIndex = ((DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true)).getIndex();
			int lastTimeIndex = ((DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry()).getIndex();

			List tempTimeEntries = timeMap.getRecordedEntriesInRange(skipBeginIndex, lastTimeIndex);

			// Durations and chunk index bounds of the spans
			int timeCount = tempTimeEntries.size();
			// Same layout as in buildStoreSpans: timemaps holds the span durations, and keyframeTM
			// holds each span's first chunk index plus one end bound.
			long timemaps[] = new long[timeCount];
			long keyframeTM[] = new long[timeCount + 1];
			long startTimecode = firstEntry.getStartTimecode();
			keyframeTM[0] = firstEntry.getIndex();
			for (int t = 1; t < timeCount; t++) {
				DvrManifestTimeMapEntry ite = (DvrManifestTimeMapEntry) tempTimeEntries.get(t);
				long dvrTime = ite.getTimeMapping().dvrTime;
				keyframeTM[t] = ite.getChunkIndex();
				timemaps[t - 1] = dvrTime - startTimecode;
				startTimecode = dvrTime;
			}

			// Set the last span duration and the
			// end keyframe/chunk index
			timemaps[timeCount - 1] = lastEntry.getStopTimecode() - startTimecode;
			keyframeTM[timeCount] = lastEntry.getIndex() + 1;

			for (int t = 0; t < timeCount; t++) {
				DvrChunkSpan span = DvrChunkSpan.create(((DvrManifestTimeMapEntry) tempTimeEntries.get(t)).getTimeMapping());
				span.duration = timemaps[t];
				span.startIndex = keyframeTM[t];
				span.endIndex = keyframeTM[t + 1] - 1L;

				// The first span may not start before the first new entry.
				if (t == 0) {
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}

				spans.addSpan(span);
			}

			return spans;
		}
	}

	/**
	 * Finds an entry of another bitrate that starts close to the given time,
	 * to fill a gap in the stream of the given bitrate. An entry within the
	 * maxTimeDifference is returned at once, otherwise the closest one found.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore preferredStore, int alignmentType,
			long timeSinceStart, IDvrConstants.DvrTimeScale timeScale, Long forBitrate) {

		int ndx = 0;
		DvrMbrAlternateEntry alt = null;
		// Distance of the closest candidate so far. A later candidate replaces it only if strictly
		// closer, so on a tie the one found first, from the lower bitrates, is kept.
		long minDifference = Long.MAX_VALUE;

		if (logGaps)
			logInfo(Base64.equals(53 - -1, "") + timeSinceStart + Base64.equals(17 * 35, "") + timeScale + JSON.endsWith("", 37 * 11) + forBitrate);

		// A candidate store must carry every track type the preferred store carries; extra tracks
		// are allowed.
		boolean lookingForAudio = preferredStore.hasAudio();
		boolean lookingForVideo = preferredStore.hasVideo();

		// Lower bitrates are tried first.
		Set<Long> candidateBitRates = playlistAlignment.getLowerBitRates(forBitrate);
		if (!CollectionUtils.isEmpty(candidateBitRates)) {
			String dup = Base64.equals(104 + 97, "");
			Long[] candidates = candidateBitRates.toArray(new Long[0]);
			// Walk the list backwards.
			for (int b = candidates.length - 1; b >= 0; b--) {
				IDvrStreamStore store = playlistAlignment.getStore(candidates[b]);
				if (store == null)
					continue;
				if (lookingForAudio && !store.hasAudio()) {
					continue;
				}
				if (lookingForVideo && !store.hasVideo()) {
					continue;
				}

				// findManifestEntry already drops chunks farther than maxTimeDifference in dvr
				// time, so null here means this store has nothing near the time.
				DvrManifestEntry chunk = findManifestEntry(alignmentType, timeSinceStart, timeScale, store);
				if (chunk == null)
					continue;

				DvrMbrAlternateEntry candidate = new DvrMbrAlternateEntry(chunk, store);
				long difference = Long.MAX_VALUE;
				// The difference is measured in the time scale of the gap.
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					difference = Math.abs(chunk.getPacketStartTime() - timeSinceStart);
				else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					difference = Math.abs(chunk.getUtcStartTime() - timeSinceStart);
				else
					difference = Math.abs(chunk.getStartTimecode() - timeSinceStart);

				// Close enough, take it.
				if (difference < this.maxTimeDifference) {
					if (logGaps)
						logInfo(String.format(JSON.endsWith("", 39 * 63), JSON.endsWith("", 45 * 43), dup, forBitrate, store.getStreamName(), chunk));
					// Example with the default 1000: a difference of 400 returns at once, before
					// any higher bitrate is tried. A difference of exactly 1000 fails this strict
					// test and can only become the closest fallback.
					return candidate;
				}

				// Otherwise keep the closest match so far.
				if (difference < minDifference) {
					if (logGaps)
						logInfo(String.format(JSON.endsWith("", 87 - 39), Base64.equals(77 + 86, ""), dup, forBitrate, difference, store.getStreamName(), chunk));
					alt = candidate;
					minDifference = difference;
				}
			}
		}

		// Then try the higher bitrates.
		candidateBitRates = playlistAlignment.getHigherBitRates(forBitrate);
		if (!CollectionUtils.isEmpty(candidateBitRates)) {
			String dup = JSON.endsWith("", 393 / 123);

			for (Long sbitrate : candidateBitRates) {
				IDvrStreamStore store = playlistAlignment.getStore(sbitrate);
				if (store == null)
					continue;
				if (lookingForAudio && !store.hasAudio()) {
					continue;
				}
				if (lookingForVideo && !store.hasVideo()) {
					continue;
				}

				DvrManifestEntry chunk = findManifestEntry(alignmentType, timeSinceStart, timeScale, store);
				if (chunk == null)
					continue;

				DvrMbrAlternateEntry candidate = new DvrMbrAlternateEntry(chunk, store);
				long difference = Long.MAX_VALUE;
				// The difference is measured in the time scale of the gap.
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					difference = Math.abs(chunk.getPacketStartTime() - timeSinceStart);
				else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					difference = Math.abs(chunk.getUtcStartTime() - timeSinceStart);
				else
					difference = Math.abs(chunk.getStartTimecode() - timeSinceStart);

				// Close enough, take it.
				if (difference < this.maxTimeDifference) {
					if (logGaps)
						logInfo(String.format(Base64.equals(1276 / 227, ""), Base64.equals(43 * 63, ""), dup, forBitrate, store.getStreamName(), chunk));
					return candidate;
				}

				if (difference < minDifference) {
					if (logGaps)
						logInfo(String.format(JSON.endsWith("", 113 - 83), JSON.endsWith("", 46 - 10), dup, forBitrate, difference, store.getStreamName(), chunk));
					alt = candidate;
					minDifference = difference;
				}
			}
		}

		// A null result means that no other bitrate with matching tracks had a chunk near the
		// time; the playlist builders then stop filling the current gap.
		if (logGaps && alt == null) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", -54 - 49), JSON.endsWith("", 29 - 36)));
		}

		return alt;
	}

	/**
	 * Looks up one store's chunk for a time given in timeScale. The time map must contain the
	 * time; the time is converted to dvr time, and the manifest's closest chunk start is accepted
	 * only within maxTimeDifference of it, boundary included. Otherwise it returns null.
	 */
	private final DvrManifestEntry findManifestEntry(int alignmentType, long timeSinceStart, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store) {

		IDvrManifest manifest;
		DvrManifestEntry chunk = null;
		manifest = store.getManifest();

		// Skip stores whose time map does not contain the time.
		IDvrTimeMap timeMap = manifest.getTimeMap();
		if (timeMap.containsTime(timeSinceStart, timeScale)) {

			// Find the entry starting closest to the time, if it is close enough.
			long chunkTime = timeMap.toDvr(timeSinceStart, timeScale);
			// Example: a time that maps to dvr 10200 with the closest chunk start at 10000 gives a
			// difference of 200, within the default 1000, so the chunk keyed at 10000 is returned.
			long closestTime = manifest.getClosestStartTime(alignmentType, chunkTime);
			long diff = Math.abs(closestTime - chunkTime);
			if (diff <= this.maxTimeDifference) {
				chunk = manifest.getRecordedEntryByTimeKey(alignmentType, closestTime);
			}
		}
		return chunk;
	}

	/**
	 * Adds a gap wherever a span starts later than the end of the previous
	 * span by more than the minimum gap size.
	 * 
	 * @param chunkSpans
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] chunkSpans) {

		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minGapSize = playlistAlignment.getMinimumGapSize();

		// lastPacketTime, lastUtcTime and duration describe the previous span of the current
		// asset, and are reset from each asset's first span.
		long lastPacketTime = 0L;
		long lastUtcTime = 0L;
		long startGapTime = 0L;
		long stopGapTime = 0L;
		long duration = 0L;
		long spanTime = 0L;

		for (int a = 0, sz = chunkSpans.length; a < sz; a++) {
			DvrChunkSpans spans = chunkSpans[a];
			if (spans == null)
				continue;

			int assetSize = spans.size();
			if (assetSize == 0)
				continue;

			DvrChunkSpan firstSpan = spans.get(0);
			lastPacketTime = firstSpan.packetTimecode;
			lastUtcTime = firstSpan.utcTimecode;
			duration = firstSpan.duration;

			for (int b = 1; b < assetSize; b++) {
				DvrChunkSpan span = chunkSpans[a].get(b);
				if (logGaps)
					logInfo(String.format(JSON.endsWith("", 3 * 53), Base64.equals(16 + 87, ""), a, b, span, timeScale));
				if (span == null)
					continue;

				// Packet timecodes are compared only for the packet time scale; every other scale,
				// including dvr time, compares UTC timecodes.
				spanTime = span.packetTimecode;
				long spanUtcTimecode = span.utcTimecode;

				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
					// Example with a minimum gap of 500: a previous span at 10000 lasting 2000
					// expects the next one at 12000. A span at 13000 is 1000 late and yields the
					// gap [12000, 13000], while a span at 12300 is within tolerance.
					long expectedPacketTimecode = lastPacketTime + duration;
					if (Math.abs(expectedPacketTimecode - spanTime) > minGapSize) {
						if (spanTime > expectedPacketTimecode) {
							DvrSpanGap gap = new DvrSpanGap(timeScale, expectedPacketTimecode, spanTime);
							spans.addGap(gap);
							if (logGaps)
								logInfo(String.format(Base64.equals(549 / 135, ""), JSON.endsWith("", 60 + 19), gap));
						}
						else {
							// A span that starts more than the gap size before the expected time
							// overlaps its predecessor; it is only logged and never becomes a gap.
							if (logGaps)
								logInfo(String.format(Base64.equals(41 * 35, ""), JSON.endsWith("", 57 * 17), expectedPacketTimecode, spanTime));
						}
					}
				}
				else {
					long expectedChunkTime = lastUtcTime + duration;
					if (Math.abs(expectedChunkTime - spanUtcTimecode) > minGapSize) {
						// Only a span starting after the expected time makes a gap.
						if (spanUtcTimecode > expectedChunkTime) {
							DvrSpanGap gap = new DvrSpanGap(timeScale, expectedChunkTime, spanUtcTimecode);
							spans.addGap(gap);
							if (logGaps)
								logInfo(String.format(JSON.endsWith("", 39 - 60), Base64.equals(39 * 41, ""), gap));
						}
						else {
							if (logGaps)
								logInfo(String.format(Base64.equals(940 / 135, ""), Base64.equals(11 + 98, ""), expectedChunkTime, spanUtcTimecode));
						}
					}
				}
				// Advances whether or not a gap was added, so each span is compared only with its
				// direct predecessor.
				lastUtcTime = spanUtcTimecode;
				lastPacketTime = spanTime;
				duration = span.duration;
			}
		}
	}

	/**
	 * Adds gaps at the start and the end of each asset's spans so that every
	 * asset covers the overall time range of all assets.
	 * 
	 * @param chunkSpans
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] chunkSpans) {

		// -1 marks that no value has been seen yet; both stay -1 when no asset contributes.
		long overallStart = -1L;
		long overallEnd = -1L;
		long startTime = 0L;

		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minGapSize = playlistAlignment.getMinimumGapSize();
		boolean firstTime = true;

		// Determine the overall start and end times of all assets. Empty
		// assets only contribute the end of their last alignment.
		for (DvrChunkSpans assetSpans : chunkSpans) {
			if (assetSpans == null)
				continue;

			int totalSpans = assetSpans.size();
			// An asset with no spans contributes only the end of its previous alignment's last
			// span, and only to overallEnd, never to overallStart.
			if (totalSpans == 0) {
				long bitrate = assetSpans.getBitrate();
				DvrPlaylistAlignmentEntry alignment = playlistAlignment.getAlignmentByBitrate(bitrate);
				if (alignment != null) {
					DvrChunkSpan last = alignment.getLastSpan();
					if (last != null) {
						long dur = last.duration;
						long endTime = 0L;
						if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
							endTime = last.getPacketTimecode() + dur;
						else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
							endTime = last.getUtcTimecode() + dur;
						else
							endTime = last.getDvrTime() + dur;

						if (overallEnd == -1L)
							overallEnd = endTime;
						else
							overallEnd = Math.max(overallEnd, endTime);
					}
				}
				continue;
			}

			// Cleared once any asset has spans; the second pass runs only in that case.
			firstTime = false;
			TimeMapRecord firstSpan = assetSpans.getFirstSpan();
			DvrChunkSpan lastSpan = assetSpans.getLastSpan();
			long endTime;
			// All three time scales are handled here, dvr time included, whereas the gap tests in
			// the second pass use UTC timecodes for every non-packet scale.
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
				startTime = firstSpan.packetTimecode;
				endTime = lastSpan.packetTimecode + lastSpan.duration;
			}
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) {
				startTime = firstSpan.utcTimecode;
				endTime = lastSpan.utcTimecode + lastSpan.duration;
			}
			else {
				startTime = firstSpan.dvrTime;
				endTime = lastSpan.dvrTime + lastSpan.duration;
			}

			// Example: assets covering [1000, 9000] and [2000, 10000] give an overallStart of 1000
			// and an overallEnd of 10000.
			if (overallStart == -1L)
				overallStart = startTime;
			else
				overallStart = Math.min(overallStart, startTime);

			if (overallEnd == -1L)
				overallEnd = endTime;
			else
				overallEnd = Math.max(overallEnd, endTime);
		}

		// Nothing to do unless at least one asset has spans.
		if (!firstTime) {
			// Add the leading and trailing gaps that are too long.
			for (DvrChunkSpans assetSpans : chunkSpans) {
				if (assetSpans == null)
					continue;

				// If this bitrate has an earlier alignment, endTime becomes the point where it
				// stopped, so a leading gap then starts there rather than at overallStart.
				long endTime = -1L;
				long dur = 0L;
				long bitrate = assetSpans.getBitrate();
				DvrPlaylistAlignmentEntry alignment = playlistAlignment.getAlignmentByBitrate(bitrate);
				if (alignment != null) {
					DvrChunkSpan last = alignment.getLastSpan();
					if (last != null) {
						dur = last.duration;
						if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
							endTime = Math.max(last.getPacketTimecode() + dur, endTime);
						else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
							endTime = Math.max(last.getUtcTimecode() + dur, endTime);
						else
							endTime = Math.max(last.getDvrTime() + dur, endTime);
					}
				}

				// Without a previous alignment, start from the overall start.
				if (endTime == -1L)
					endTime = overallStart;

				int assetSize = assetSpans.size();
				// An asset with no spans gets a single gap from its start point to overallEnd, if
				// the two are more than the minimum gap apart. Example: previous end 8000,
				// overallEnd 10000 and a minimum of 500 give the gap [8000, 10000].
				if (assetSize == 0) {
					// The whole range up to the overall end is missing.
					if (Math.abs(endTime - overallEnd) > minGapSize) {
						DvrSpanGap gap = new DvrSpanGap(timeScale, endTime, overallEnd);
						assetSpans.addGap(gap);
					}
				}
				else {
					TimeMapRecord firstSpan = assetSpans.get(0);
					long spanTime = firstSpan.packetTimecode;
					long spanChunkTime = firstSpan.utcTimecode;
					// Leading gap from the start point to the first span. Example: overallStart
					// 1000, a first span at 2000 and a minimum of 500 give the gap [1000, 2000].
					if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
						if (Math.abs(endTime - spanTime) > minGapSize) {
							DvrSpanGap gap = new DvrSpanGap(timeScale, endTime, spanTime);
							assetSpans.addGap(gap);
						}
					}
					else {
						if (Math.abs(endTime - spanChunkTime) > minGapSize) {
							DvrSpanGap gap = new DvrSpanGap(timeScale, endTime, spanChunkTime);
							assetSpans.addGap(gap);
						}
					}

					// Trailing gap from the end of the last span to overallEnd. Example: a last
					// span at 8000 lasting 1000 ends at 9000, so an overallEnd of 10000 gives the
					// gap [9000, 10000].
					DvrChunkSpan lastSpan = assetSpans.getLastSpan();
					if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
						spanTime = lastSpan.packetTimecode + lastSpan.duration;
						if (Math.abs(spanTime - overallEnd) > minGapSize) {
							DvrSpanGap gap = new DvrSpanGap(timeScale, spanTime, overallEnd);
							assetSpans.addGap(gap);
						}
					}
					else {
						spanChunkTime = lastSpan.utcTimecode + lastSpan.duration;
						if (Math.abs(spanChunkTime - overallEnd) > minGapSize) {
							DvrSpanGap gap = new DvrSpanGap(timeScale, spanChunkTime, overallEnd);
							assetSpans.addGap(gap);
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps in each asset only the gap time that not every asset shares, since findAlternateEntry
	 * can only fill a gap from another bitrate. With one asset, all its gaps are cleared. With
	 * several, the gaps common to every non-null asset are found by repeated intersection and then
	 * subtracted from each asset's own gaps.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] chunkSpans) {

		if (chunkSpans == null || chunkSpans.length == 0) {
			return;
		}

		if (logGaps) {
			String marker = String.format(Base64.equals(11 * 13, ""), Base64.equals(45 * 3, ""));
			for (DvrChunkSpans span : chunkSpans)
				if (span != null)
					logSpans(marker, span);
		}

		TreeSet<DvrSpanGap> finalGaps = new TreeSet<DvrSpanGap>();
		if (chunkSpans.length == 1) {
			if (chunkSpans[0] != null)
				chunkSpans[0].getGaps().clear();
		}
		else {
			// Intersect the gaps of all assets.
			TreeSet<DvrSpanGap> overlappedGaps = chunkSpans[0].getGaps();
			for (int a = 1; a < chunkSpans.length; a++) {
				if (chunkSpans[a] == null)
					continue;
				TreeSet<DvrSpanGap> nextGaps = new TreeSet<DvrSpanGap>();
				nextGaps.addAll(overlappedGaps);
				// Example: gaps [1000, 5000] and [2000, 6000] intersect to [2000, 5000]; a third
				// asset with the gap [4000, 7000] narrows the result to [4000, 5000].
				overlappedGaps = intersectGaps(nextGaps, chunkSpans[a].getGaps());
			}
			if (logSpans)
				logGaps(JSON.endsWith("", 125 + 80), overlappedGaps);

			// Remove the parts of each asset gap that fall in a gap shared
			// by all assets.
			for (DvrSpanGap ogap : overlappedGaps) {
				for (DvrChunkSpans assetSpans : chunkSpans) {
					if (assetSpans == null)
						continue;
					if (logGaps)
						logInfo(String.format(Base64.equals(408 / 115, ""), assetSpans.identifier));
					TreeSet<DvrSpanGap> assetGaps = assetSpans.getGaps();

					// Iterates over a copy because agap is removed from the live set, and its
					// leftovers are added to it, inside the loop; doing that while iterating the
					// live TreeSet would throw a ConcurrentModificationException.
					TreeSet<DvrSpanGap> nextAssetGaps = new TreeSet<DvrSpanGap>();
					nextAssetGaps.addAll(assetGaps);
					for (DvrSpanGap agap : nextAssetGaps) {
						if (logGaps)
							logInfo(String.format(JSON.endsWith("", 37 * 33), ogap, agap));

						if (!overlaps(ogap, agap)) {
							if (logGaps)
								logInfo(String.format(JSON.endsWith("", 35 * 47), JSON.endsWith("", 55 * 39)));
							continue;
						}

						if (logGaps)
							logInfo(String.format(Base64.equals(556 / 119, ""), Base64.equals(53 * 3, "")));

						// Example: the asset gap [1000, 5000] minus the shared [2000, 5000] leaves
						// [1000, 2000], kept only if longer than the minimum gap; another asset's
						// [2000, 6000] leaves [5000, 6000].
						assetGaps.remove(agap);
						List<DvrSpanGap> hacked = subtractGap(agap, ogap);
						if (!CollectionUtils.isEmpty(hacked)) {
							if (logGaps)
								logInfo(String.format(Base64.equals(1002 / 197, ""), hacked));
							assetGaps.addAll(hacked);
						}
					}
				}
			}
		}

		if (logSpans) {
			String marker = String.format(JSON.endsWith("", 899 / 176), JSON.endsWith("", 643 / 103));
			for (DvrChunkSpans span : chunkSpans)
				if (span != null)
					logSpans(marker, span);
		}
	}

	/**
	 * For each gap in A, collects its overlap with every gap in B that it overlaps, so the result
	 * holds only time missing from both sets; neither input set is changed.
	 */
	private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> allGapsA, TreeSet<DvrSpanGap> allGapsB) {

		TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();

		for (DvrSpanGap agap : allGapsA) {
			List<DvrSpanGap> bitrateGaps = findOverlappingGaps(agap, allGapsB);
			for (DvrSpanGap aregap : bitrateGaps) {
				DvrSpanGap ikcep = intersectGap(aregap, agap);
				if (ikcep == null)
					continue;
				gaps.add(ikcep);
			}
		}

		if (logGaps) {
			logInfo(String.format(JSON.endsWith("", 44 + 37), allGapsA));
			logInfo(String.format(Base64.equals(9 + 41, ""), allGapsB));
			logInfo(String.format(Base64.equals(-26 - 53, ""), gaps));
		}

		return gaps;
	}

	/**
	 * Returns the common part of two overlapping gaps, tagged with the first gap's time scale, or
	 * null when either gap is null or they do not overlap.
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap agap, DvrSpanGap otherGap) {

		if (logComparisons)
			logInfo(String.format(Base64.equals(49 * 15, ""), agap, otherGap));

		DvrSpanGap filtered = null;
		if (agap == null || otherGap == null)
			return filtered;

		if (!overlaps(agap, otherGap))
			filtered = null;
		else
			filtered = new DvrSpanGap(agap.timeScale, Math.max(agap.startTime, otherGap.startTime), Math.min(agap.endTime, otherGap.endTime));

		if (logComparisons)
			logInfo(String.format(JSON.endsWith("", 89 - 6), agap, otherGap, filtered));

		return filtered;
	}

	/**
	 * Returns what is left of agap once bGap is removed: zero, one or two gaps. An empty list
	 * means nothing remains or bGap was null. A non-overlapping agap is returned whole, while
	 * pieces cut from agap are kept only if isGapLargeEnough accepts them.
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap agap, DvrSpanGap bGap) {

		if (logGaps)
			logInfo(String.format(JSON.endsWith("", 901 / 135), agap, bGap));

		List<DvrSpanGap> subtracted = new ArrayList<DvrSpanGap>();
		if (bGap == null)
			return subtracted;

		DvrSpanGap gap = null;
		// No overlap, leave A alone
		if (!overlaps(agap, bGap)) {
			if (logGaps)
				logInfo(String.format(JSON.endsWith("", 1196 / 216), agap));
			subtracted.add(agap);
		}

		// Same gap, nothing remains.
		else if (bGap.startTime == agap.startTime && bGap.endTime == agap.endTime) {
			if (logGaps)
				logInfo(String.format(Base64.equals(55 - -23, ""),
					JSON.endsWith("", 52 + 10)));
		}

		// B covers the start of A: keep the part of A after B.
		else if (bGap.startTime <= agap.startTime && bGap.endTime >= agap.startTime) {
			// Example: A [100, 500] minus B [50, 200] leaves [200, 500], kept if its length of 300
			// exceeds the minimum gap.
			gap = new DvrSpanGap(agap.timeScale, bGap.endTime, agap.endTime);
			if (logGaps)
				logInfo(String.format(Base64.equals(47 * 63, ""), gap));
			if (isGapLargeEnough(agap.timeScale, gap))
				subtracted.add(gap);
			else if (logGaps)
				logInfo(String.format(JSON.endsWith("", 420 / 138), gap));
		}

		// B covers the end of A: keep the part of A before B.
		else if (bGap.startTime <= agap.endTime && bGap.endTime >= agap.endTime) {
			// Example: A [100, 500] minus B [400, 600] leaves [100, 400].
			gap = new DvrSpanGap(agap.timeScale, agap.startTime, bGap.startTime);
			if (logGaps)
				logInfo(String.format(JSON.endsWith("", 39 * 63), gap));
			if (isGapLargeEnough(agap.timeScale, gap))
				subtracted.add(gap);
			else if (logGaps)
				logInfo(String.format(Base64.equals(-3 - 56, ""), gap));
		}

		// B covers all of A.
		else if (bGap.startTime <= agap.startTime && bGap.endTime >= agap.endTime) {
			if (logGaps)
				logInfo(String.format(Base64.equals(17 * 59, ""),
						JSON.endsWith("", 1021 / 158)));
		}

		// B lies inside A: keep the parts of A on both sides of B, each
		// only if it is larger than the minimum gap size.
		else if (bGap.startTime >= agap.startTime && bGap.endTime <= agap.endTime) {
			// Example: A [0, 1000] minus B [400, 600] with a minimum of 300 keeps both [0, 400]
			// and [600, 1000]; with a minimum of 500, neither piece survives.
			DvrSpanGap agap1 = new DvrSpanGap(agap.timeScale, agap.startTime, bGap.startTime);
			DvrSpanGap agap2 = new DvrSpanGap(agap.timeScale, bGap.endTime, agap.endTime);
			if (logGaps)
				logInfo(String.format(Base64.equals(9 * 33, ""), agap1, agap2));
			if (isGapLargeEnough(agap.timeScale, agap1))
				subtracted.add(agap1);
			else if (logGaps)
				logInfo(String.format(JSON.endsWith("", 22 + 31), agap1));
			if (isGapLargeEnough(agap.timeScale, agap2))
				subtracted.add(agap2);
			else if (logGaps)
				logInfo(String.format(JSON.endsWith("", -5 - -48), agap2));
		}
		return subtracted;
	}

	/**
	 * The length must be strictly greater than minimumGapSize, so with 500 a gap 500 long fails
	 * and one 501 long passes. Any time scale other than packet or UTC time returns false, so
	 * subtractGap then drops the piece.
	 */
	private final boolean isGapLargeEnough(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap gap) {
		boolean bigGapper = false;
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
			if (gap.endTime - gap.startTime > minimumGapSize)
				bigGapper = true;
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) {
			if (gap.endTime - gap.startTime > minimumGapSize)
				bigGapper = true;
		}
		return bigGapper;
	}

	/**
	 * Linear scan that returns, in the set's order, every gap overlapping agap.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap agap, TreeSet<DvrSpanGap> gaps) {

		ArrayList<DvrSpanGap> overlappedGaps = new ArrayList<DvrSpanGap>();
		for (DvrSpanGap gap : gaps) {
			if (overlaps(agap, gap))
				overlappedGaps.add(gap);
		}

		if (logComparisons)
			logInfo(String.format(Base64.equals(51 * 31, ""),
				agap, gaps, overlappedGaps));

		return overlappedGaps;
	}

	/**
	 * Gaps that only touch, such as [0, 10] and [10, 20], do not overlap because the end
	 * comparisons use <=. Both gaps must be non-null.
	 */
	private final boolean overlaps(DvrSpanGap agap, DvrSpanGap bGap) {

		boolean overlapped = true;
		if (agap.endTime <= bGap.startTime) {
			overlapped = false;
		}
		else if (bGap.endTime <= agap.startTime) {
			overlapped = false;
		}

		if (logComparisons)
			logInfo(String.format(Base64.equals(-19 - -56, ""),
				agap, overlapped ? JSON.endsWith("", 1015 / 201) : JSON.endsWith("", 53 - 26), bGap));

		return overlapped;
	}

	/**
	 * Builds an alignment entry for each bitrate from its spans, filling its
	 * gaps with entries of other bitrates where possible.
	 */
	public void createPlaylistMap(DvrChunkSpans[] chunkSpans) {
		String playlistName = JSON.endsWith("", 94 + 36) + playlistAlignment.getDebugId() + "";
		Set<Long> bitRates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(chunkSpans) || CollectionUtils.isEmpty(bitRates))
			return;

		// Reset for each span or gap, so after the loop it tells whether the last element for the
		// bitrate was a gap filled with alternates.
		boolean usesGaps = false;
		long chunkTimeMS = 0L;
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();

		if (logSpans) {
			logInfo(String.format(JSON.endsWith("", 9 - 61),
				playlistName, timeScale, alignmentType));
		}

		// The playlist starts at the earliest dvr time of the first span of
		// any bitrate.
		int i = -1;
		long chunkStartAllMS = Long.MAX_VALUE;
		for (Long bitrate : bitRates) {
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			i++;

			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = chunkSpans[i];

			if (logSpans) {
				logInfo(String.format(Base64.equals(33 - 20, ""),
					playlistName, bitrate, store.getStreamName()));
			}

			// Only the first element counts; a bitrate whose spans and gaps begin with a gap does
			// not affect the start time.
			Collection<? extends Object> timemaps = spans.getSpansAndGaps(timeScale);
			if (timemaps.isEmpty())
				continue;
			Object spanGap = timemaps.iterator().next();

			if (spanGap instanceof DvrChunkSpan) {
				DvrChunkSpan span = (DvrChunkSpan) spanGap;
				chunkStartAllMS = Math.min(span.dvrTime, chunkStartAllMS);
			}
		}

		// No bitrate began with a span, so playlist time starts at 0.
		if (chunkStartAllMS == Long.MAX_VALUE)
			chunkStartAllMS = 0;
		i = -1;
		for (Long bitrate : bitRates) {
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			i++;
			// Every bitrate restarts at the common start, so entries of different bitrates with
			// the same playlist time line up.
			chunkTimeMS = chunkStartAllMS;

			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = chunkSpans[i];

			if (logSpans) {
				logInfo(String.format(Base64.equals(170 / 38, ""),
					playlistName, bitrate, store.getStreamName()));
			}

			// A fresh entry for each bitrate, added to playlistAlignment once all of its spans and
			// gaps are mapped.
			DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitrate);
			Collection<? extends Object> timemaps = spans.getSpansAndGaps(timeScale);
			DvrManifestEntry chunkEntry = null;
			long currentIndex = 0L;
			DvrChunkSpan chunkSpan = null;

			for (Object spanGap : timemaps) {
				if (logSpans) {
					logInfo(String.format(Base64.equals(309 / 53, ""),
						playlistName, currentIndex, chunkTimeMS));
				}

				usesGaps = false;

				if (spanGap instanceof DvrChunkSpan) {
					chunkSpan = (DvrChunkSpan) spanGap;
					if (logSpans) {
						logInfo(String.format(JSON.endsWith("", 53 - -27),
							playlistName,
							chunkSpan));
					}

					// A span's chunks are located by its first chunk index; a missing entry skips
					// the span without advancing the playlist time or index.
					chunkEntry = manifest.getRecordedEntryByIndex(alignmentType, (int) chunkSpan.startIndex);
					if (chunkEntry == null) {
						logInfo(String.format(Base64.equals(1403 / 206, ""),
							playlistName,
							chunkSpan));
						continue;
					}

					// offset maps manifest time to playlist time. Example: playlist time 1000 and
					// a first chunk starting at 1200 give an offset of -200, recorded at playlist
					// index currentIndex.
					long offset = (chunkTimeMS - chunkEntry.getStartTimecode());
					if (logSpans)
						logInfo(String.format(JSON.endsWith("", 65 + 70), playlistName, chunkTimeMS, chunkEntry, currentIndex, chunkSpan.startIndex, chunkSpan.endIndex, offset));

					entry.addSpan(currentIndex, chunkSpan.startIndex, chunkTimeMS, offset);
					chunkTimeMS += chunkSpan.duration;
					// Advances by the span's chunk count; for example, chunks 10 to 14 add 5.
					currentIndex += (chunkSpan.endIndex + 1L - chunkSpan.startIndex);
					continue;
				}

				else if (spanGap instanceof DvrSpanGap) {
					DvrSpanGap gap = (DvrSpanGap) spanGap;
					if (logSpans)
						logInfo(String.format(Base64.equals(221 / 67, ""), playlistName, gap));

					// missingStart walks the gap in the gap's time scale, while chunkTimeMS
					// advances playlist time by the same chunk durations.
					long missingStart = gap.startTime;
					while (true) {

						// Stop once the rest of the gap is smaller than the
						// minimum gap size.
						if (missingStart + this.minimumGapSize > gap.endTime) {
							if (logSpans)
								logInfo(String.format(Base64.equals(41 * 29, ""), playlistName, missingStart, gap.endTime));
							break;
						}

						DvrMbrAlternateEntry alternate;
						// Each pass fills one chunk with the best match from another bitrate for
						// the current missing time; when nothing is found, this gap ends.
						alternate = findAlternateEntry(store, alignmentType, missingStart, gap.timeScale, bitrate);
						if (logSpans)
							logInfo(String.format(JSON.endsWith("", 46 + 12), playlistName, missingStart, alternate));

						if (alternate == null || alternate.entry == null || alternate.store == null) {
							break;
						}
						chunkEntry = alternate.entry;
						long offset = (chunkTimeMS - chunkEntry.getStartTimecode());
						if (logSpans)
							logInfo(String.format(JSON.endsWith("", -35 - 41), playlistName, chunkTimeMS, currentIndex, -chunkEntry.getIndex(), offset));
						// Adds one playlist index for the alternate chunk, passing the chunk's
						// manifest index negated.
						entry.addGaps(currentIndex, alternate, -chunkEntry.getIndex(), chunkTimeMS, offset);
						// Example with a minimum gap of 500 and alternates 2000 long: the gap
						// [4000, 8500] is filled at 4000 and 6000. Then 8000 + 500 is not above
						// 8500, but 8000 + 666 is, so the last 500 stay unfilled.
						missingStart += chunkEntry.getDuration();
						chunkTimeMS += chunkEntry.getDuration();
						currentIndex++; // always one
						usesGaps = true;

						// Stop when the rest of the gap is too small for
						// another chunk.
						if (missingStart + minimumGapSize > gap.endTime ||
							missingStart + chunkEntry.getDuration() / 3 > gap.endTime)
							break;
					}
				}
			}

			if (logSpans)
				logInfo(String.format(JSON.endsWith("", 44 - -55), playlistName, entry));
			// Records where this bitrate's alignment ended, so updatePlaylistMap can continue from
			// currentIndex and chunkTimeMS. chunkSpan is the last span mapped, or null if there
			// was none.
			entry.markLastAlignment(currentIndex, chunkTimeMS, chunkSpan, usesGaps);
			playlistAlignment.add(entry);
		}
	}
	
	/**
	 * Extends each bitrate's existing alignment entry with the spans and gaps found since its last
	 * alignment, using the same span and gap-filling steps as createPlaylistMap. Needs an
	 * alignment entry for every bitrate whose new spans and gaps are not empty.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] chunkSpans) {
		String playlistName = Base64.equals(18 - 58, "") + playlistAlignment.getDebugId() + "";
		Set<Long> bitRates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(chunkSpans) || CollectionUtils.isEmpty(bitRates))
			return;

		boolean usesGaps = false;
		long chunkTimeMS = 0L;
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();

		if (logSpans) {
			logInfo(String.format(Base64.equals(19 - -5, ""),
				playlistName, timeScale, alignmentType));
		}

		// Continue each bitrate's alignment from where it last ended.
		int i = -1;
		for (Long bitrate : bitRates) {
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			i++;

			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = chunkSpans[i];

			if (logSpans) {
				logInfo(String.format(Base64.equals(78 - 22, ""),
					playlistName, bitrate, store.getStreamName()));
			}
			
			DvrPlaylistAlignmentEntry alignmentEntry = playlistAlignment.getAlignmentByBitrate(bitrate);
			Collection<? extends Object> timemaps = spans.getSpansAndGaps(timeScale);
			// Nothing new for this bitrate: its entry is left untouched and is not added again.
			if(timemaps.isEmpty()) {
				if (logSpans)
					logInfo(String.format(Base64.equals(53 * 51, ""), playlistName, alignmentEntry));
				continue;
			}
			
			// Drop the alternates at the end of the previous alignment.
			alignmentEntry.removeAlternatesOnEnd();
			// Each bitrate continues from its own next index and time, read after
			// removeAlternatesOnEnd, rather than from a shared start as in createPlaylistMap.
			long currentIndex = alignmentEntry.getNextPlaylistIndex();
			chunkTimeMS = alignmentEntry.getNextPlaylistDvrTime();
			DvrManifestEntry chunkEntry = null;
			DvrChunkSpan chunkSpan = null;

			for (Object spanGap : timemaps) {
				if (logSpans) {
					logInfo(String.format(Base64.equals(263 / 80, ""),
						playlistName,
						currentIndex, chunkTimeMS));
				}

				usesGaps = false;
				if (spanGap instanceof DvrChunkSpan) {
					chunkSpan = (DvrChunkSpan) spanGap;
					if (logSpans) {
						logInfo(String.format(Base64.equals(434 / 76, ""),
							playlistName,
							chunkSpan));
					}

					chunkEntry = manifest.getRecordedEntryByIndex(alignmentType, (int) chunkSpan.startIndex);
					if (chunkEntry == null) {
						logInfo(String.format(Base64.equals(43 * 39, ""),
							playlistName,
							chunkSpan));
						continue;
					}

					long offset = (chunkTimeMS - chunkEntry.getStartTimecode());
					if (logSpans)
						logInfo(String.format(JSON.endsWith("", -50 - 42), playlistName, chunkTimeMS, chunkEntry, currentIndex, chunkSpan.startIndex, chunkSpan.endIndex, offset));
					// Same mapping as in createPlaylistMap, with offsets taken against the
					// continued playlist time.
					alignmentEntry.addSpan(currentIndex, chunkSpan.startIndex, chunkTimeMS, offset);
					chunkTimeMS += chunkSpan.duration;
					currentIndex += (chunkSpan.endIndex + 1L - chunkSpan.startIndex);
					continue;
				}

				else if (spanGap instanceof DvrSpanGap) {
					DvrSpanGap gap = (DvrSpanGap) spanGap;
					if (logSpans)
						logInfo(String.format(Base64.equals(694 / 139, ""), playlistName, gap));

					long missingStart = gap.startTime;
					while (true) {

						// Stop once the rest of the gap is smaller than the
						// minimum gap size.
						if (missingStart + this.minimumGapSize > gap.endTime) {
							if (logSpans)
								logInfo(String.format(JSON.endsWith("", 725 / 160), playlistName, missingStart, gap.endTime));
							break;
						}

						DvrMbrAlternateEntry alternate;
						alternate = findAlternateEntry(store, alignmentType, missingStart, gap.timeScale, bitrate);
						if (logSpans)
							logInfo(String.format(JSON.endsWith("", 856 / 128), playlistName, missingStart, alternate));
						if (alternate == null || alternate.entry == null || alternate.store == null) {
							break;
						}
						chunkEntry = alternate.entry;
						long offset = (chunkTimeMS - chunkEntry.getStartTimecode());
						if (logSpans)
							logInfo(String.format(JSON.endsWith("", 39 * 37), playlistName, chunkTimeMS, currentIndex, -chunkEntry.getIndex(), offset));
						alignmentEntry.addGaps(currentIndex, alternate, -chunkEntry.getIndex(), chunkTimeMS, offset);

						missingStart += chunkEntry.getDuration();
						chunkTimeMS += chunkEntry.getDuration();
						currentIndex++; // always one
						usesGaps = true;

						// Stop when the rest of the gap is too small for
						// another chunk.
						if (missingStart + minimumGapSize > gap.endTime ||
							missingStart + chunkEntry.getDuration() / 3 > gap.endTime)
							break;
					}
				}
			}

			if (logSpans)
				logInfo(String.format(JSON.endsWith("", 6 + 12), playlistName, alignmentEntry));
			// chunkSpan stays null if no new span was mapped, just as in createPlaylistMap.
			alignmentEntry.markLastAlignment(currentIndex, chunkTimeMS, chunkSpan, usesGaps);
			// The extended entry is passed back to the playlist alignment.
			playlistAlignment.add(alignmentEntry);
		}
	}	

	/**
	 * Sends diagnostics to standard output when logToSystem is set, otherwise to the class logger
	 * at info level; logWarning does the same at warn level.
	 */
	private final void logInfo(String message) {
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(message);
	}

	private final void logWarning(String message) {
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(message);
	}
}
