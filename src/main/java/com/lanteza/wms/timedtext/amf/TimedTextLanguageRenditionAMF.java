/*
 * Keeps the captions of one language as AMF cues keyed by start time and converts between start
 * times and sample numbers. A sample number is a cue's position in ascending start order, counted
 * from 0. The sample numbers live in an index that is built on first use. Adding, removing or
 * clearing cues drops that index, and the next lookup rebuilds it. All cue and index methods are
 * synchronized on the instance, and the list getters return new lists that the caller owns.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.timedtext.model.SampleTimeBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextLanguageRenditionAMF
{
    @SuppressWarnings("unused")
    private static final Class<TimedTextLanguageRenditionAMF> loggerClass = TimedTextLanguageRenditionAMF.class;
    
    protected String languageID = null;
    /**
     * Null means the index is not built or no longer matches the cues.
     */
    SampleTimeBiMap<Long,Long> sampleTimeMap = null;
    private TreeMap<Long,TimedTextAMF> timedText = new TreeMap<Long,TimedTextAMF>();  // map of start time to TimedTextAMF
    
    /**
     * Stays at 99 until setTrackIndex is called.
     */
    protected int trackIndex = 99;
    
    public TimedTextLanguageRenditionAMF(String languageID)
    {
        this.languageID = languageID;
    }

    public String getLanguageID()
    {
        return languageID;
    }
    
    public int getTrackIndex() {
        return this.trackIndex;
    }

    public void setTrackIndex(int trackIndex ) {
         this.trackIndex = trackIndex;
    }

 
    public synchronized int getNumberCaptions()
    {
        if (timedText == null)
            return 0;
        
        return timedText.size();
    }

    public synchronized List<Long> getTimedTextKeys() {
        List<Long> keys = new ArrayList<Long>();
        keys.addAll(timedText.keySet());
        return keys;
    }

    public synchronized void clearTimedText() {
        timedText.clear();  
        sampleTimeMap = null;
    }
    
    /**
     * A cue whose start time is already present replaces the earlier cue, and null is ignored. Any
     * change drops the index, because the sample numbers shift.
     */
    public synchronized void addTimedText(TimedTextAMF inTimedText)
    {
        if (inTimedText != null) {
        timedText.put(inTimedText.getStartTime(), inTimedText);
        sampleTimeMap = null;
        }
    }
    
    public synchronized List<TimedTextAMF> getTimedText(long fromTime, long toTime)
    {
        // Both bounds are inclusive. For cues at 0, 2000 and 4000, the range 0 to 2000 returns the
        // first two.
        TreeMap<Long,TimedTextAMF> subSection = TreeMapUtils.subMapCopy(timedText, fromTime, true, toTime, true);
        return new ArrayList<TimedTextAMF>(subSection.values());
    }

    public synchronized List<TimedTextAMF> getTimedText()
    {
        return new ArrayList<TimedTextAMF>(timedText.values());
    }

    /**
     * Returns null both when there are no cues and when no cue starts exactly at startTime.
     */
    public synchronized TimedTextAMF getTimedText(long startTime)
    {
        if (timedText == null || timedText.isEmpty())
        return null;
    
        return timedText.get(startTime);
    }
    
    public synchronized void removeTimedText(long startTime)
    {
        timedText.remove(startTime);
        sampleTimeMap = null;
    }
    
    public synchronized void addTimedText(Collection<TimedTextAMF> newTimedTexts)
    {
        if (newTimedTexts == null)
            return;
        
        for(TimedTextAMF timedTextItem : newTimedTexts)
            addTimedText(timedTextItem);
    }
    
    /**
     * Takes the value stored under the last key of the index's head map for timecode. If that head
     * map is empty and the greatest start time lies after timecode, it uses the sample of that
     * last cue instead. For example, with cues at 1000 and 3000 and an empty head map for 500, the
     * result is sample 1. It returns -1 when nothing is found or when there are no cues.
     */
    public synchronized long timecodeToSample(long timecode) {
        long retSample = -1;
        
        // if there is no index then create one
        if (sampleTimeMap == null)
            indexTimeToSample();
        
        if (sampleTimeMap != null) {
            Long foundSample = null;
            SortedMap<Long,Long> sampleMap = sampleTimeMap.headMapByTime(timecode);
            if (sampleMap.size() > 0) foundSample = sampleMap.get(sampleMap.lastKey());
             
            // nothing found before the timecode: fall back to the sample of the last time if it lies beyond the timecode
            if (foundSample == null) {
                Long maxPTS = sampleTimeMap.lastTime();
                if (maxPTS != null && maxPTS > timecode)
                    foundSample = sampleTimeMap.getSample(maxPTS);
            }
            
            if (foundSample != null) {
                retSample = foundSample;
            }
        }       
        return retSample;
    }

    /**
     * Numbers the cues in ascending start order. Starts of 0, 2000 and 5000 become samples 0, 1
     * and 2. With no cues the index stays null, so each later lookup calls this method again.
     */
    public synchronized void indexTimeToSample() {
        if (timedText == null || timedText.isEmpty())
            return;
        
        long sample = 0;
        sampleTimeMap = new  SampleTimeBiMap<Long,Long> ();
        for(TimedTextAMF timedTextAMF:timedText.values()) {      
            sampleTimeMap.put(sample, timedTextAMF.getStartTime());
            sample++;
        }
    }
    
    /**
     * Returns -1 for a sample number outside the index, for example 3 when only samples 0 to 2
     * exist.
     */
    public synchronized long sampleToTimecode(long sample) {
        long retTimecode = -1;
        
        // if there is no index then create one
        if (sampleTimeMap == null)
            indexTimeToSample();
        
        if (sampleTimeMap != null) {
            Long start = sampleTimeMap.getTime(sample);
            if (start != null)
                retTimecode = start;
        }       
        return retTimecode;
    }

    /**
     * Finds the cue through its start time and returns its sample size. An unknown sample gives -1
     * as the start, which matches no cue, so the result stays 0. The nested synchronized call is
     * allowed because Java monitors are reentrant.
     */
    public synchronized long sampleToSize(long sample) {
        long retSize = 0;
        
        // if there is no index then create one
        if (sampleTimeMap == null)
            indexTimeToSample();
        
        if (sampleTimeMap != null && timedText != null) {
            long start = sampleToTimecode(sample);
            TimedTextAMF timedTextAMF = timedText.get(start);
            if (timedTextAMF != null)
                retSize = timedTextAMF.getSampleSize();
        }       
        return retSize;
    }
    
    /**
     * Uses the end of the cue with the greatest start time, not the largest end overall. Cues
     * spanning 0 to 9000 and 1000 to 2000 give a duration of 2000.
     */
    public synchronized long getDuration() {

        if (timedText == null || timedText.isEmpty())
            return 0;

        Long lastKey = timedText.lastKey();
        
        TimedTextAMF timedTextAMF = timedText.get(lastKey);
            
        if (timedTextAMF == null)
            return 0;
        
        return timedTextAMF.getEndTime();
    }

    
    public String toString()
    {
        return String.format(JSON.endsWith("", 9 * 47), JSON.endsWith("", 60 - 40), languageID, trackIndex);
    }

}
