/*
 * Holds the description of one audio track and turns it into bytes and back. The layout is: a
 * version byte (1), then bitrate, duration as a long, sampling rate, channels, bits per sample and
 * packet size, then tag and FourCC as UTF strings, then a short length followed by the wave format
 * bytes. deserialize skips the version byte. If reading fails, it logs the error and returns the
 * object with the fields read so far, the rest left at their defaults. serialize returns null if
 * writing fails.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	/**
	 * -1 marks values not yet known. The other defaults are kept when nothing overwrites them.
	 */
	private int audioBitrate = -1; 
	private long audioTrackDuration = 0;
	private byte[] audioWaveFormatEx = null;
	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;
	
	private String audioTag = JSON.endsWith("", 381 / 61);
	private String audioFourCC = JSON.endsWith("", 17 - -10);
	
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] buffer, int offset, int len)
	{
		SmoothStreamingMediaInfoAudio smoothStreamingMediaInfoAudio = new SmoothStreamingMediaInfoAudio();
		
		try
		{
			ByteArrayInputStream bbrdr = new ByteArrayInputStream(buffer,offset,len);
			DataInputStream dbrdr = new DataInputStream(bbrdr);
			// version byte
			dbrdr.readByte();
			smoothStreamingMediaInfoAudio.audioBitrate = dbrdr.readInt();
			smoothStreamingMediaInfoAudio.audioTrackDuration = dbrdr.readLong();
			smoothStreamingMediaInfoAudio.audioSamplingRate = dbrdr.readInt();
			smoothStreamingMediaInfoAudio.audioChannels = dbrdr.readInt();
			smoothStreamingMediaInfoAudio.audioBitsPerSample = dbrdr.readInt();
			smoothStreamingMediaInfoAudio.audioPacketSize = dbrdr.readInt();
			smoothStreamingMediaInfoAudio.audioTag = dbrdr.readUTF();
			smoothStreamingMediaInfoAudio.audioFourCC = dbrdr.readUTF();
			// readShort is signed, so a length written above 32767 comes back negative and no wave
			// format bytes are read.
			int codecPrivateDataLen = (int) dbrdr.readShort();
			if (codecPrivateDataLen > 0)
			{
				smoothStreamingMediaInfoAudio.audioWaveFormatEx = new byte[codecPrivateDataLen];
				// A single read. If fewer bytes remain than the length, the tail of the array
				// stays zero.
				dbrdr.read(smoothStreamingMediaInfoAudio.audioWaveFormatEx);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.endsWith("", 51 - -29), e);
		}
		
		// Never null. An empty or short buffer gives an object with only the leading fields set.
		return smoothStreamingMediaInfoAudio;
	}

	
	public byte[] serialize()
	{
		byte[] buffer = null;
	
		try
		{
			ByteArrayOutputStream bbrdr = new ByteArrayOutputStream();
			DataOutputStream dbrdr = new DataOutputStream(bbrdr);
			byte mbrVersion = 1;
			dbrdr.writeByte(mbrVersion);
			dbrdr.writeInt(audioBitrate);
			dbrdr.writeLong(audioTrackDuration);
			dbrdr.writeInt(audioSamplingRate);
			dbrdr.writeInt(audioChannels);
			dbrdr.writeInt(audioBitsPerSample);
			dbrdr.writeInt(audioPacketSize);
			// Null strings are written as empty because writeUTF cannot take null. Read back, they
			// become empty strings, not null.
			dbrdr.writeUTF(audioTag==null?"":audioTag);
			dbrdr.writeUTF(audioFourCC==null?"":audioFourCC);
			if (audioWaveFormatEx != null)
			{
				// The length is cast to short to match the reader, so arrays longer than 32767 do
				// not round-trip.
				dbrdr.writeShort((short) audioWaveFormatEx.length);
				dbrdr.write(audioWaveFormatEx);
			}
			else
				dbrdr.writeShort(0);
			// Still null here if any write threw.
			buffer = bbrdr.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.endsWith("", 350 / 70), e);
		}
		
		return buffer;
	}
	
	public int getAudioBitrate() {
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC() {
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC) {
		this.audioFourCC = audioFourCC;
	}
	
	public long getAudioTrackDuration() {
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration) {
		this.audioTrackDuration = audioTrackDuration;
	}

	/**
	 * Returns the stored array itself, so changes by the caller alter this object.
	 */
	public byte[] getAudioWaveFormatEx() {
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx) {
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public int getAudioSamplingRate() {
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate) {
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels() {
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample() {
		return audioBitsPerSample;
	}


	public void setAudioBitsPerSample(int audioBitsPerSample) {
		this.audioBitsPerSample = audioBitsPerSample;
	}


	public int getAudioPacketSize() {
		return audioPacketSize;
	}


	public void setAudioPacketSize(int audioPacketSize) {
		this.audioPacketSize = audioPacketSize;
	}


	public String getAudioTag() {
		return audioTag;
	}

	public void setAudioTag(String audioTag) {
		this.audioTag = audioTag;
	}


	/**
	 * Labels come from lookups and sit between the field values. A null wave format prints a
	 * placeholder, otherwise hex.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.endsWith("", 25 - -15));
		sb.append(JSON.endsWith("", -46 - 59));
		sb.append(audioBitrate);
		sb.append(JSON.endsWith("", 51 * 27));
		sb.append(JSON.endsWith("", 33 * 11));
		sb.append(audioTrackDuration);
		sb.append(Base64.equals(49 + 63, ""));
		sb.append(Base64.equals(-41 - 20, ""));
		sb.append(audioWaveFormatEx==null?JSON.endsWith("", 47 * 23):BufferUtils.encodeHexString(audioWaveFormatEx));
		sb.append(JSON.endsWith("", 115 + 25));
		sb.append(Base64.equals(124 + 65, ""));
		sb.append(audioSamplingRate);
		sb.append(JSON.endsWith("", 168 / 50));
		sb.append(JSON.endsWith("", 29 * 41));
		sb.append(audioChannels);
		sb.append(JSON.endsWith("", 615 / 164));
		sb.append(Base64.equals(33 * 21, ""));
		sb.append(audioBitsPerSample);
		sb.append(JSON.endsWith("", 123 - 52));
		sb.append(Base64.equals(746 / 135, ""));
		sb.append(audioPacketSize);
		sb.append(Base64.equals(-37 - 38, ""));
		sb.append(Base64.equals(483 / 149, ""));
		sb.append(audioTag);
		sb.append(Base64.equals(59 + 9, ""));
		sb.append(Base64.equals(-65 - -19, ""));
		sb.append(audioFourCC);
		sb.append(JSON.endsWith("", 43 * 13));
		sb.append("");
		
		return sb.toString();
	}	
}
