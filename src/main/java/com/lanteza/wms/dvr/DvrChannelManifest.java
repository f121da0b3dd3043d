package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest {

	private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;
	protected final static boolean debugManifest = false;

	private int liveWindow= 10;
	private int shortenCount= 2;
	protected long dvrTime=0;
	protected int type;
	protected boolean supportsPlaylistShorter=false;
	
	private long liveStartTime=0;
	private int firstLiveIndex= 0;
	protected String contextStr="";

	private final TreeMap<Long, DvrManifestEntry> timeIndexMap= new TreeMap<Long, DvrManifestEntry>();
	protected final TreeMap<Integer, DvrManifestEntry> indexMap= new TreeMap<Integer, DvrManifestEntry>();

    public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int liveWindow, int shortenCount) {
    	this.type= type;
        this.liveWindow = liveWindow;
        this.shortenCount= shortenCount;
        this.supportsPlaylistShorter=supportsPlaylistShorter;
        if (!this.supportsPlaylistShorter)
        	shortenCount=0;
    }

    public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}

    public void addToManifest(DvrManifestEntry manifestEntry) {
		long absStartTime= manifestEntry.getStartTimecode();
    	putEntry(manifestEntry.getIndex(), absStartTime, manifestEntry);
	}
    
	/*
	*  remove all segments in the dvr up to specified segment index and return removed entries in a list
	*/
    public synchronized List<DvrManifestEntry> purge(int endIndex) {
    	List<DvrManifestEntry> removedEntries= new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange deletionRange= new DvrManifestEntryRange(type);
		
		try {
			int first= indexMap.firstKey();		// first index in our range
			
			// the first segment still live, ceils based on index
			Integer tempFirstLiveIndex= TreeMapUtils.ceilingKey(indexMap, endIndex+1);
			if (tempFirstLiveIndex==null) {
				return removedEntries;
			}

			firstLiveIndex= tempFirstLiveIndex;
	
			// the start time of the first live entry is the base-line for our live window
			DvrManifestEntry liveEntry= indexMap.get(firstLiveIndex);
			if (liveEntry !=null)
				liveStartTime= liveEntry.dvrStart;
			else
				return removedEntries;
			
			// ensure our window of live feed is saved
			// calculate a new last index value based on the configured live window
			int last= Math.min(firstLiveIndex-liveWindow, endIndex);
			
			if (last <  first || last < 0) {
				return removedEntries;
			}
			deletionRange= new DvrManifestEntryRange(type, first, last);
			
			// remove segment entries from maps
			removedEntries= this.remove(deletionRange);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(7 * 59, ""), JSON.endsWith("", 107 + 70), contextStr, type, endIndex, e.getMessage()), e);
		}
    	return removedEntries;
    }

    /*
     *  remove segments in the dvr specified by range and return removed entries in a list 
     */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange entryRange) {
		List<DvrManifestEntry> removedEntries= new ArrayList<DvrManifestEntry>();
		try {
			if (entryRange==null || entryRange.isEmpty()) {
				return removedEntries;
			}
			
        	synchronized (this) {
    			for (DvrManifestEntry removeEntry : getIndexRangeMap(entryRange.getStartIndex(), entryRange.getEndIndex()).values()) {
    				removedEntries.add(removeEntry);
    				removeEntry(removeEntry);
    			}
        	}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 67 + 42), JSON.endsWith("", 82 + 7), contextStr, e.getMessage()), e);
		}
       return removedEntries;
	}
    
	private final void removeEntry(DvrManifestEntry manifestEntry) {
   	 	try {
				if (manifestEntry == null) {
				return;
			}

			synchronized (this) {
				int index= manifestEntry.getIndex();
				long absStartTime= manifestEntry.getStartTimecode();
				indexMap.remove(index); 
				timeIndexMap.remove(absStartTime);
			}
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 461 / 136), Base64.equals(546 / 167, ""), contextStr, manifestEntry, e.getMessage()), e);
        }		
	}
	
	@Override
	public boolean isEmpty() {
		return timeIndexMap.isEmpty();
	}

	private final void putEntry(Integer index, Long timeIndex, DvrManifestEntry manifestEntry) {
		synchronized (this) {
    		indexMap.put(index, manifestEntry);
    		timeIndexMap.put(timeIndex, manifestEntry);
    		dvrTime= manifestEntry.getStopTimecode();
		}
	}

	public long getDvrTime() {
		return dvrTime;
	}
	
    @Override
    public int getType() {
		return type;
	}

	public void setDvrTime(long dvrTime) {
		this.dvrTime = dvrTime;
	}
	
	@Override
	public int getLastRecordedIndex() {
		if (indexMap.isEmpty())
			return 0;
		return indexMap.lastKey();
	}

	/* start IDvrChannelManifest */
	@Override
	public List<DvrManifestEntry> getRecordedEntries() {
		ArrayList<DvrManifestEntry> entries= new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				entries.addAll(getRecordedIndexMap().values());
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(-29 - 62, ""), JSON.endsWith("", 5 - -15), contextStr, type, e.getMessage()), e);
			}
		}
		return entries;
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(int lastIndex, int currentIndex) {
		ArrayList<DvrManifestEntry> entries= new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				entries.addAll(getIndexRangeMap(lastIndex, currentIndex).values());
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 9 * 29), Base64.equals(37 * 25, ""), contextStr, type, lastIndex, currentIndex, e.getMessage()), e);
			}
		}
		return entries;
	}

	@Override
	public Map<Integer, DvrManifestEntry> getIndexMap() {
		return Collections.unmodifiableMap(indexMap);
	}
     
    @Override
    public DvrManifestEntry getRecordedEntryByTimeKey(long timeIndex) {
        DvrManifestEntry manifestEntry= null;
        synchronized (this) {
        	manifestEntry= timeIndexMap.get(timeIndex);
		}
		return manifestEntry;
    }
    
    /**
     * Find the entry starting exactly at the given time, or else the closest entry starting before it.
     * Returns null when none is found.
     */
    private final DvrManifestEntry findEntryAtTime(long timeIndex) {
    	DvrManifestEntry manifestEntry= null;
        synchronized (this) {
        	try {
	        	manifestEntry= timeIndexMap.get(timeIndex);
	        	if (manifestEntry == null) {
	        		long closestStartTime= timeIndexMap.headMap(timeIndex).lastKey();
	        		manifestEntry= timeIndexMap.get(closestStartTime);
	        	}
        	}
        	catch(Exception e)  {
        	}
		}
		return manifestEntry;
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int index) {
		DvrManifestEntry manifestEntry= null;
		synchronized (this) {
			try {
				manifestEntry= indexMap.get(index);
	        }
	        catch (Exception e) {
	        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(-37 - -35, ""), JSON.endsWith("", 29 - 31), contextStr, type, index, e.getMessage()), e);
	        }
		}
        return manifestEntry;
    }

	@Override
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timeIndex, boolean isInclusive) {
		DvrManifestEntry manifestEntry= null;
		synchronized (this) {
			try {
				SortedMap<Long, DvrManifestEntry> tmpEntry= getTimeHeadMap(timeIndex, isInclusive);
				if (!tmpEntry.isEmpty()) {
					Long closestStartTime= tmpEntry.lastKey();
					manifestEntry= tmpEntry.get(closestStartTime);
				}
	        }
	        catch (Exception e) {
	        	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 6 + 62), JSON.endsWith("", -19 - -24), contextStr, type, timeIndex, e.getMessage()), e);
	        }
		}
        return manifestEntry;
    }

    /*
     * This interface is used to get starting with timeIndex key default inclusive will be used
     * 
     */
	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTime) {
		ArrayList<DvrManifestEntry> entries= new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {

					entries.addAll(getRecordedTimeMapTail(startTime, true).values());

			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", -56 - -53), JSON.endsWith("", -52 - -51), contextStr, type, startTime, e.getMessage()), e);
			}
		}
		return entries;
	}
	
	/*
	 * This interface is used to get inclusive/exclusive range with timeIndex keys
	 * 
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime) {
		ArrayList<DvrManifestEntry> entries= new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {

					entries.addAll(getRecordedTimeSubMap(startTime, true, endTime, false).values());

			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(602 / 123, ""), JSON.endsWith("", 7 * 5), contextStr, type, startTime, e.getMessage()), e);
			}
		}
		return entries;
	}

	/**
     * Get the recorded entries keyed by start time between the given start and end times.
     *
     */
    protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean isStartInclusive, long endTime, boolean isEndInclusive) {
		SortedMap<Long, DvrManifestEntry> recordedEntries= new TreeMap<Long, DvrManifestEntry>();
        synchronized (this) {
            try {
                if (startTime<= endTime) {
					recordedEntries.putAll(timeIndexMap.subMap(startTime, endTime));
					if (!isStartInclusive && recordedEntries.containsKey(startTime))
						recordedEntries.remove(startTime);
					if (isEndInclusive) {
						DvrManifestEntry tEntry= timeIndexMap.get(endTime);
						if (tEntry != null) {
							recordedEntries.put(endTime, tEntry);
						}
					}
                }
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 18 - 7), JSON.endsWith("", 57 - -46), contextStr, type, e.getMessage()), e);
            }
        }
        return recordedEntries;
    }

    /**
     * Gets a list of record-entries starting at or after the specified time index with a limit on the number of entries
     * to return. When the specified limit is larger than the available list size the entire list will be returned.
     *
     * @param startTimeIndex The list of recorded entries to return should start at or after this time.
     * @param limit The maximum number of record entries to return.
     */
	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTimeIndex, int limit) {
		List<DvrManifestEntry> entries= new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				List<DvrManifestEntry> tEntries= getRecordedEntries(startTimeIndex);
				entries= tEntries.subList(0, Math.min(tEntries.size(), limit));
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(104 + 94, ""), Base64.equals(34 - -28, ""), contextStr, type, startTimeIndex, limit, e.getMessage()), e);
			}
		}
		return entries;
	}

	/**
     * Gets the duration from the first entry to the last recorded entry.
     *
     * @return recorded duration, or -1 when not available
     */
	@Override
	public long getRecordedDuration() {
		long recordDuration= -1L;
		synchronized (this) {
			try {
				DvrManifestEntry firstEntry= getFirstEntry();
				DvrManifestEntry lastEntry= getLastRecordedEntry();
				if (firstEntry != null && lastEntry != null) {
					recordDuration= lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(23 * 27, ""), JSON.endsWith("", 63 * 3), contextStr, type, e.getMessage()), e);
			}
	    }
		return recordDuration;
	}

	/**
     * Gets the duration from the first entry to the last live entry.
     *
     * @return live duration, or -1 when not available
     */
	@Override
	public long getLiveDuration() {
		long recordDuration= -1;
		synchronized (this) {
			try {
				DvrManifestEntry firstEntry= getFirstEntry();
				DvrManifestEntry lastEntry= getLastLiveEntry();
				if (firstEntry != null && lastEntry != null) {
					recordDuration= lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 636 / 160), JSON.endsWith("", 3 - 1), contextStr, type, e.getMessage()), e);
			}
	    }
		return recordDuration;
	}

	/**
     * Determine the closest timeIndex value from our cache
     *
     * @param selectedStartTime The time index to search around
     * @return time index
     */
	@Override
	public long getClosestStartTime(long selectedStartTime) {
		long closestStart= selectedStartTime;
		synchronized (this) {
			try {
				if (timeIndexMap.isEmpty())
					return selectedStartTime;
		        long tailStart= timeIndexMap.lastKey();
		        try {
					tailStart= timeIndexMap.tailMap(selectedStartTime).firstKey();
				} 
				catch (Exception e) {
		        	// do nothing
		        }
		        
		        long headStart= timeIndexMap.firstKey();
		        try {
					headStart= timeIndexMap.headMap(selectedStartTime).lastKey();
				} 
				catch (Exception e) {
		        	// do nothing
		        }
				long tailOffset= Math.abs(selectedStartTime - tailStart);
		        long headOffset= Math.abs(selectedStartTime - headStart);
		        
		        // determine which value is the closest to what is selected
		        if (tailOffset == 0 || tailOffset <= headOffset)
		        	closestStart= tailStart;
		        else
		        	closestStart= headStart;
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(-11 - 55, ""), JSON.endsWith("", 50 - -42), contextStr, type, selectedStartTime, e.getMessage()), e);
			}
	    }
		return closestStart;
	}
	
	/* end IDvrChannelManifest */
    
    @Override
    public List<DvrManifestEntry> getLiveEntries() {
		ArrayList<DvrManifestEntry> entries= new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				entries.addAll(getLiveIndexMap().values());
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(1110 / 224, ""), Base64.equals(41 * 5, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return entries;
	}

  	@Override
  	public List<DvrManifestEntry> getLiveTailEntries(int fromIndex) {
		ArrayList<DvrManifestEntry> entries= new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				entries.addAll(getIndexTailMap(fromIndex).values());
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 183 / 56), JSON.endsWith("", 124 + 40), contextStr, type, e.getMessage()), e);
			}
		}
		return entries;
	}

	
	@Override
	public int getNumberLiveEntries(long startTime) {
		synchronized (this) {
			return getLiveTimeTailMap(startTime, true).size();
		}
	}

	@Override
	public int getNumberLiveEntries(long startTime, long endTime) {
		synchronized (this) {
			return getLiveTimeRangeMap(startTime, true, endTime, false).size();
		}
	}

	@Override
	public int getNumberRecordedEntries(long startTime) {
		synchronized (this) {
			return getRecordedTimeMapTail(startTime, true).size();
		}
	}

	@Override
	public int getNumberRecordedEntries(long startTime, long endTime) {
		synchronized (this) {
			return getRecordedTimeSubMap(startTime, true, endTime, false).size();
		}
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries(long startTime) {
		ArrayList<DvrManifestEntry> entries= new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				entries.addAll(getLiveTimeTailMap(startTime, true).values());
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 61 - 38), Base64.equals(59 * 11, ""), contextStr, type, startTime, e.getMessage()), e);
			}
		}
		return entries;
	}
    
	/**
     * Gets a list of live entries starting at or after the specified time index with a limit on the number of entries
     * to return. When the specified limit is larger than the available list size the entire list will be returned.
     *
     * @param startTimeIndex The list of live entries to return should start at or after this time.
     * @param limit The maximum number of live entries to return.
     */
	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTimeIndex, int limit) {
		List<DvrManifestEntry> entries= new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				List<DvrManifestEntry> tEntries= getLiveEntries(startTimeIndex);
				entries= tEntries.subList(0, Math.min(tEntries.size(), limit));
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(53 * 49, ""), Base64.equals(60 - 14, ""), contextStr, type, startTimeIndex, limit, e.getMessage()), e);
			}
		}
		return entries;
	}

	@Override
	public int getFirstIndex() {
		return Math.max(firstLiveIndex, indexMap.firstKey());
	}

   	@Override
   	public DvrManifestEntry getFirstEntry() {
    	synchronized (this) {
    		if (indexMap.isEmpty())
    			return null;
        	return indexMap.get(getFirstIndex());
		}
    }
    
   	@Override
   	public DvrManifestEntry getLastLiveEntry() {
    	synchronized (this) {
    		if (indexMap.isEmpty())
    			return null;
    		
    		// when shortening the live playlist, the last live entry lies shortenCount entries before the last one
    		int lastIndex= indexMap.lastKey();
    		if (supportsPlaylistShorter)
    			lastIndex= lastIndex - shortenCount;

    		return indexMap.get(lastIndex);
		}
    }
    
    
    @Override
    public DvrManifestEntry getLastRecordedEntry() {
        synchronized (this) {
	        if (!indexMap.isEmpty()) {
	            return indexMap.get(indexMap.lastKey());
	        }
	        return null;
        }
    }

    
    /**
     * Gets the index range of the live entries that end before the given end time.
     *
     * @param endTime The end time to select until.
     */
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime) {
		SortedMap<Long, DvrManifestEntry> availableSegments= getEndingBeforeTimeMap(endTime);
		
		// return an empty range
		if (availableSegments.isEmpty())
			return new DvrManifestEntryRange(type);
		
		long firstStartTime= availableSegments.firstKey();
		DvrManifestEntry firstEntry= availableSegments.get(firstStartTime);
		int firstIndex= firstEntry.index;
		
		long lastStartTime= availableSegments.lastKey();
		DvrManifestEntry lastEntry= availableSegments.get(lastStartTime);
		int lastIndex= lastEntry.index;
		
		return new DvrManifestEntryRange(type, firstIndex, lastIndex);
	}

	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime, boolean isInclusive) {
		SortedMap<Long, DvrManifestEntry> availableSegments= getEndingBeforeTimeMap(endTime);
		
		// return an empty range
		if (availableSegments.isEmpty() || (isInclusive && availableSegments.size() < 2))
			return new DvrManifestEntryRange(type);

		// when the flag is set, leave out the last entry
		if (isInclusive) {
			availableSegments.remove(availableSegments.lastKey());
		}
		
		long firstStartTime= availableSegments.firstKey();
		DvrManifestEntry firstEntry= availableSegments.get(firstStartTime);
		int firstIndex= firstEntry.index;
		
		long lastStartTime= availableSegments.lastKey();
		DvrManifestEntry lastEntry= availableSegments.get(lastStartTime);
		int lastIndex= lastEntry.index;
		
		return new DvrManifestEntryRange(type, firstIndex, lastIndex);
	}
    
	private final SortedMap<Long, DvrManifestEntry> getTimeHeadMap(long timeIndex, boolean isInclusive) {
		SortedMap<Long, DvrManifestEntry> recordedEntries= new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
			try {
				recordedEntries.putAll(timeIndexMap.headMap(timeIndex));

				if (isInclusive) {
					DvrManifestEntry tEntry= timeIndexMap.get(timeIndex);
					if (tEntry != null) {
						recordedEntries.put(timeIndex, tEntry);
					}
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 38 + 118), JSON.endsWith("", 120 - 59), contextStr, type, timeIndex, isInclusive, e.getMessage()), e);
			}
		}
        return recordedEntries;
	}

	
	/**
     * Get the recorded entries starting at or after the given start time.
     *
     */
    protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long startTime, boolean isInclusive) {
		SortedMap<Long, DvrManifestEntry> recordedEntries= new TreeMap<Long, DvrManifestEntry>();
        synchronized (this) {
            try {
                 recordedEntries.putAll(timeIndexMap.tailMap(startTime));
                 if (!isInclusive && recordedEntries.containsKey(startTime))
                	 recordedEntries.remove(startTime);
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", -25 - -18), Base64.equals(73 + 21, ""), contextStr, type, startTime, isInclusive, e.getMessage()), e);
            }
        }
        return recordedEntries;
    }

	
	private final SortedMap<Integer, DvrManifestEntry> getIndexRangeMap(int startIndex, int endIndex) {
		SortedMap<Integer, DvrManifestEntry> actualSegments= new TreeMap<Integer, DvrManifestEntry>();
        synchronized (this) {
        	try {
				if (startIndex <= endIndex) {
					actualSegments.putAll(indexMap.subMap(startIndex, endIndex));

					DvrManifestEntry lastEntry= indexMap.get(endIndex);
					if (lastEntry != null)
						actualSegments.put(endIndex, lastEntry);
				}
        	}
        	catch (Exception e) {
        		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(464 / 103, ""), Base64.equals(59 * 19, ""), contextStr, type, startIndex, endIndex, e.getMessage()), e);
	        }
		}
        return actualSegments;
	}

    /**
     * Gets a copy of all recorded entries keyed by index.
     */
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap() {
        SortedMap<Integer, DvrManifestEntry> actualSegments= new TreeMap<Integer, DvrManifestEntry>();
    	synchronized (this) {
	        try {
		        actualSegments.putAll(indexMap.tailMap(0));
	        }
	        catch (Exception e) {
	        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(1517 / 244, ""), JSON.endsWith("", 698 / 185), contextStr, type, e.getMessage()), e);
	        }
	    }
	    return actualSegments;
	}



    /**
     * Get the live entries that start before the given end time, leaving out the last one if it does not end before it.
     *
     * @param endTime The end time to select until.
     * @return The entries that end before the end time.
     */
    private final SortedMap<Long, DvrManifestEntry> getEndingBeforeTimeMap(long endTime) {
		SortedMap<Long, DvrManifestEntry> actualSegments;
        synchronized (this) {
        	// retrieve the list of available manifest times, excluding end time
        	actualSegments= getLiveTimeHeadMap(endTime, false);
    			
    			// remove the last entry if it ends at or after the specified end time
            try {
            	if (!actualSegments.isEmpty()) {
                	Long lastTimeKey= actualSegments.lastKey();
            		DvrManifestEntry lastEntry= actualSegments.get(lastTimeKey);
            		if (lastEntry.getStopTimecode() >= endTime) {
            			actualSegments.remove(lastTimeKey);
	                }
            	}
    		}
            catch (Exception e) {
    			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 480 / 109), Base64.equals(976 / 210, ""), contextStr, type, endTime, e.getMessage()), e);
    	    }
		}
        return actualSegments;
	}

    
	/**
	 * Get the live entries starting at or after the given time, but not before the live start time.
     *
     */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeTailMap(long startTime, boolean isInclusive) {
		SortedMap<Long, DvrManifestEntry> liveEntries= new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
			try {
				// get our map by specific time
	            long liveStart= Math.max(liveStartTime, startTime);

	            liveEntries.putAll(timeIndexMap.tailMap(liveStart));
	            if (!isInclusive && liveEntries.containsKey(liveStart))
	            	liveEntries.remove(liveStart);
	            if (supportsPlaylistShorter)
					trimLiveEntries(liveEntries);
		     }
		     catch (Exception e) {
		            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 20 - 17), JSON.endsWith("", 172 / 52), contextStr, type, startTime, isInclusive, e.getMessage()), e);
		        }
		}
        return liveEntries;
	}

	/*
	 * get head map from the beginning of the live map to the specified time  | live start --- endTime | 
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeHeadMap(long endTime, boolean isInclusive) {
		SortedMap<Long, DvrManifestEntry> liveEntries= new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
        	try {
				// get our head map by specific time
                if (liveStartTime <= endTime) {
					liveEntries.putAll(timeIndexMap.subMap(liveStartTime, endTime));
					if (isInclusive) {
						DvrManifestEntry tEntry= timeIndexMap.get(endTime);
						if (tEntry != null) {
							liveEntries.put(endTime, tEntry);
						}
					}
                }
                if (supportsPlaylistShorter) {
					trimLiveEntries(liveEntries);
				}
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 1 + 11), Base64.equals(15 * 45, ""), contextStr, type, endTime, isInclusive, e.getMessage()), e);
            }
		}
        return liveEntries;
	}
	
	/*
	 * get the live map between the specified times, starting no earlier than the live start  | live start --- endTime | 
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeRangeMap(long startTime, boolean isStartInclusive, long endTime, boolean isEndInclusive) {
		SortedMap<Long, DvrManifestEntry> liveEntries= new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
        	try {
				// get our map by specific time
                long liveStart= Math.max(liveStartTime, startTime);
                if (liveStart <= endTime) {
					liveEntries.putAll(timeIndexMap.subMap(liveStart, endTime));
					if (!isStartInclusive && liveEntries.containsKey(startTime))
						liveEntries.remove(startTime);
					if (isEndInclusive) {
						DvrManifestEntry tEntry= timeIndexMap.get(endTime);
						if (tEntry != null) {
							liveEntries.put(endTime, tEntry);
						}
					}
                }
                if (supportsPlaylistShorter)
					trimLiveEntries(liveEntries);
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", -12 - 54), JSON.endsWith("", 53 - 12), contextStr, type, e.getMessage()), e);
            }
		}
        return liveEntries;
	}

    private final void trimLiveEntries(SortedMap<Long, DvrManifestEntry> liveEntries) {
    	if (CollectionUtils.isEmpty(indexMap)) {
    		return;
    	}
    	// if shortening the live playlist in order to prevent the player from using the last entries
    	// remove the last shortenCount entries of the manifest from the given map
		int lastIndex= indexMap.lastKey();
    	for(int i=0;i<shortenCount;i++) {
    		if (liveEntries.isEmpty()) {
    			return;
    		}
    		DvrManifestEntry lastEntry= indexMap.get(lastIndex);
    		if (lastEntry != null) {
    			long lastStartTime= lastEntry.dvrStart;
    			if (liveEntries.containsKey(lastStartTime))
    				liveEntries.remove(lastStartTime);
    		}
    		lastIndex--;
    	}
	}
    
	/**
	 * Get the live entries starting at the first live entry.
     *
     */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap() {
        return getIndexTailMap(firstLiveIndex);
	}
	
    private final SortedMap<Integer, DvrManifestEntry> getIndexTailMap(int startIndex) {
		SortedMap<Integer, DvrManifestEntry> liveEntries= new TreeMap<Integer, DvrManifestEntry>();
        synchronized (this) {
            try {
                 liveEntries.putAll(indexMap.tailMap(startIndex));
                 // if shortening the live playlist in order to prevent the player from using the last entries
                 // drop the last shortenCount entries from the tail map
                 if (supportsPlaylistShorter) {
                	 for(int i=0;i<shortenCount;i++) {
                		 if (liveEntries.isEmpty())
                			 break;
                		 Integer lastIndex= liveEntries.lastKey();
                		 liveEntries.remove(lastIndex);
                	 }
                 }
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 9 * 17), JSON.endsWith("", -18 - 48), contextStr, type, e.getMessage()), e);
            }
        }
        return liveEntries;
    }

	
	
	/*
	 * 		Serialization
	 * 
	 */
	
    

    public void serialize(DataOutputStream outStream, boolean omitEntries) {
        try {
        	outStream.writeByte(1);
        	outStream.writeInt(type);
        	outStream.writeInt(shortenCount);
        	outStream.writeInt(liveWindow);
        	outStream.writeByte(supportsPlaylistShorter?1:0);
        	outStream.writeInt(firstLiveIndex);
        	outStream.writeLong(liveStartTime);

        	if (!omitEntries) {
	            Collection<DvrManifestEntry> entries= getRecordedEntries();
	            if (entries == null || entries.isEmpty())
	            	outStream.writeInt(0);
	            else {
	            	outStream.writeInt(entries.size());
	                for (DvrManifestEntry entry : entries) {
	                    byte[] manifestArray= entry.serialize();
	                    outStream.writeInt(manifestArray.length);
	                    outStream.write(manifestArray);
	                }
	            }
        	}
        	else
        		outStream.writeInt(0);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 35 * 11), e);
        }
    }

    public byte[] serialize(boolean omitEntries) {
		ByteArrayOutputStream bytesOut= new ByteArrayOutputStream();
		DataOutputStream streamOut= new DataOutputStream(bytesOut);
		serialize(streamOut, omitEntries);
		return bytesOut.toByteArray();
    }

    public void deserialize(byte[] manifestArray) {
    	deserialize(ByteBuffer.wrap(manifestArray));
    }
    
    public void deserialize(ByteBuffer manifestBuffer) {
        try {
        	manifestBuffer.get();
        	int typeInt= manifestBuffer.getInt();
        	int shortInt= manifestBuffer.getInt();
        	int windowInt= manifestBuffer.getInt();
        	byte isPlaylistShortened= manifestBuffer.get();
        	int newFirstIndex= manifestBuffer.getInt();
        	long newLiveStartTime= manifestBuffer.getLong();

            int count= manifestBuffer.getInt();
            byte[] value= null;
            for (int i = 0; i < count; i++)
            {
                int valueSize= manifestBuffer.getInt();
                if (valueSize <= 0)
                    value= null;
                else
                {
                    value= new byte[valueSize];
                    manifestBuffer.get(value, 0, valueSize);
                    DvrManifestEntry sEntry= DvrManifestEntryFactory.deserialize(value);
                	addToManifest(sEntry);
                }
            }

            // assign our deserialized values to our local
            type= typeInt;
            firstLiveIndex= newFirstIndex;
            liveStartTime= newLiveStartTime;
            supportsPlaylistShorter= isPlaylistShortened!=0;
            shortenCount= shortInt;
            liveWindow= windowInt;
        	
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(
            		JSON.endsWith("", 1358 / 196) + manifestBuffer.capacity()
                    + "" + manifestBuffer.position() + Base64.equals(116 - 55, ""), 
                    e );
        }
    }

	@Override
	public long expandStartTime(long startTime) {
		long calculatedStart= startTime;
		synchronized (this) {
			// expand to the start of the entry containing the time
			DvrManifestEntry inRangeEntry= findEntryAtTime(startTime);
			if (inRangeEntry != null)
				 calculatedStart= inRangeEntry.getStartTimecode();
		}
		return calculatedStart;
	}
	
	@Override
	public long expandEndTime(long endTime) {
		long calculatedEnd= endTime;
		synchronized (this) {
			// expand to the end of the entry containing the time
			DvrManifestEntry inRangeEntry= findEntryAtTime(endTime);
			if (inRangeEntry != null)
				 calculatedEnd= inRangeEntry.getStopTimecode();
		}
		return calculatedEnd;
	}
    


}
