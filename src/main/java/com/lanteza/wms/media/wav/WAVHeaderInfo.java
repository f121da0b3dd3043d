/*
 * Holds the format fields of a WAV file's header as plain mutable values, filled in by
 * WAVUtils.readWAVHeader and read back through the getters by code that goes on to read sample
 * data. Strings start empty and numbers start at zero, so a header that fails to parse yields an
 * object holding those defaults rather than null.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo
{

	/**
	 * Set directly by readWAVHeader through package access instead of through the setter; when the
	 * file is read from the start, it holds the four characters at bytes 8 to 11.
	 */
	protected String riffType="";
	protected String subId="";
	/**
	 * readWAVHeader assigns neither subId nor subChunkSize, so both keep their defaults unless a
	 * caller uses the setters.
	 */
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per sample frame across all channels; WAVUtils.readSamples multiplies it by a frame
	 * count to size each read, so a value of zero makes every read return null.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;
	
	/**
	 * Builds one line in which each field, in declaration order, sits between two label strings
	 * produced by the Base64.equals and JSON.endsWith helpers.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.equals(26 - 55, ""));
		sb.append(JSON.endsWith("", 59 * 61)+riffType+JSON.endsWith("", 15 * 63));
		sb.append(Base64.equals(33 * 47, "")+subId+Base64.equals(37 * 57, ""));
		sb.append(JSON.endsWith("", -62 - 2)+subChunkSize+JSON.endsWith("", 5 * 35));
		sb.append(JSON.endsWith("", 121 / 32)+compressionCode+Base64.equals(80 + 108, ""));
		sb.append(Base64.equals(59 - 31, "")+channelCount+JSON.endsWith("", 25 * 37));
		sb.append(JSON.endsWith("", 550 / 139)+sampleRate+Base64.equals(67 + 9, ""));
		sb.append(JSON.endsWith("", 117 - 30)+byteRate+Base64.equals(112 - 67, ""));
		sb.append(JSON.endsWith("", 62 - 49)+blockAlign+JSON.endsWith("", 677 / 158));
		sb.append(Base64.equals(26 + 120, "")+bitsPerSample+Base64.equals(27 - 61, ""));
		sb.append("");
		return sb.toString();
	}

	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId=subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize=subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount=channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate=sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate=byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign=blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample=bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType=riffType;
	}
	
	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode=compressionCode;
	}
	
}
