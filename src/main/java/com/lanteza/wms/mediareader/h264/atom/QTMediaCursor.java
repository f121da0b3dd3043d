package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * Walks the samples of one track through its sample tables (stts, stsz, stsc, stco/co64, stss,
 * ctts): for the current sample it gives the file location, size, decode time, composition
 * offset, sample description and whether it is a sync sample. Samples are numbered from 0.
 * Stepping forward is incremental; moveToSample positions anywhere.
 */
public class QTMediaCursor
{
	private final QTAtomtrak trak;
	private final long timescale;

	private IFastIntBuffer stts = null;
	private IFastIntBuffer stsz = null;
	private long constSampleSize = 0;
	private IFastIntBuffer stsc = null;
	private IFastLongBuffer stco = null;
	private IFastLongBuffer stss = null;
	private IFastIntBuffer ctts = null;
	private long sampleCount = 0;

	// current sample
	private int sample = -1;
	private long size = 0;
	private long fileLoc = 0;

	// time to sample position
	private int sttsIndex = 0;
	private long sttsFirstSample = 0;
	private long sttsFirstTime = 0;

	// sample to chunk position
	private int stscIndex = 0;
	private int chunk = 0;
	private long chunkFirstSample = 0;
	private int samplesPerChunk = 0;
	private int sampleDesc = 0;

	// composition offset position
	private int cttsIndex = 0;
	private long cttsFirstSample = 0;

	// first sync sample entry at or after the current sample
	private int stssIndex = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		this.trak = trak;
		long ts = 0;
		QTAtomstbl stbl = null;
		if (trak != null && trak.getMdiaAtom() != null)
		{
			ts = trak.getMdiaAtom().getTimescale();
			if (trak.getMdiaAtom().getMinfAtom() != null)
				stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		}
		// A missing or zero timescale falls back to 1000 so the millisecond conversions never
		// divide by zero.
		this.timescale = ts > 0 ? ts : 1000;

		if (stbl != null)
		{
			stts = stbl.getTimeToSample();
			stsz = stbl.getSampleSizes();
			constSampleSize = stbl.getSampleSize();
			stsc = stbl.getSampleToChunk();
			stco = stbl.getChunkOffsets();
			stss = stbl.getSyncSamples();
			ctts = stbl.getCttsValues();
			// An empty stss is treated like none: every sample is a sync sample.
			if (stss != null && stss.length() <= 0)
				stss = null;

			// Without stts, stsc and a non-empty stco the count stays 0 and the cursor stays
			// invalid at sample -1.
			if (stts != null && stsc != null && stco != null && stsc.length() > 0 && stco.length() > 0)
			{
				if (stsz != null)
					sampleCount = stsz.length();
				else if (constSampleSize > 0)
				{
					// With a constant size and no stsz, the count is the sum of the stts run
					// counts, read unsigned.
					for (int i = 0; i < stts.length(); i++)
						sampleCount += stts.get(i, 0) & 0xffffffffL;
				}
			}
		}

