/*
 * Turns generic timed text entries for one language into AMF caption cues. init reads the text
 * track type, the maximum caption duration and the erase setting from the application's timed text
 * properties. convertTimedTextToAMF walks the entries in the order given and makes each one a
 * caption with HTML removed and a fallback end time. When erase insertion is on, it also adds a
 * zero-length erase cue at each gap and after the last caption. Conversion reads only these
 * fields, which keep their defaults until init or the setters change them.
 */
package com.lanteza.wms.timedtext.amf;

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

public class TimedTextToAMFConverter implements ITimedTextAMFConverter 
{
	private static final Class<TimedTextToAMFConverter> loggerClass = TimedTextToAMFConverter.class;
    
    protected ITimedTextContext ctx = null;
    protected String textTrackType = JSON.endsWith("", 15 * 59);
    protected int defaultTrackIndex = 99;
    protected boolean insertErases = true;
    protected int maximumCaptionDuration = 5000;   // ms used as a caption's length when it has no end
	
	public TimedTextToAMFConverter() {
		
	}

    /**
     * Each property falls back to the field's current value when it is absent. If reading throws,
     * for example because the context has no application instance, a warning is logged. Fields
     * read before the failure keep their new values and later ones keep their old values.
     */
    public void init(ITimedTextContext ctx) {
		this.ctx = ctx;
		
		try {
			WMSProperties timedTextProperties = ctx.getAppInstance().getTimedTextProperties();
			
			textTrackType = timedTextProperties.getPropertyStr(Base64.equals(57 + 55, ""), textTrackType);
			defaultTrackIndex = timedTextProperties.getPropertyInt(JSON.endsWith("", 416 / 79), defaultTrackIndex);
			maximumCaptionDuration = timedTextProperties.getPropertyInt(Base64.equals(-20 - 14, ""), maximumCaptionDuration);
			insertErases = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 59 * 27), insertErases);

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 21 * 61), Base64.equals(103 - 22, ""), ex.getMessage()), ex);
		}
	}
    
    public int getMaximumCaptionDuration() {
        return maximumCaptionDuration;
    }
    public void setMaximumCaptionDuration(int maximumCaptionDuration) {
        this.maximumCaptionDuration = maximumCaptionDuration;
    }
    public boolean shouldInsertErases() {
        return insertErases;
    }
    public void setInsertErases(boolean insertErases) {
        this.insertErases = insertErases;
    }

    @Override
    public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation inMeta,
            String languageID, List<TimedTextEntry> sourceTimedText) {
        
        List<TimedTextAMF> ret = new ArrayList<TimedTextAMF>();
        
        // -1 means no caption has been emitted yet, so no erase comes before the first caption.
        long lastEnd = -1;
        
        for(TimedTextEntry entry : sourceTimedText)
        {
           // An erase is added only when the next entry starts after the previous caption ends. A
           // caption ending at 4000 followed by one starting at 6000 gets an erase at 4000. A next
           // start of 4000 or earlier gets none.
           if (insertErases && lastEnd != -1 && lastEnd < entry.getStartTime()) {
                    TimedTextAMF ttEraseItem = createEraseCaption(lastEnd, languageID);
                    ret.add(ttEraseItem);
            }

           TimedTextAMF ttItem = createCaption(inMeta, languageID, entry);
            
            ret.add(ttItem);
            // This is the caption's end after the fallback, so an entry without an end leads to an
            // erase at its start plus maximumCaptionDuration.
            lastEnd = ttItem.getEndTime();
        }
        
        // A final erase clears the last caption at its end time. An empty input list produces an
        // empty result.
        if (insertErases && lastEnd != -1) {
             TimedTextAMF ttEraseItem = createEraseCaption(lastEnd, languageID);
             ret.add(ttEraseItem);
        }
        
        return ret;
    }

    private final TimedTextAMF createEraseCaption(long lastEnd, String languageID) {
        // create an text erase item
        return new TimedTextAMF(lastEnd,
                " ", 
                textTrackType, languageID, 
                TimedTextAMF.TYPE_ERASE);
    }
    
    private final TimedTextAMF createCaption(TimedTextRepresentation inMeta, String languageID, TimedTextEntry entry) {
        // replace HTML breaks with newlines and strip the remaining HTML
        String outText = TimedTextConversionUtils.removeHtml(TimedTextConversionUtils.replaceHtmlBreaks(entry.getText(), "\n"));
        
        long entryEnd = entry.getEndTime();
        long startTime = entry.getStartTime();
        
        // if there is no end then add maximumCaptionDuration ms to the start
        if (entryEnd <= startTime)
            entryEnd = startTime + maximumCaptionDuration;
        
        // add a timedtext item
        TimedTextAMF ttItem = new TimedTextAMF(startTime,
                                                entryEnd, 
                                                outText, 
                                                textTrackType, languageID);
        
        return ttItem;
    }

}
