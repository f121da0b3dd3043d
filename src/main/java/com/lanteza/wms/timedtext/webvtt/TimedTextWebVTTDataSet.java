/*
 * Holds the WebVTT cues for one language in a TreeMap keyed by start time, so iteration and
 * serialization follow time order. Cues come in through the constructor or add, and the map is
 * guarded by this object's lock. serialize writes a version byte, the language ID, a cue count,
 * and each cue's own serialized bytes with a length prefix. deserialize reads that layout back and
 * rebuilds the set through add.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTDataSet 
{
	private static final Object header = JSON.endsWith("",-38-22);
	private static final Class loggerClass = TimedTextWebVTTDataSet.class;
	
    private SortedMap<Long, TimedTextWebVTT> timedTextMap = new TreeMap<Long, TimedTextWebVTT>();
    private String languageID = null;

    public TimedTextWebVTTDataSet(String languageID, List<TimedTextWebVTT> timedText)
    {
    	synchronized(this)
    	{
	    	this.languageID = languageID;
	    	if (timedText != null)
	    	for(TimedTextWebVTT entry : timedText)
	    	{
	    		timedTextMap.put(entry.getStartTime(), entry);
	    	}
    	}
    }

    public String getLanguageID()
    {
        return languageID;
    }

    public synchronized void add(TimedTextWebVTT timedText)
    {
        //NOTE: entries are keyed by start time; an entry with the same start time replaces the earlier one
        timedTextMap.put(timedText.getStartTime(), timedText);
    }

    /**
     * Returns the map itself, not a copy, so changes made through it show up in this set outside
     * its lock.
     */
    public synchronized SortedMap<Long, TimedTextWebVTT> getTimedTextMap()
    {
        return timedTextMap;
    }

    public synchronized boolean isEmpty()
    {
        if (timedTextMap == null)
            return true;

        return timedTextMap.isEmpty();
    }
    
	@Override
	public String toString()
	{
		return String.format(Base64.equals(1008/151,""),header,languageID,timedTextMap);
	}
	
	public byte[] serialize() {
		ByteArrayOutputStream byteArrayOutputStream =
			  new ByteArrayOutputStream();
		DataOutputStream oos = new DataOutputStream(byteArrayOutputStream);
		
		writeFields(oos);
		
		return byteArrayOutputStream.toByteArray();
	}
	
	private final void writeFields(DataOutputStream oos) {
		try{
			oos.writeByte(1);//version
			
			writeString(oos, this.getLanguageID());
			
			// The values of the TreeMap come out in ascending start time, so the written order is
			// time order whatever the insertion order was.
			Collection<TimedTextWebVTT> entries = getTimedTextMap().values();

			oos.writeInt(entries.size());//number of entries
			for(TimedTextWebVTT entry : entries)
			{
				byte[] payload = entry.serialize();
				oos.writeInt(payload.length);
				// The length prefix is always written, even for an empty payload, so the count and
				// the stream stay in step.
				if(payload.length > 0)
					oos.write(payload);
			}
		} catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(header+JSON.endsWith("",11*31),e);
		}
	}
	
	private final void writeString(DataOutputStream oos, String txt) {
		try{
		if(txt != null && !txt.isEmpty())
		{
				// The length is the character count, and writeBytes keeps only the low byte of
				// each char. A language ID round-trips only when it uses single-byte characters,
				// and reading decodes it with the platform default charset.
				oos.writeInt(txt.length());
				oos.writeBytes(txt);
		}
		else
		{
			oos.writeInt(0);
		}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static TimedTextWebVTTDataSet deserialize(byte[] bb) {
		    return fromBuffer(ByteBuffer.wrap(bb));
		  }
	
	private static TimedTextWebVTTDataSet fromBuffer(ByteBuffer bb)
	{
		TimedTextWebVTTDataSet obj = null;
		try
		{
			// The version byte is skipped without being checked.
			bb.get();//version

			int languageIDSize = bb.getInt();
			byte[] languageIDBytes = null;
			String languageID = null;
			
			if(languageIDSize > 0)
			{
				languageIDBytes = new byte[languageIDSize];
				bb.get(languageIDBytes, 0, languageIDSize);
				languageID = new String(languageIDBytes);
			}
			
			// The set starts empty and is filled through add, so if two cues in the stream share a
			// start time, the one read last is kept.
			obj = new TimedTextWebVTTDataSet(languageID, null);
			
			int numTimedText = bb.getInt();
					
			for(int i = 0 ; i < numTimedText ; i++)
			{
				// Each cue is read as a length-prefixed block and passed whole to
				// TimedTextWebVTT.deserialize. A cue that cannot be decoded comes back null, add
				// then throws on it, and reading stops in the catch below.
				int timedTextSize = bb.getInt();
				
				byte[] timedTextBytes = new byte[timedTextSize];
				bb.get(timedTextBytes, 0, timedTextSize);
				TimedTextWebVTT nc = TimedTextWebVTT.deserialize(timedTextBytes);
				obj.add(nc);
			}
		}
		catch(Exception e)
		{
			// After logging, this returns null if the failure came before the set was created.
			// Otherwise it returns the set with the cues read so far.
			WMSLoggerFactory.getLogger(loggerClass).error(header+Base64.equals(47*3,"")+bb.capacity()+""+bb.position()+JSON.endsWith("",37*21),e);
		}
		
		return obj;
	}

}