		if (sampleCount > 0)
			moveToSample(0);
	}

	public QTAtomtrak getTrak()
	{
		return trak;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	/** the current sample, or getSampleCount() after the last one */
	public long getSample()
	{
		return sample;
	}

	public boolean isValid()
	{
		return sample >= 0 && sample < sampleCount;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		return size;
	}

	/** 0 based index of the sample description (stsd entry) of the current sample */
	public int getSampleDesc()
	{
		return sampleDesc;
	}

	/** decode time of the current sample in the track timescale */
	public long getTimecode()
	{
		if (stts == null || sttsIndex >= stts.length())
			return sttsFirstTime;
		// Example: a run starting at sample 10, time 3000, delta 1001 puts sample 12 at 5002.
		return sttsFirstTime + (sample - sttsFirstSample) * (long)stts.get(sttsIndex, 1);
	}

	public long getTimeMillis()
	{
		return timecodeToMillis(getTimecode());
	}

	/** decode duration of the current sample in the track timescale */
	public int getSampleDuration()
	{
		if (stts == null || sttsIndex >= stts.length())
			return 0;
		return stts.get(sttsIndex, 1);
	}

	/** composition time offset of the current sample in the track timescale */
	public int getCTTS()
	{
		if (ctts == null || cttsIndex >= ctts.length())
			return 0;
		return ctts.get(cttsIndex, 1);
	}

	public int getCTTSMillis()
	{
		// Truncates; an offset of 2002 at timescale 30000 gives 66 ms.
		return (int)((getCTTS() * 1000L) / timescale);
	}

	public boolean isKeyFrame()
	{
		if (stss == null)
			return true;
		// stss holds 1 based sample numbers, so it is compared with sample + 1.
		return stssIndex < stss.length() && stss.get(stssIndex) == sample + 1;
	}

	private long sampleSize(long n)
	{
		if (stsz != null)
			return stsz.get((int)n) & 0xffffffffL;
		return constSampleSize;
	}

	/** positions on sample n; false (and no change) if there is no such sample */
	public boolean moveToSample(int n)
	{
		if (n < 0 || n >= sampleCount)
			return false;

		// time to sample
		int sIndex = 0;
		long sFirst = 0;
		long sTime = 0;
		int sttsLen = stts.length();
		while (sIndex < sttsLen)
		{
			long count = stts.get(sIndex, 0) & 0xffffffffL;
			if (n < sFirst + count)
				break;
			sFirst += count;
			sTime += count * stts.get(sIndex, 1);
			sIndex++;
		}

		// sample to chunk
		int numChunks = stco.length();
		int cIndex = 0;
		long sampleBase = 0;
		int foundChunk = -1;
		long foundChunkFirst = 0;
		int spc = 0;
		int desc = 0;
		int stscLen = stsc.length();
		while (cIndex < stscLen)
		{
			// stsc first chunk numbers are 1 based; each entry runs to the next entry's first
			// chunk, or to the end of stco.
			int firstChunk = stsc.get(cIndex, 0) - 1;
			int nextFirstChunk = (cIndex + 1 < stscLen) ? stsc.get(cIndex + 1, 0) - 1 : numChunks;
			int entrySpc = stsc.get(cIndex, 1);
			if (nextFirstChunk > numChunks)
				nextFirstChunk = numChunks;
			// Example: chunks 0 to 2 at 5 per chunk hold 15 samples; sample 7 is in chunk 1, whose
			// first sample is 5.
			long samplesInEntry = (long)Math.max(0, nextFirstChunk - firstChunk) * entrySpc;
			if (entrySpc > 0 && n < sampleBase + samplesInEntry)
			{
				foundChunk = firstChunk + (int)((n - sampleBase) / entrySpc);
				foundChunkFirst = sampleBase + (long)(foundChunk - firstChunk) * entrySpc;
				spc = entrySpc;
				desc = stsc.get(cIndex, 2);
				break;
			}
			sampleBase += samplesInEntry;
			cIndex++;
		}
		if (foundChunk < 0 || foundChunk >= numChunks)
			return false;

		long loc = stco.get(foundChunk);
		// The offset within the chunk is the sum of the sizes of the earlier samples in it.
		for (long s = foundChunkFirst; s < n; s++)
			loc += sampleSize(s);

		// composition offsets
		int tIndex = 0;
		long tFirst = 0;
		if (ctts != null)
		{
			int cttsLen = ctts.length();
			while (tIndex < cttsLen)
			{
				long count = ctts.get(tIndex, 0) & 0xffffffffL;
				if (n < tFirst + count)
					break;
				tFirst += count;
				tIndex++;
			}
		}

		// sync samples
		int kIndex = 0;
		if (stss != null)
		{
			int r = stss.binarySearchLong(n + 1);
			// A miss gives the insertion point, the first sync entry after sample n.
			kIndex = r >= 0 ? r : -(r + 1);
		}

		// State is assigned only here, so a false return leaves the cursor where it was.
		sample = n;
		sttsIndex = sIndex;
		sttsFirstSample = sFirst;
		sttsFirstTime = sTime;
		stscIndex = cIndex;
		chunk = foundChunk;
		chunkFirstSample = foundChunkFirst;
		samplesPerChunk = spc;
		sampleDesc = Math.max(0, desc - 1);
		fileLoc = loc;
		cttsIndex = tIndex;
		cttsFirstSample = tFirst;
		stssIndex = kIndex;
		size = sampleSize(n);
		return true;
	}

	/** steps to the next sample; after the last one the cursor is past the end */
	public void moveNextSample()
	{
		if (sample + 1 >= sampleCount)
		{
			// Past the end, sample equals sampleCount so isValid is false; file location and table
			// positions are left as they were.
			sample = (int)sampleCount;
			size = 0;
			return;
		}

		long prevSize = size;
		sample++;

		// time to sample
		int sttsLen = stts.length();
		while (sttsIndex < sttsLen)
		{
			long count = stts.get(sttsIndex, 0) & 0xffffffffL;
			if (sample < sttsFirstSample + count)
				break;
			sttsFirstSample += count;
			sttsFirstTime += count * stts.get(sttsIndex, 1);
			sttsIndex++;
		}

		// sample to chunk
		if (sample >= chunkFirstSample + samplesPerChunk)
		{
			int stscLen = stsc.length();
			int numChunks = stco.length();
			chunk++;
			chunkFirstSample = sample;
			// Advance the stsc entry while the new chunk reaches the next entry's first chunk.
			while (stscIndex + 1 < stscLen && chunk >= stsc.get(stscIndex + 1, 0) - 1)
				stscIndex++;
			samplesPerChunk = stsc.get(stscIndex, 1);
			sampleDesc = Math.max(0, stsc.get(stscIndex, 2) - 1);
			if (chunk >= numChunks || samplesPerChunk <= 0)
			{
				// the tables describe fewer chunks than samples
				sample = (int)sampleCount;
				size = 0;
				return;
			}
			fileLoc = stco.get(chunk);
		}
		else
			fileLoc += prevSize;

		// composition offsets
		if (ctts != null)
		{
			int cttsLen = ctts.length();
			while (cttsIndex < cttsLen)
			{
				long count = ctts.get(cttsIndex, 0) & 0xffffffffL;
				if (sample < cttsFirstSample + count)
					break;
				cttsFirstSample += count;
				cttsIndex++;
			}
		}

		// sync samples
		if (stss != null)
		{
			int stssLen = stss.length();
			while (stssIndex < stssLen && stss.get(stssIndex) < sample + 1)
				stssIndex++;
		}

		size = sampleSize(sample);
	}

	/** steps back one sample; before the first one the cursor is invalid (sample -1) */
	public void movePrevSample()
	{
		if (sample - 1 < 0 || sampleCount <= 0)
		{
			sample = -1;
			size = 0;
			return;
		}
		// Clamped so a cursor past the end steps back to the last sample.
		int target = (int)Math.min(sample - 1, sampleCount - 1);
		moveToSample(target);
	}

	/** decode time (track timescale) of sample n */
	public long sampleToTimecode(long n)
	{
		if (stts == null)
			return 0;
		long first = 0;
		long time = 0;
		int len = stts.length();
		for (int i = 0; i < len; i++)
		{
			long count = stts.get(i, 0) & 0xffffffffL;
			int delta = stts.get(i, 1);
			if (n < first + count)
				return time + (n - first) * delta;
			first += count;
			time += count * delta;
		}
		return time;
	}

	/** the sample being decoded at timecode (track timescale), clamped to the track */
	public long timecodeToSample(long timecode)
	{
		// Timecodes at or before 0 map to sample 0.
		if (stts == null || sampleCount <= 0 || timecode <= 0)
			return 0;
		long first = 0;
		long time = 0;
		int len = stts.length();
		for (int i = 0; i < len; i++)
		{
			long count = stts.get(i, 0) & 0xffffffffL;
			int delta = stts.get(i, 1);
			long entryDuration = count * delta;
			if (timecode < time + entryDuration)
			{
				// Example: delta 1000 and timecode 2500 in a run starting at sample 0, time 0
				// gives sample 2; delta 0 gives the run's first sample.
				long n = first + (delta > 0 ? (timecode - time) / delta : 0);
				return Math.min(n, sampleCount - 1);
			}
			first += count;
			time += entryDuration;
		}
		// A timecode past the end clamps to the last sample.
		return sampleCount - 1;
	}

	public long millisToTimecode(long millis)
	{
		// Integer arithmetic truncates; 1500 ms at timescale 90000 is 135000.
		return (millis * timescale) / 1000;
	}

	public long timecodeToMillis(long timecode)
	{
		return (timecode * 1000) / timescale;
	}

	/**
	 * The sync sample for sample n: mode 1 the one at or before it, mode 2 the one at or after
	 * it, mode 3 the nearest in time; n itself for other modes or when every sample is a sync
	 * sample. Falls back to the other direction when there is none in the asked one.
	 */
	public long findKeySample(long n, int mode)
	{
		if (stss == null || n < 0)
			return n;
		int len = stss.length();
		int r = stss.binarySearchLong(n + 1);
		if (r >= 0)
			return n;
		int ins = -(r + 1);
		// prev and next are 0 based samples, or -1 when there is none in that direction.
		long prev = ins - 1 >= 0 && ins - 1 < len ? stss.get(ins - 1) - 1 : -1;
		long next = ins < len ? stss.get(ins) - 1 : -1;

		switch (mode)
		{
			case 1:
				return prev >= 0 ? prev : next;
			case 2:
				return next >= 0 ? next : prev;
			case 3:
			{
				if (prev < 0)
					return next;
				if (next < 0)
					return prev;
				long t = sampleToTimecode(n);
				long tPrev = sampleToTimecode(prev);
				long tNext = sampleToTimecode(next);
				// At equal distance the earlier sync sample wins.
				return (t - tPrev) <= (tNext - t) ? prev : next;
			}
			default:
				return n;
		}
	}

	public int getKeyFrameCount()
	{
		return stss != null ? stss.length() : (int)sampleCount;
	}

	/** the sample of the i-th sync sample */
	public long getKeyFrameSample(int i)
	{
		if (stss == null)
			return (i >= 0 && i < sampleCount) ? i : -1;
		if (i < 0 || i >= stss.length())
			return -1;
		return stss.get(i) - 1;
	}

	/** the sum of all sample sizes */
	public long getTotalTrackSize()
	{
		if (sampleCount <= 0)
			return 0;
		if (stsz != null)
			return stsz.getIntSum();
		return constSampleSize * sampleCount;
	}

	/** {sum of all sample sizes, largest sum of windowSize consecutive samples} */
	public long[] getTotalTrackSizeAndPeakSize(int windowSize)
	{
		if (sampleCount <= 0)
			return new long[] { 0, 0 };
		if (stsz != null)
			return stsz.getIntSumAndPeak(Math.max(1, windowSize));
		// With constant sizes, the peak is the size times the window, with the window clamped to
		// between 1 and sampleCount.
		return new long[] { constSampleSize * sampleCount, constSampleSize * Math.max(1, Math.min(windowSize, sampleCount)) };
	}
}
