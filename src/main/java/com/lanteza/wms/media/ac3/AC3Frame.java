package com.lanteza.wms.media.ac3;

// header fields of one AC-3 (bsid <= 10) or E-AC-3 (bsid 11-16) sync frame
public class AC3Frame
{
	/**
	 * Indexed by fscod 0 to 2; fscod 3 selects the reduced table by fscod2, so callers must check
	 * before indexing.
	 */
	public static final int[] SAMPLE_RATES = {48000, 44100, 32000};
	public static final int[] SAMPLE_RATES_REDUCED = {24000, 22050, 16000};
	// full bandwidth channels by acmod
	public static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};

	public boolean eac3 = false;
	public int strmtyp = 0;
	public int substreamid = 0;
	public int fscod = 0;
	public int fscod2 = 0;
	public int frmsizecod = 0;
	public int numblkscod = 3;
	public int bsid = 0;
	public int bsmod = 0;
	public int acmod = 0;
	public int lfeon = 0;
	public int sampleRate = 0;
	public int frameSize = 0;
	public int bitRate = 0;
	/**
	 * Defaults of six blocks (numblkscod 3) of 256 samples, 6 × 256 = 1536.
	 */
	public int samplesPerFrame = 1536;
	// Dolby channel configuration bit mask (L, C, R, Ls, Rs, Cs ... LFE) of the audio_channel_configuration scheme
	public int channelLayout = 0;

	public int getChannels()
	{
		// acmod is masked to 3 bits to stay within the table. Example: acmod 7 with lfeon 1 gives
		// 5 + 1 = 6.
		return ACMOD_CHANNELS[acmod & 0x07] + lfeon;
	}

	public int getFrameSize()
	{
		return frameSize;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public boolean isEAC3()
	{
		return eac3;
	}

	// the frame starts an access unit: every AC-3 frame; for E-AC-3 the independent substream 0
	public boolean isKeyFrame()
	{
		return !eac3 || (strmtyp != 1 && substreamid == 0);
	}

	@Override
	public String toString()
	{
		return "{AC3Frame: eac3:" + eac3 + " sampleRate:" + sampleRate + " channels:" + getChannels() + " acmod:" + acmod + " lfe:" + lfeon + " frameSize:" + frameSize + " samplesPerFrame:" + samplesPerFrame + "}";
	}
}
