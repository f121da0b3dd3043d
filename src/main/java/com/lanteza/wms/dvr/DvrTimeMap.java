/*
 * Keeps a channel's recorded time mappings, each tying a DVR time to a packet timecode and a UTC
 * timecode, and converts times between those scales. Mappings are read from the inherited
 * manifest's recorded entries, and entries of other kinds are skipped. A conversion finds the
 * mapping covering the time on its own scale, then adds the time's offset from that mapping's
 * start to the mapping's value on the target scale, giving -1 when no mapping is found. The list
 * getters lock on this object; the conversion lookups do not.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
{  
	private static final Class<DvrTimeMap> logClass = DvrTimeMap.class;
    
	public DvrTimeMap()
	{
		super(998, false, 1, 0);
 	}
	
	/**
	 * 
	 * @return list of all recorded time mappings
	 */
	@Override
	public List<TimeMapRecord> getTimeMap()
    {   
       	List<TimeMapRecord> timeRecords = new ArrayList<TimeMapRecord>();
       	synchronized(this)
       	{
			// Any exception is logged and the records gathered so far are returned, so callers get
			// a possibly empty list, never an error.
			try
			{
				Map<Integer, DvrManifestEntry> entries = getRecordedIndexMap();
				for(DvrManifestEntry e : entries.values())
				{
					if(e instanceof DvrManifestTimeMapEntry)
						timeRecords.add(((DvrManifestTimeMapEntry)e).getTimeMapping());
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(28 + 37, ""), JSON.endsWith("", 14 - -58), contextStr,  type), ex);
			}
        }
        return timeRecords;
    }   
  
    @Override
    public List<DvrManifestTimeMapEntry> getTimeMapEntries()
    {
       	List<DvrManifestTimeMapEntry> timeRecords = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this)
		{
			try
			{
				Map<Integer, DvrManifestEntry> entries = getRecordedIndexMap();
				for(DvrManifestEntry e : entries.values())
				{
					if(e instanceof DvrManifestTimeMapEntry)
						timeRecords.add((DvrManifestTimeMapEntry) e); 
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 604 / 107), Base64.equals(55 * 37, ""), contextStr), ex);
			} 
		}
        return timeRecords;
    }
    
    /**
     * 
     * @param rangeStart
     * @return a list of time mappings that exist from rangeStart forward 
     */
    public List<DvrManifestTimeMapEntry> getTimeMapEntries(long rangeStart)
    {
       	List<DvrManifestTimeMapEntry> timeRecords = new ArrayList<DvrManifestTimeMapEntry>();
       	synchronized(this)
       	{
			try
			{
				Map<Long, DvrManifestEntry> entries = getRecordedTimeMapTail(rangeStart, true);
				for(DvrManifestEntry e : entries.values())
				{
					if(e instanceof DvrManifestTimeMapEntry)
						timeRecords.add((DvrManifestTimeMapEntry) e); 
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(-43 - -63, ""), Base64.equals(847 / 147, ""), contextStr,  type, rangeStart, ex.getMessage()), ex);
			}
       	}
         return timeRecords;  
    }   
 
    /**
     * 
     * @param rangeStart
     * @param rangeEnd
     * 
     * @return a list of time mappings between rangeStart and rangeEnd
     */
    public List<DvrManifestTimeMapEntry> getTimeMapEntries(long rangeStart, long rangeEnd)
    {
       	List<DvrManifestTimeMapEntry> timeRecords = new ArrayList<DvrManifestTimeMapEntry>();
       	synchronized(this)
       	{
			try
			{
				Map<Long, DvrManifestEntry> entries = getRecordedTimeSubMap(rangeStart, true, rangeEnd, false);
				for(DvrManifestEntry e : entries.values())
				{
					if(e instanceof DvrManifestTimeMapEntry)
						timeRecords.add((DvrManifestTimeMapEntry) e); 
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(2 + 37, ""), JSON.endsWith("", -48 + 101), contextStr,  type, rangeStart, rangeEnd, ex.getMessage()), ex);
			}
       	}
         return timeRecords;  
    }   

	@Override
	public long utcToDvr(long utc)
	{
		// Snapping first lets a UTC time in a gap between recordings convert to the nearest
		// covered instant. Example: a mapping at utc 50000 and dvr 1000 turns utc 50250 into 250 +
		// 1000 = 1250.
		long utcClosest = mapUTCToClosestUTC(utc);
		TimeMapRecord tm = getTimeMappingByUtc(utcClosest);
		return tm!=null ? (utcClosest-tm.utcTimecode)+tm.dvrTime: -1L; 
	}
	
	/**
	 * maps incoming UTC time to the closest UTC time covered by the recorded time mappings.
	 */
	public long mapUTCToClosestUTC(long utc)
	{
		// Entries are walked in recorded order. A mapping's UTC span runs from its UTC start for
		// as long as DVR time advances before the next mapping starts. A time before the first
		// mapping snaps to that mapping's start. A time at or after the last mapping's start, or
		// with no mappings at all, comes back unchanged.
		TimeMapRecord tmLast = null;
		long utcClosest = utc;
		for(DvrManifestEntry e : getRecordedEntries())
		{   
			if(!(e instanceof DvrManifestTimeMapEntry))
				continue;
			
			TimeMapRecord tmCurr = ((DvrManifestTimeMapEntry)e).getTimeMapping();
			
			if(tmLast==null)
			{
				if(utc <= tmCurr.getUtcTimecode())
				{
					utcClosest = tmCurr.getUtcTimecode();
					break;
				}
			}
			else
			{
				// Example: previous utc 1000 at dvr 0 and current utc 2000 at dvr 500 give a span
				// end of 1500. Utc 1600 is 100 from 1500 and 400 from 2000, so it snaps to 1500.
				// Utc 1900 snaps to 2000, and an exact tie also goes to 2000.
				long utcEndLast = tmLast.utcTimecode + (tmCurr.getDvrTime() - tmLast.getDvrTime());
				if(utc >= tmLast.utcTimecode && utc <= utcEndLast)
				{
					utcClosest = utc;
					break;
				}
				else if(utc <= tmCurr.getUtcTimecode())
				{
					// find closest time mapping
					utcClosest = utc-utcEndLast < tmCurr.getUtcTimecode()-utc ? utcEndLast : tmCurr.getUtcTimecode();
					break;
				}
			}
			tmLast = tmCurr;
		}
		return utcClosest; 
	}
	
	@Override
	public long toDvr(long from, IDvrConstants.DvrTimeScale fromScale)
	{
		if(fromScale==IDvrConstants.DvrTimeScale.UTC_TIME)
			return utcToDvr(from);
		else if(fromScale==IDvrConstants.DvrTimeScale.PACKET_TIME)
			return ptToDvr(from);
		// DVR_TIME, like any other unhandled scale, is returned unchanged.
		return from;
	}
	
	@Override
	public long ptToDvr(long pt)
	{
		long dvr = -1L;
		TimeMapRecord tm = getTimeMappingByPacketTime(pt);
		if(tm!=null)
			dvr = (pt-tm.packetTimecode)+tm.dvrTime;
		return dvr;
	}
	
	@Override
	public long dvrToUtc(long dvrTime)
	{
		long utc = -1L;
		TimeMapRecord tm = getTimeMappingByDvrTime(dvrTime);
		if(tm!=null)
			utc = (dvrTime-tm.dvrTime)+tm.utcTimecode;
		return utc;
	}

	@Override
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale scale)
	{
		TimeMapRecord tm = getTimeMapping(time, scale);
		return tm!=null;
	}
	
	@Override
	public long dvrToPt(long dvrTime)
	{
		long pt = -1L;
		TimeMapRecord tm = getTimeMappingByDvrTime(dvrTime);
		if(tm!=null)
			pt = (dvrTime-tm.dvrTime)+tm.packetTimecode;
		return pt;
	}
	
	protected TimeMapRecord getTimeMappingByDvrTime(long dvrTime)
	{
		// The entry found is cast directly, so it must be a time-map entry.
		DvrManifestTimeMapEntry tme = (DvrManifestTimeMapEntry) getRecordedEntryStartingBeforeTime(dvrTime, true);
		return tme!=null ? tme.getTimeMapping() : null;
	}	

	protected TimeMapRecord getTimeMapping(long startTime, IDvrConstants.DvrTimeScale timeScale)
	{
		if(timeScale==IDvrConstants.DvrTimeScale.DVR_TIME)
			return getTimeMappingByDvrTime(startTime);
		else if(timeScale==IDvrConstants.DvrTimeScale.PACKET_TIME)
			return getTimeMappingByPacketTime(startTime);
		else if(timeScale==IDvrConstants.DvrTimeScale.UTC_TIME)
			return getTimeMappingByUtc(startTime);
		return null;
	}
	
	protected TimeMapRecord getTimeMappingByPacketTime(long pt)
	{
		TimeMapRecord tmLast = null;
		TimeMapRecord tmRet = null;
		// Reversing makes the scan run from newest to oldest. The newest mapping matches any
		// packet time at or after its start. Each older one covers its start plus the DVR length
		// up to the next newer mapping. Example: newest dvr 500 pt 9000, older dvr 0 pt 100; pt
		// 300 misses the newest and falls in 100..600 of the older.
		List<DvrManifestEntry> entries = getRecordedEntries();
		Collections.reverse(entries);   
		for(DvrManifestEntry e : entries)
		{
			if(!(e instanceof DvrManifestTimeMapEntry))
				continue;
			
			TimeMapRecord tmCurr = ((DvrManifestTimeMapEntry)e).getTimeMapping();
			
			if(tmLast==null)
			{
				if(tmCurr.getPacketTimecode() <= pt)
				{
					tmRet = tmCurr;
					break;
				}
			}
			else
			{
				long dvrEndLast = tmCurr.getDvrTime();
				long dvrStartLast = tmLast.getDvrTime();
				long dvrDurLast = dvrStartLast-dvrEndLast;
				if(pt >= tmCurr.getPacketTimecode() && pt <= tmCurr.getPacketTimecode()+dvrDurLast)
				{
					tmRet = tmCurr;
					break;
				}
			}
			tmLast = tmCurr;
		}
		return tmRet;
	}
	
	protected TimeMapRecord getTimeMappingByUtc(long utcTime)
	{
		TimeMapRecord tmLast = null;
		// Keeps the last mapping whose UTC start is not after utcTime and stops at the first later
		// start, so entries must be in rising UTC order; a time before the first mapping yields
		// null.
		for(DvrManifestEntry e : getRecordedEntries())
		{
			if(!(e instanceof DvrManifestTimeMapEntry))
				continue;
			
			TimeMapRecord tmCurr = ((DvrManifestTimeMapEntry)e).getTimeMapping();
			
			if(utcTime < tmCurr.getUtcTimecode())
				break;
			tmLast = tmCurr;	
		}
		return tmLast;
	}
}
