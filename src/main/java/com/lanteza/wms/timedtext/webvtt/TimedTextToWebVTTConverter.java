/*
 * Turns a list of timed-text entries into WebVTT cues and can add blank erase cues at gaps. init
 * reads the maximum caption duration and the erase flag from the application's timed-text
 * properties. If a property is missing, the field defaults stay. convertTimedTextToWebVTT walks
 * the entries in list order and builds one cue per entry through createCue. It keeps the end time
 * of the last cue built, so an erase cue can go where a gap opens and once more after the final
 * cue. Both settings are plain mutable fields that the setters can also change, and every
 * conversion reads them.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

public class TimedTextToWebVTTConverter
		implements ITimedTextWebVTTConverter 
{
	private final static Class<TimedTextToWebVTTConverter> loggerClass = TimedTextToWebVTTConverter.class;
	
	protected ITimedTextContext ctx = null;

	protected boolean insertErases = false;
	/**
	 * Fallback length in milliseconds for a cue whose end time does not come after its start time.
	 */
	protected int maximumCaptionDuration = 5000;

	@Override
	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
		
		try
		{
			if (ctx != null && ctx.getAppInstance() != null)
			{
				WMSProperties timedTextProps = ctx.getAppInstance().getTimedTextProperties();
				// Each lookup passes the current field value as its default, so a missing property
				// keeps the built-in value. An exception is logged as a warning and keeps whatever
				// was already applied.
				this.maximumCaptionDuration = timedTextProps.getPropertyInt(JSON.endsWith("",95-35),this.maximumCaptionDuration);
				this.insertErases = timedTextProps.getPropertyBoolean(JSON.endsWith("",166/32),this.insertErases);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(624/134,""),Base64.equals(42-26,""),ex.getMessage()),ex);
		}
	}
	
	public int getMaximumCaptionDuration()
	{
		return maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int maximumCaptionDuration)
	{
		this.maximumCaptionDuration = maximumCaptionDuration;
	}

	public boolean shouldInsertErases()
	{
		return insertErases;
	}

	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}
	
	/**
	 * The erase cue starts and ends at the same instant and holds a single space, so it clears the
	 * display without taking up time. languageID is not used.
	 */
	private final TimedTextWebVTT createEraseCue(long startTime, String languageID)
	{
        return new TimedTextWebVTT(startTime, startTime," ");    
	}
	
	private final TimedTextWebVTT createCue(TimedTextRepresentation representation, String languageID, TimedTextEntry entry)
	{
        String txt = TimedTextConversionUtils.replaceHtmlBreaks(entry.getText(), "\n");
        txt = TimedTextConversionUtils.removeHtml(txt);

        long startTime = entry.getStartTime();
        long endTime = entry.getEndTime();

        //set default duration for cue if the end time is not after the start time
        if (endTime <= startTime)
        {
            // For example, an entry at 12000 whose end is also 12000 becomes a cue from 12000 to
            // 17000 with the default duration.
            endTime = startTime + this.maximumCaptionDuration;
        }
		
		return new TimedTextWebVTT(startTime, endTime, txt);
	}
	
	@Override
	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation representation, String languageID, List<TimedTextEntry> timedTextList)
	{
		List<TimedTextWebVTT> webVTT = new ArrayList<TimedTextWebVTT>();

        long previousEndTime = -1;
        
		for(TimedTextEntry timedTextEntry : timedTextList)
		{	
	        long startTime = timedTextEntry.getStartTime();

	        // An erase cue is added only when there is a real gap. If one cue ends at 4000 and the
	        // next starts at 6000, a blank cue at 4000 goes between them. Touching or overlapping
	        // entries get none, and the first entry gets none because previousEndTime is still -1.
	        if (insertErases && previousEndTime != -1 && previousEndTime < startTime)
	        {
	        	webVTT.add(createEraseCue(previousEndTime, languageID));
	        }

	        TimedTextWebVTT cue = createCue(representation, languageID, timedTextEntry);
	        webVTT.add(cue);
	        
	        // Uses the cue's end time, which may be the defaulted one, not the entry's raw end
	        // time.
	        previousEndTime = cue.getEndTime();
		}
		
        // A trailing erase cue follows the last cue. An empty input list leaves previousEndTime at
        // -1 and returns an empty list.
        if (insertErases && previousEndTime != -1)
        {
        	webVTT.add(createEraseCue(previousEndTime, languageID));        
        }
        
		return webVTT;
	}
}
