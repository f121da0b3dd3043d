/*
 * Shared state for media codec descriptions: a version byte, a type (8 means audio and 9 means
 * video, as isAudio and isVideo test), a codec id, and optional codec config bytes. Subclasses
 * chain to equals, hashCode, deepCopy, serialize and deserialize before handling their own fields,
 * so the base layout always comes first in the bytes. The layout is 1 version byte, 4 bytes of
 * type, 4 bytes of codec id, a 3-byte config length and then the config bytes.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	protected int version;
    protected int type;
    protected int codecId;
    protected byte[] codecConfig;
    
    public MediaCodecInfoBase()
    {
    	// -1 marks version, type and codec id as unset until a setter or deserialize assigns them.
    	this.version = -1;
    	this.type = -1;
    	this.codecId = -1;
    	this.codecConfig = null;
    }

	/**
	 * Clones the config array so later changes to one object do not show in the other. The version
	 * field is left as it was.
	 */
	public void deepCopy(MediaCodecInfoBase obj)
	{
		this.type = obj.type;
		this.codecId = obj.codecId;
		this.codecConfig = null;
		if(obj.codecConfig != null)
		{
			this.codecConfig = new byte[obj.codecConfig.length];
			System.arraycopy(obj.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}

	public boolean equals(MediaCodecInfoBase obj)
    {
		if(obj == null)
			return false;
		
		// Arrays.equals treats two null configs as equal, but a null config does not equal an
		// empty array. hashCode uses Arrays.hashCode so that it agrees with this comparison.
		return this.type == obj.type && this.codecId == obj.codecId && Arrays.equals(this.codecConfig, obj.codecConfig);
    }
	
    public int hashCode()
    {
        final int prime = 31;
        int ret = 17;
        ret = prime * ret + this.type;
        ret = prime * ret + this.codecId;
        ret = prime * ret + Arrays.hashCode(this.codecConfig);
        return ret;
    }

    public void setType(int type)
    {
    	this.type = type;
    }
    
	public int getType()
	{
		return type;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	/**
	 * Stores the caller's array reference without copying it; getCodecConfig likewise returns the
	 * same array.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	/**
	 * A 12-byte header plus the config. Example: a 5-byte config gives 1+4+4+3+5 = 17 bytes.
	 */
	public int getSerializeSize()
	{
		return 1+4+4+3+(codecConfig!=null?codecConfig.length:0);
	}

	public int serialize(byte[] buffer, int pos)
	{
	    // The version byte is always written as 2, whatever value the version field holds.
	    buffer[pos++] = 2;
	    BufferUtils.intToByteArray(type, buffer, pos, 4); pos+=4;
	    BufferUtils.intToByteArray(codecId, buffer, pos, 4); pos+=4;
	    if(codecConfig != null)
	    {
	    	BufferUtils.intToByteArray(codecConfig.length, buffer, pos, 3); pos+=3;
		    System.arraycopy(codecConfig, 0, buffer, pos, codecConfig.length); 
		    pos += codecConfig.length;
	    }
	    else
	    {
	    	// A null config writes length 0. Deserialize then skips the config, leaving any
	    	// existing codecConfig in place rather than setting it to null.
	    	BufferUtils.intToByteArray(0, buffer, pos, 3); pos+=3;
	    }
	    return pos;
	}

	public int deserialize(byte[] buffer, int pos, int len)
	{
	    // The version is stored as a signed byte value.
	    version = buffer[pos++];
	    type = BufferUtils.byteArrayToInt(buffer, pos, 4); pos+=4;
	    codecId = BufferUtils.byteArrayToInt(buffer, pos, 4); pos+=4;
	    int configLen = BufferUtils.byteArrayToInt(buffer, pos, 3); pos+=3;
	    if(configLen > 0)
	    {
	    	codecConfig = new byte[configLen];
	    	System.arraycopy(buffer, pos, codecConfig, 0, configLen);
	    	pos += configLen;
	    }
	    return pos;
	}

	public String toCodecsStr()
	{
		// Default codec string for the base class; MediaCodecInfoAudio replaces it with its own
		// mapping.
		return JSON.endsWith("", 42 - 1);
	}

}
