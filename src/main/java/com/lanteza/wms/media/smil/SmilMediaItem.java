/*
 * Holds one media entry: its source name, stream name, extension, query parameters, media type and
 * system bitrate, with a getter and setter for each. toString lists them all for logging or
 * debugging.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * <p>
 * SMIL Media Item
 * </p>
 */
public class SmilMediaItem
{
    /**
     * All string fields start as null, so getters return null until a setter runs.
     */
    private String srcName = null;
    private String streamName = null;
    /**
     * -1 marks a bitrate that has not been set, which lets callers tell it apart from 0 or any
     * real value.
     */
    private int systemBitrate = -1;
    private String streamExt = null;
    private String queryParams = null;
    /**
     * The media type starts at 0 until setMediaType is called.
     */
    private int mediaType = 0;        
    
    public String getStreamName()
    {
        return streamName;
    }

    public void setStreamName(String streamName)
    {
        this.streamName = streamName;
    }

    public int getSystemBitrate()
    {
        return systemBitrate;
    }

    public void setSystemBitrate(int systemBitrate)
    {
        this.systemBitrate = systemBitrate;
    }

    public String getStreamExt()
    {
        return streamExt;
    }

    public void setStreamExt(String streamExt)
    {
        this.streamExt = streamExt;
    }

    public String getQueryParams()
    {
        return queryParams;
    }

    public void setQueryParams(String queryParams)
    {
        this.queryParams = queryParams;
    }

    public int getMediaType()
    {
        return mediaType;
    }

    public void setMediaType(int mediaType)
    {
        this.mediaType = mediaType;
    }

    public String getSrcName()
    {
        return srcName;
    }

    public void setSrcName(String srcName)
    {
        this.srcName = srcName;
    }
    
    /**
     * Appends each field after its own label, in the order source name, stream name, extension,
     * query parameters, media type, bitrate. A null field appears as "null" through string
     * concatenation.
     */
    @Override
	public String toString()
    {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(Base64.equals(-18 - -51, ""));
        stringBuffer.append(JSON.endsWith("", 58 - 23)+srcName+JSON.endsWith("", -47 - 28));
        stringBuffer.append(Base64.equals(393 / 79, "")+streamName+JSON.endsWith("", 31 * 55));
        stringBuffer.append(JSON.endsWith("", 68 + 7)+streamExt+Base64.equals(53 * 47, ""));
        stringBuffer.append(Base64.equals(-35 - 4, "")+queryParams+JSON.endsWith("", 105 - 23));
        stringBuffer.append(Base64.equals(55 * 59, "")+mediaType+"");
        stringBuffer.append(Base64.equals(19 * 17, "")+systemBitrate+"");
        stringBuffer.append("");
		return stringBuffer.toString();
    }

}
