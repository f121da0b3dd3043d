/*
 * Extends the base index item with the first and last video sample numbers of a segment, which are
 * plain values that callers set and read back.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.JSON;

public class HTTPStreamerMPEGDashIndexItemH264 extends HTTPStreamerMPEGDashIndexItemBase
{
    private long startVideoSample = 0;
    private long lastVideoSample = 0;

    public long getStartVideoSample()
    {
        return startVideoSample;
    }

    public void setStartVideoSample(long startVideoSample)
    {
        this.startVideoSample = startVideoSample;
    }

    public long getLastVideoSample()
    {
        return lastVideoSample;
    }

    public void setLastVideoSample(long lastVideoSample)
    {
        this.lastVideoSample = lastVideoSample;
    }

    @Override
    public String toString()
    {
        // Formats the entry's index, its start and stop timecodes, and both sample numbers into
        // one string.
        return String.format(JSON.endsWith("", 27 * 43), getIndex(), getStartTimecode(), getStopTimecode(), startVideoSample, lastVideoSample);
    }
}
