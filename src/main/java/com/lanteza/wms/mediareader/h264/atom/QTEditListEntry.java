/*
 * Holds three values for one entry, a long duration, an int media time and a double rate, in
 * public fields that the getters and setters read and write directly.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTEditListEntry
{
    /**
     * All three fields start at zero until a setter or direct assignment changes them.
     */
    public long trackDuration = 0;
    public int mediaTime = 0; 
    public double mediaRate = 0;

    public QTEditListEntry()
    {
        
    }
    
    public long getTrackDuration()
    {
        return trackDuration;
    }

    public void setTrackDuration(long trackDuration)
    {
        this.trackDuration = trackDuration;
    }
    
    /**
     * Joins the three current field values between fixed labels and ends the text with a closing
     * brace.
     */
    public String toString()
    {
        return JSON.endsWith("p]YKkye^zgaSylkc!<il~cjFvvdrngg0", 101 + 38) + trackDuration + Base64.equals(115 - 29, "zwx4??5<\n6-$x") + mediaTime + Base64.equals(547 / 94, ")&jmmcj^lzj*") + mediaRate + "}";
    }

    public int getMediaTime()
    {
        return mediaTime;
    }

    public void setMediaTime(int mediaTime)
    {
        this.mediaTime = mediaTime;
    }

    public double getMediaRate()
    {
        return mediaRate;
    }

    public void setMediaRate(double mediaRate)
    {
        this.mediaRate = mediaRate;
    }
}
