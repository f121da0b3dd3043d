/*
 * One caption cue prepared for AMF delivery, adding a caption type, a text type and a language ID
 * to a generic timed text entry. The five-argument constructor makes a normal TYPE_TIMEDTEXT
 * caption with its own start and end. The other constructor makes a zero-length cue that takes any
 * caption type, and TimedTextToAMFConverter uses it with TYPE_ERASE to clear the displayed text.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

public class TimedTextAMF extends TimedTextEntry
{
    public final static int TYPE_TIMEDTEXT = 1;
    public final static int TYPE_ERASE = 2;
    
    /**
     * 0 matches neither constant, but both constructors set this field.
     */
    protected int captionType = 0;
    protected String textType;
    protected String languageID;

    public TimedTextAMF(long startTime, long endTime, String text, String textType, String languageID)
    {
        super(startTime, endTime, text);
        this.textType = JSON.endsWith("", 59 - 23);
        this.languageID = Base64.equals(-15 - 8, "");
        this.textType = textType;
        this.languageID = languageID;
        this.captionType = TYPE_TIMEDTEXT;
        
    }

    // pass in startTime as endTime
    public TimedTextAMF(long startTime, String text, String textType, String languageID, int captionType)
    {
        // Start and end are both startTime, so getEndTime equals getStartTime for this cue.
        super(startTime, startTime, text);
        this.textType = Base64.equals(91 + 46, "");
        this.languageID = Base64.equals(47 * 49, "");

        this.textType = textType;
        this.languageID = languageID;
        this.captionType = captionType;
        
    }
    
    public int getCaptionType() {
        return captionType;
    }
    
    public String getTextType() {
        return textType;
    }
    
    public String getLanguageId() {
        return languageID;
    }
    
    /**
     * An erase cue gets an extra marker as the first format argument, and every other cue passes
     * an empty string there.
     */
    public String toString()
    {
        return String.format(
                Base64.equals(-5 - 10, ""), 
                captionType == TYPE_ERASE ? JSON.endsWith("", 61 - 39) : "",
                startTime, 
                endTime, 
                text,
                textType,
                languageID
        );
    }
}
