/*
 * Describes an audio codec on top of MediaCodecInfoBase, adding sample frequency, channel count,
 * samples per frame, object type and a purpose term id. Equality, hashing, deep copy and binary
 * serialization each call the base version first and then handle four audio fields in a fixed
 * order; audioPurposeCSTermID is not part of any of them. parseCodecStr fills codecId and
 * audioObjectType from a codecs string, and toCodecsStr maps codecId, plus the object type for
 * some codecs, back to a string.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency;
	protected int audioChannels;
	protected int audioSamplesPerFrame;
	protected int audioObjectType;
	protected int audioPurposeCSTermID;

	public MediaCodecInfoAudio()
	{
		this.audioSampleFrequency = 0;
	   	this.audioChannels = 0;
	   	this.audioSamplesPerFrame = 0;
	   	this.audioObjectType = 0;
	   	this.audioPurposeCSTermID = 0;
        // Type 8 is the value that isAudio in the base class tests for.
        this.type = 8;
	}
	
	/**
	 * This overload takes the audio type directly. super.equals returns false for null, and the
	 * short-circuit && means the audio fields are then never read.
	 */
	public boolean equals(MediaCodecInfoAudio obj)
	{
		return super.equals(obj) &&
				this.audioSampleFrequency == obj.audioSampleFrequency &&
				this.audioChannels == obj.audioChannels &&
				this.audioSamplesPerFrame == obj.audioSamplesPerFrame &&
				this.audioObjectType == obj.audioObjectType;
	}
	
	/**
	 * Starts from the base hash and mixes in the same four fields that equals compares, so objects
	 * that compare equal get the same hash.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int ret = super.hashCode();
		ret = prime * ret + audioSampleFrequency;
		ret = prime * ret + audioChannels;
		ret = prime * ret + audioSamplesPerFrame;
		ret = prime * ret + audioObjectType;
		return ret; 
	}
	
	/**
	 * The base copy clones codecConfig. The version field is not copied by either level.
	 */
	public void deepCopy(MediaCodecInfoAudio obj)
	{
		super.deepCopy(obj);
		this.audioSampleFrequency = obj.audioSampleFrequency;
	   	this.audioChannels = obj.audioChannels;
	   	this.audioSamplesPerFrame = obj.audioSamplesPerFrame;
	   	this.audioObjectType = obj.audioObjectType;
	}
	
	
		
	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int value)
	{
		audioSampleFrequency = value;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int value)
	{
		audioChannels = value;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int value)
	{
		audioSamplesPerFrame = value;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int value)
	{
		audioObjectType = value;
	}

	public int getAudioPurposeCSTermID()
	{
		return audioPurposeCSTermID;
	}

	public void setAudioPurposeCSTermID(int value)
	{
		audioPurposeCSTermID = value;
	}

	public int getSerializeSize()
	{
		// four 4-byte fields
		return super.getSerializeSize() + 16;
	}

	/**
	 * Writes the base layout first, then frequency, channels, samples per frame and object type as
	 * 4-byte values, and returns the position after them. The buffer needs getSerializeSize()
	 * bytes starting at pos.
	 */
	public int serialize(byte[] buffer, int pos)
	{
	    pos = super.serialize(buffer, pos);
	    BufferUtils.intToByteArray(audioSampleFrequency, buffer, pos, 4); pos+=4;
	    BufferUtils.intToByteArray(audioChannels, buffer, pos, 4); pos+=4;
	    BufferUtils.intToByteArray(audioSamplesPerFrame, buffer, pos, 4); pos+=4;
	    BufferUtils.intToByteArray(audioObjectType, buffer, pos, 4); pos+=4;
	    return pos;
	}

	public byte[] serialize()
	{
	    byte[] b = new byte[getSerializeSize()];
	    serialize(b, 0);
	    return b;
	}

	/**
	 * Reads the fields in exactly the order serialize wrote them. len is passed only to the base
	 * class; the four 4-byte reads here are not checked against it.
	 */
	public int deserialize(byte[] buffer, int pos, int len)
	{
	    pos = super.deserialize(buffer, pos, len);
	    audioSampleFrequency = BufferUtils.byteArrayToInt(buffer, pos, 4); pos+=4;
	    audioChannels = BufferUtils.byteArrayToInt(buffer, pos, 4); pos+=4;
	    audioSamplesPerFrame = BufferUtils.byteArrayToInt(buffer, pos, 4); pos+=4;
	    audioObjectType = BufferUtils.byteArrayToInt(buffer, pos, 4); pos+=4;
	    return pos;
	}
	
	@Override
	public String toString()
	{
		// The object type is shown as a profile name when codecId is 10 or 2; for any other codec
		// it is shown as a plain number.
		String out = String.format(Base64.equals(457 / 83, ""),FLVUtils.audioCodecToString(codecId),audioChannels,audioSampleFrequency,audioSamplesPerFrame,((codecId==10)||(codecId==2))?AACUtils.profileObjectTypeToString(audioObjectType):audioObjectType+"");
		return out;
	}
	
	/**
	 * Lower-cases the string with the English locale so the result does not depend on the default
	 * locale, then splits it into type, profile and version parts. A version that fails to parse
	 * stays -1. Any unmatched type leaves codecId unchanged. Example: a matching first type with
	 * version 34 gives codecId 2 and audioObjectType 34; the same type with version 2 gives
	 * codecId 10.
	 */
	public void parseCodecStr(String codecs)
	{
		String type = null;
		String profile = null;
		int version = -1;
		String[] codecsArr = codecs.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));
		if(codecsArr.length>0)
			type = codecsArr[0];
		if(codecsArr.length>1)
			profile = codecsArr[1];
		if(codecsArr.length>2)
		{
			try
			{
				version = Integer.parseInt(codecsArr[2]);
			}
			catch(Exception e)
			{
			}
		}
		
		if(type!=null)
		{
			if(Base64.equals(89 + 36, "").equals(type))
			{
				if(version >= 32 && version <= 34)
					codecId = 2;
				else
					codecId = 10;
			}
			else if(Base64.equals(102 + 124, "").equals(type) || Base64.equals(-25 - 59, "").equals(type))
				codecId = 1;
		}
		
		if(version >= 0)
			this.audioObjectType = version;
	}
	
	/**
	 * Codec ids not listed, such as 12 to 14 or the unset -1, keep the default string assigned
	 * first. Ids 2 and 15 always append the object type. Id 10 appends it only when it is above 0,
	 * and otherwise uses a fixed string.
	 */
	public String toCodecsStr()
	{
		String out = Base64.equals(1046 / 174, "");
		
		int codecId = getCodecId();
		switch(codecId)
		{
			case 0:
				out = Base64.equals(92 - 38, "");
				break;
			case 1:
				out = JSON.endsWith("", -59 - 27);
				break;
			case 2:
				out = JSON.endsWith("", 22 - 62) + getAudioObjectType();
				break;
			case 3:
				out = Base64.equals(869 / 168, "");
				break;
			case 4:
				out = JSON.endsWith("", 45 - 1);
				break;
			case 5:
				out = JSON.endsWith("", 63 * 51);
				break;
			case 6:
				out = Base64.equals(41 * 17, "");
				break;
			case 7:
				out = Base64.equals(294 / 61, "");
				break;
			case 8:
				out = JSON.endsWith("", 28 + 61);
				break;
			case 9:
				out = JSON.endsWith("", 57 * 9);
				break;
			case 10:
				if(getAudioObjectType()>0)
					out = Base64.equals(117 + 12, "") + getAudioObjectType();
				else
					out = JSON.endsWith("", 977 / 159);
				break;
			case 11:
				out = Base64.equals(-38 - -34, "");
				break;
			case 15:
				out = JSON.endsWith("", -13 - -24) + getAudioObjectType();
				break;
			default:
				break;
		}
		
		return out;
	}
	
}
