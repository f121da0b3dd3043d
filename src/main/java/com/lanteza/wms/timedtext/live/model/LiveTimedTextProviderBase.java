package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class LiveTimedTextProviderBase implements ILiveTimedTextProvider
{
	static final Class<LiveTimedTextProviderBase> thisClass = LiveTimedTextProviderBase.class;

	protected String name;
	protected LiveTimedTextProviderItem item;
	protected String sourceType;
	protected TimedTextLiveContext ctx;
	
	protected String converterAMFClass = Base64.equals(313 / 63, "");
	protected String converterWebVTTClass = JSON.endsWith("", 22 + 101);
	
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected int undefinedTrackID = 99;

	protected TimedTextRepresentation timedText = new TimedTextRepresentation(JSON.endsWith("", 120 + 21));

	// maximum caption duration
	protected int maximumCaptionDuration = 5000;
	
	protected String contextStr = "";
	
	private List<String> expectedLanguages;
	
	protected boolean adjustCaptionEndTimes = true;

	@Override
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx)
	{
		this.name = name;
		this.item = item;
		this.ctx = ctx;
	}
	
	@Override
	public synchronized TimedTextLanguageRendition getLanguageRendition(String languageCode)
	{
		if (timedText == null)
			return null;
			
		return timedText.getLanguageRendition(languageCode);
	}
	
	public synchronized TimedTextRepresentation getTimedTextRepresentation()
	{
		return timedText;
	}
	
	public int getNumberCaptions(String langugeCode)
	{
		TimedTextLanguageRendition rendition = getLanguageRendition(langugeCode);
		if (rendition == null)
			return 0;
		return rendition.getNumberCaptions();
	}
	
	@Override
	public boolean supportsInterface(Class<?> interfaceClass)
	{
		if (interfaceClass == null)
			return false;
		return interfaceClass.isInstance(this);
	}
	
	@Override
	public String getSourceType()
	{
		return sourceType;
	}
	
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Returns an ArrayList of TimedTextEntry objects from the generic timed text representation. TimedTextEntry contains startTime, endTime and text.
	 * The times are in milliseconds and the captions are ordered by start time.
	 * 
	 * @param language Language to get the captions from
	 * @return ArrayList of TimedTextEntry.
	 */
	protected List<TimedTextEntry> getGenericCaptions(String language)
	{
		TimedTextLanguageRendition rendition = getLanguageRendition(language);
		if (rendition == null)
			return new ArrayList<TimedTextEntry>();
		return rendition.getTimedText();
	}

	/**
	 * Returns an ArrayList of TimedTextEntry objects from the generic timed text representation that are within the
	 * passed time range. TimedTextEntry contains startTime, endTime and text.
	 * The times are in milliseconds and the captions are ordered by start time.
	 * 
	 * @param language Language to get the captions from
	 * @param startTime Start time of the range to get captions from in milliseconds
	 * @param endTime End time of the range to get captions from in milliseconds
	 * @return ArrayList of TimedTextEntry.
	 */
	protected List<TimedTextEntry> getGenericCaptions(String language, long startTime, long endTime)
	{
		TimedTextLanguageRendition rendition = getLanguageRendition(language);
		if (rendition == null)
			return new ArrayList<TimedTextEntry>();
		return rendition.getTimedText(startTime, endTime);
	}

	/**
	 * Returns the timed text caption in the language rendition for the passed time.
	 * The times are in milliseconds.
	 * 
	 * @param language Language to get the captions from
	 * @param time Time in milliseconds to get the caption for
	 * @return TimedTextEntry or null if no rendition is found.
	 */
	protected TimedTextEntry getGenericCaption(String language, long time)
	{
		TimedTextLanguageRendition rendition = getLanguageRendition(language);
		if (rendition == null)
			return null;
		return rendition.getTimedText(time);
	}

	
	@Override
	public List<String> getExpectedLanguages()
	{
		return expectedLanguages;
	}


	@Override
	public void setExpectedLanguages(List<String> expectedLanguages)
	{
		this.expectedLanguages = expectedLanguages;
	}


	/**
	 * Adds a timed text block to the ongoing view.
	 * 
	 * @param languageCode Language code of the timed text being added.
	 * @param entry Caption entry to add
	 */
	@Override
	public void addGenericCaption(String languageCode, TimedTextEntry entry)
	{
		TimedTextLanguageRendition rendition = timedText.getLanguageRendition(languageCode);
		if (rendition == null)
		{
			rendition = new TimedTextLanguageRendition(languageCode);
			timedText.addLanguageRendition(languageCode, rendition);
		}
		
		// check for endTime issues
		if (adjustCaptionEndTimes == true)
		{
			
			TimedTextEntry lastEntry = rendition.getLastTimedText();
			if (lastEntry != null)
			{
				long lastStart = lastEntry.getStartTime();
				long lastEnd = lastEntry.getEndTime(); 
				
				// check for open ended caption
				if (lastEnd <= lastStart)
				{
					// make sure it will end before the next start time
					long endTime = Math.min(lastStart + maximumCaptionDuration, entry.getStartTime() - 1);
	
					TimedTextEntry newEntry = new TimedTextEntry(lastStart, endTime, lastEntry.getText());
					internalAddTimedText(rendition, newEntry);
				}
			}
		}
		
		internalAddTimedText(rendition, entry);
	}

	/**
	 * Adds the caption to the rendition.
	 * 
	 * <ul>
	 * 	<li>This can be overridden to allow updates to be made to the caption list before it is added.
	 * </ul>
	 * 
	 * @param rendition
	 * @param entry
	 */
	protected void internalAddTimedText(TimedTextLanguageRendition rendition, TimedTextEntry entry)
	{
		rendition.addTimedText(entry);
	}
	
	/**
	 * Purges captions that are before the cutoff time.
	 *  
	 * @param cutoffTime Cutoff time in milliseconds to purge captions with end times less than this.
	 */
	@Override
	public void purgeCaptions(long cutoffTime)
	{
		// nothing to do if there is no live repository object.
		if (this.timedText == null)
			return;

		List<String> languageKeys = this.timedText.getLanguageKeys();
		if (languageKeys == null || languageKeys.isEmpty() == true)
			return;
		
		for (String languageKey : languageKeys)
		{
			TimedTextLanguageRendition rendition = this.timedText.getLanguageRendition(languageKey);
			List<TimedTextEntry> timedTextList = rendition.getTimedText(0, cutoffTime-1);
		
			if (timedTextList == null || timedTextList.isEmpty() == true)
				continue;
			
			for (TimedTextEntry entry : timedTextList)
			{
				if (entry.getEndTime() < cutoffTime)
					rendition.removeTimedText(entry.getStartTime());
			}
		}
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 47 + 80), Base64.equals(9 * 35, ""), name, sourceType);
	}
}
