package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

/**
 * The AudioSampleEntry fields of an audio sample description (ISO/IEC 14496-12): the 20 bytes
 * after the data reference index (reserved, channel count, sample size, sample rate 16.16).
 */
public class QTWriterTrackCodecConfigAudio extends QTWriterTrackCodecConfig
{
	/** atom header (8), reserved (6), data reference index (2) */
	public static final int ENTRY_HEADER_SIZE = 16;
	public static final int AUDIO_ENTRY_SIZE = 20;

	private int audioChannelCount = 2;
	private int audioSampleRate = 44100;
	private int audioSampleSize = 16;

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public byte[] getBytes()
	{
		if (isPreFormatted())
			return super.getBytes();
		// Layout: reserved 8, channel count at 8, sample size at 10, pre_defined and reserved at
		// 12, sample rate at 16.
		byte[] buf = new byte[AUDIO_ENTRY_SIZE];
		// reserved (8) left 0
		BufferUtils.intToByteArray(audioChannelCount, buf, 8, 2);
		BufferUtils.intToByteArray(audioSampleSize, buf, 10, 2);
		// pre_defined (2), reserved (2) left 0
		long rate = audioSampleRate > 0xffff ? 0 : ((long)audioSampleRate << 16);
		BufferUtils.longToByteArray(rate, buf, 16, 4);
		return buf;
	}

	/** reads an audio sample entry atom; returns the offset after its AudioSampleEntry fields or 0 */
	public int parse(byte[] buffer)
	{
		if (buffer == null || buffer.length < ENTRY_HEADER_SIZE + AUDIO_ENTRY_SIZE)
			return 0;
		int pos = ENTRY_HEADER_SIZE;
		// Field offsets are relative to the end of the entry header.
		audioChannelCount = BufferUtils.byteArrayToInt(buffer, pos + 8, 2);
		audioSampleSize = BufferUtils.byteArrayToInt(buffer, pos + 10, 2);
		// Dropping the 16 fraction bits, 0xAC440000 gives 44100.
		audioSampleRate = (int)(BufferUtils.byteArrayToLong(buffer, pos + 16, 4) >> 16);
		return ENTRY_HEADER_SIZE + AUDIO_ENTRY_SIZE;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof QTWriterTrackCodecConfigAudio))
			return false;
		QTWriterTrackCodecConfigAudio other = (QTWriterTrackCodecConfigAudio)obj;
		// Sample size does not take part, so equal entries may differ in it; hashCode uses the
		// same two fields.
		return audioChannelCount == other.audioChannelCount && audioSampleRate == other.audioSampleRate;
	}

	public int hashCode()
	{
		return audioChannelCount * 31 + audioSampleRate;
	}
}
