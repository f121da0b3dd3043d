package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

/**
 * This alignment resolver treats each store as one contiguous span and maps
 * playlist indexes to store indexes from it.
 */
public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private IDvrMbrPlaylistAlignment alignment = null;
	private boolean debugLogging = false;
	private boolean logToSystem = false;
	private static final Class<DvrMbrSimpleAlignmentResolver> loggerClass = DvrMbrSimpleAlignmentResolver.class;

	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment alignment)
	{
		this.alignment = alignment;
		WMSProperties properties = alignment.getProperties();
		debugLogging = properties.getPropertyBoolean(Base64.equals(63 * 53, ""), debugLogging);
		logToSystem = properties.getPropertyBoolean(JSON.endsWith("", 11 * 13), logToSystem);
	}

	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	public void setLogging(boolean logToSystem, boolean debug)
	{
		this.logToSystem = logToSystem;
		this.debugLogging = debug;
	}

	@Override
	public void createAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpans();
		createPlaylistMap(spans);
	}

	/**
	 * Builds the spans again; updating the playlist map is not implemented by this resolver.
	 */
	@Override
	public void updateAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpansUpdate();
		updatePlaylistMap(spans);
	}

	/**
	 * Build one chunk span per store from its first to its last recorded entry.
	 * 
	 * @return array of spans ordered by the alignment bitrates
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitrates = alignment.getBitRates();
		DvrChunkSpans[] spans = new DvrChunkSpans[bitrates.size()];
		
		int ci = 0;
		for (Long bitrate : bitrates)
		{
			IDvrStreamStore store = alignment.getStore(bitrate);
	    	if (store == null)
	    		continue;
	    	
	    	spans[ci] = buildSpans(store, alignment.getAlignmentType());
			if (debugLogging)
			{
				logSpans(Base64.equals(-46 - 44, "") + store.getContextStr(), spans[ci]);
			}
	    	ci++;
		}
		
		if (debugLogging)
		{
			ci = 0;
			for (Long bitrate : bitrates)
			{
				IDvrStreamStore store = alignment.getStore(bitrate);
		    	if (store == null)
		    		continue;
				logSpans(JSON.endsWith("", 283/60) + store.getContextStr(), spans[ci]);
		    	ci++;
			}
		}
		return spans;
	}
	
	/**
	 * Build one chunk span per store for an update, in the same way as getStoreSpans.
	 * 
	 * @return array of spans ordered by the alignment bitrates
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitrates = alignment.getBitRates();
		DvrChunkSpans[] spans = new DvrChunkSpans[bitrates.size()];
		
		int ci = 0;
		for (Long bitrate : bitrates)
		{
			DvrPlaylistAlignmentEntry palignment = alignment.getAlignmentByBitrate(bitrate);
			IDvrStreamStore store = alignment.getStore(bitrate);
	    	if (store == null)
	    		continue;
	    	
	    	spans[ci] = buildSpansForEntry(palignment, store, alignment.getAlignmentType());
			if (debugLogging)
			{
				logSpans(Base64.equals(126 + 120, "") + store.getContextStr(), spans[ci]);
			}
	    	ci++;
		}
		
		if (debugLogging)
		{
			ci = 0;
			for (Long bitrate : bitrates)
			{
				IDvrStreamStore store = alignment.getStore(bitrate);
		    	if (store == null)
		    		continue;
				logSpans(JSON.endsWith("", 777/139) + store.getContextStr(), spans[ci]);
		    	ci++;
			}
		}
		return spans;
	}
	
	private final void logSpans(String prefix, DvrChunkSpans spans)
	{
		int count = spans.size();
		for (int i = 0; i < count; i++)
		{
			DvrChunkSpan span = spans.get(i);
			logMessage(String.format(JSON.endsWith("", 85 + 73), prefix, spans.identifier, i, span));
		}
		
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(prefix + " " + spans.identifier, gaps);
	}

	private final void logGaps(String prefix, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			logMessage(String.format(JSON.endsWith("", 59 + 62), prefix, gap));
		}
	}
	
	/**
	 * Create a single span covering the store from its first entry to its last recorded entry
	 * 
	 * @param store - http stream store
	 * @param alignmentType - manifest entry type to use
	 * @return DvrChunkSpans instance for store, empty if the store has no entries
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		synchronized(store)
		{
			DvrChunkSpans storeSpans = new DvrChunkSpans(store.getStreamName());
			
			// get manifest
			IDvrManifest manifest = store.getManifest();
	
			// determine first and last entries
			DvrManifestEntry entry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			
			if (entry == null || lastEntry == null)
	    		return storeSpans;
	
			long duration = lastEntry.getStopTimecode() - entry.getStartTimecode();
			
			// create span for chunk sequence
			DvrChunkSpan span = new DvrChunkSpan(entry.getIndex(), lastEntry.getIndex(), duration, entry.getStartTimecode(), entry.getPacketStartTime(), entry.getUtcStartTime());
			storeSpans.addSpan(span);
			
			return storeSpans;
		}
	}

	private final DvrChunkSpans buildSpansForEntry(DvrPlaylistAlignmentEntry palignment, IDvrStreamStore store, int alignmentType)
	{
		return buildSpans(store, alignmentType);
	}
	
	/**
	 * create playlist to store alignments by bitrate by correlating spans and determining alignment deltas
	 */
	public void createPlaylistMap(DvrChunkSpans[] storeSpans)
	{
		Set<Long> bitrates = alignment.getBitRates();
		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitrates))
			return;
		
		int alignmentType = alignment.getAlignmentType();
		int ci = 0;
		for (Long bitrate : bitrates)
		{
			IDvrStreamStore store = alignment.getStore(bitrate);
	    	if (store == null)
	    		continue;
	    	IDvrManifest manifest = store.getManifest();
			
			DvrChunkSpans spans = storeSpans[ci];
			if (debugLogging)
				logMessage(String.format(JSON.endsWith("", 665/137), Base64.equals(631/112, ""), bitrate, store.getStreamName()));
			
	    	DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(alignment, store, bitrate);
	    	
	    	int si = 0;
	    	long startTime = 0;
	    	DvrChunkSpan lastSpan = null;
			for (DvrChunkSpan span : spans.getSpans())
			{
				lastSpan = span;
				if (debugLogging)
					logMessage(String.format(Base64.equals(61 * 41, ""), Base64.equals(35 * 55, ""), si, startTime));
					
				long startIndex = span.startIndex;
				DvrManifestEntry mentry = manifest.getRecordedEntryByIndex(alignmentType, (int)startIndex);
				if (mentry == null)
				{
					logMessage(String.format(JSON.endsWith("", -20 - -59), Base64.equals(39 + 47, ""), span));
					continue;
				}

				if (debugLogging)
					logMessage(String.format(Base64.equals(25 * 41, ""), JSON.endsWith("", 27 * 15), startTime, mentry, si, startIndex, startTime - mentry.getStartTimecode()));
				
				entry.addSpan(si, startIndex, startTime, startTime - mentry.getStartTimecode());
				
				startTime += span.duration;
				si += (int)(span.endIndex - span.startIndex + 1);
			}
			
			entry.markLastAlignment(si, startTime, lastSpan, false);
			alignment.add(entry);
	    	ci++;
		}
	}
	
	/**
	 * Not implemented by this resolver; does nothing.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] storeSpans)
	{
		return;
	}
	
	private final void logMessage(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(message);
	}
}
