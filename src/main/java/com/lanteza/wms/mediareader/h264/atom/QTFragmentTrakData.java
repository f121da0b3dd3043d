package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The samples of one track collected from all movie fragments (moof/traf/trun) of a fragmented
 * file: per sample duration, size, composition offset and sync flag, and one chunk per trun.
 * QTMediaContainer.flush() turns them into the sample tables of the track's stbl.
 */
public class QTFragmentTrakData
{
	/** a growable int array */
	static class IntList
	{
		/**
		 * Starts at 256 entries and doubles when full; size, not data.length, is the number of
		 * valid entries.
		 */
		int[] data = new int[256];
		int size = 0;

		void add(int value)
		{
			if (size >= data.length)
				data = Arrays.copyOf(data, data.length * 2);
			data[size++] = value;
		}

		int get(int index)
		{
			return data[index];
		}
	}

	/** one trun: its samples are contiguous in the file */
	static class Chunk
	{
		int firstSample;
		int sampleCount;
		int sampleDescIndex;
		/**
		 * -1 means the offset is not known yet; buildSampleTables stops at the first such chunk.
		 */
		long fileOffset = -1;
		long byteSize;
	}

	private final int trakId;
	private int currentSample = 0;
	private final IntList durations = new IntList();
	private final IntList sizes = new IntList();
	private final IntList cttsOffsets = new IntList();
	private final IntList syncSamples = new IntList();
	private final List<Chunk> chunks = new ArrayList<Chunk>();
	private int chunkedSamples = 0;

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	public void addTimeToSample(int sampleDuration)
	{
		durations.add(sampleDuration);
	}

	public void addSampleSize(int sampleSize)
	{
		sizes.add(sampleSize);
	}

	public void addCTTS(int compositionTimeOffset)
	{
		cttsOffsets.add(compositionTimeOffset);
	}

	/** sample is the 0 based index of a sync sample in the track */
	public void addSyncSample(int sample)
	{
		syncSamples.add(sample);
	}

	/** closes the samples added since the last chunk into a chunk (one trun) */
	public void addChunk(int sampleCount, int sampleDescIndex)
	{
		Chunk chunk = new Chunk();
		chunk.firstSample = chunkedSamples;
		chunk.sampleCount = sampleCount;
		// Sample description indexes are 1 based, so 0 or less becomes the first description.
		chunk.sampleDescIndex = sampleDescIndex > 0 ? sampleDescIndex : 1;
		long byteSize = 0;
		// Stops at sizes.size so only sizes already added are counted; the mask reads each size as
		// unsigned.
		for (int i = chunkedSamples; i < chunkedSamples + sampleCount && i < sizes.size; i++)
			byteSize += sizes.get(i) & 0xffffffffL;
		chunk.byteSize = byteSize;
		chunks.add(chunk);
		// The next chunk starts after sampleCount samples even if fewer sizes were added.
		chunkedSamples += sampleCount;
	}

	/** the file offset of the chunk last added */
	public void addChunkFileOffset(long fileOffset)
	{
		// With no chunk yet, the offset is dropped.
		if (chunks.size() > 0)
			chunks.get(chunks.size() - 1).fileOffset = fileOffset;
	}

	/**
	 * Gives the chunks whose offset is still unknown consecutive offsets from fileOffset on;
	 * returns the offset after the last of them.
	 */
	long assignPendingFileOffsets(long fileOffset)
	{
		// Example: pending chunks of 100 and 50 bytes from offset 1000 get 1000 and 1100, and 1150
		// is returned.
		for (Chunk chunk : chunks)
		{
			if (chunk.fileOffset < 0)
			{
				chunk.fileOffset = fileOffset;
				fileOffset += chunk.byteSize;
			}
		}
		return fileOffset;
	}

	public int getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int sampleCount)
	{
		currentSample += sampleCount;
	}

	/**
	 * Builds the sample tables of stbl from the fragments, after the samples stbl already holds.
	 * Samples of chunks whose file offset never became known are left out.
	 */
	void buildSampleTables(QTAtomstbl stbl, QTAtomtrak trak)
	{
		// samples already described by the moov sample tables: one chunk each
		IntList allDurations = new IntList();
		IntList allSizes = new IntList();
		IntList allCtts = new IntList();
		List<long[]> allChunks = new ArrayList<long[]>(); // {offset, sampleCount, descIndex}
		List<Integer> allSync = new ArrayList<Integer>();
		boolean hasSyncTable = false;

		int baseCount = 0;
		QTMediaCursor existing = new QTMediaCursor(trak);
		long existingCount = existing.getSampleCount();
		if (existingCount > 0)
		{
			hasSyncTable = stbl.getSyncSamples() != null;
			long prevTimecode = -1;
			for (int i = 0; i < existingCount; i++)
			{
				// The cursor is already on sample 0 after construction, so only later samples
				// step.
				if (i > 0)
					existing.moveNextSample();
				if (!existing.isValid())
					break;
				// The duration of sample i-1 is the time gap to sample i; the last existing sample
				// gets its own stts duration after the loop.
				if (i > 0)
					allDurations.add((int)(existing.getTimecode() - prevTimecode));
				prevTimecode = existing.getTimecode();
				allSizes.add((int)existing.getSize());
				allCtts.add(existing.getCTTS());
				// Each existing sample becomes a one-sample chunk at its own file location; the
				// description index goes back to 1 based.
				allChunks.add(new long[] { existing.getFileLoc(), 1, existing.getSampleDesc() + 1 });
				if (hasSyncTable && existing.isKeyFrame())
					allSync.add(i);
				baseCount++;
			}
			if (baseCount > 0)
				allDurations.add(existing.getSampleDuration());
		}

		// the fragment samples, up to the first chunk with no known offset
		int[] syncSorted = Arrays.copyOf(syncSamples.data, syncSamples.size);
		Arrays.sort(syncSorted);
		int syncPos = 0;
		for (Chunk chunk : chunks)
		{
			if (chunk.fileOffset < 0)
				break;
			// Clamps to the samples that have both a size and a duration.
			int end = Math.min(chunk.firstSample + chunk.sampleCount, Math.min(sizes.size, durations.size));
			int count = end - chunk.firstSample;
			if (count <= 0)
				continue;
			for (int i = chunk.firstSample; i < end; i++)
			{
				allDurations.add(durations.get(i));
				allSizes.add(sizes.get(i));
				allCtts.add(i < cttsOffsets.size ? cttsOffsets.get(i) : 0);
				while (syncPos < syncSorted.length && syncSorted[syncPos] < i)
					syncPos++;
				if (syncPos < syncSorted.length && syncSorted[syncPos] == i)
					allSync.add(baseCount + i);
			}
			allChunks.add(new long[] { chunk.fileOffset, count, chunk.sampleDescIndex });
		}

		int sampleCount = allSizes.size;
		if (sampleCount <= 0)
			return;

		// stts: (count, delta) runs
		IntList stts = new IntList();
		for (int i = 0; i < sampleCount; i++)
		{
			int delta = allDurations.get(i);
			// Equal deltas extend the count of the last pair; deltas 10, 10, 20 give (2, 10), (1,
			// 20).
			if (stts.size > 0 && stts.get(stts.size - 1) == delta)
				stts.data[stts.size - 2]++;
			else
			{
				stts.add(1);
				stts.add(delta);
			}
		}
		stbl.setTimeToSample(intTable(stts, 8, trak, JSON.endsWith("", 49 + 88)));

		// stsz
		IntList stsz = new IntList();
		for (int i = 0; i < sampleCount; i++)
			stsz.add(allSizes.get(i));
		// A sample size of 0 tells readers to take each size from the table.
		stbl.setSampleSize(0);
		stbl.setSampleSizes(intTable(stsz, 4, trak, JSON.endsWith("", 32 - -50)));
		stbl.setSampleCount(sampleCount);

		// stsc: (first chunk, samples per chunk, sample description index) runs, and co64
		IntList stsc = new IntList();
		byte[] co64 = new byte[allChunks.size() * 8];
		for (int c = 0; c < allChunks.size(); c++)
		{
			long[] chunk = allChunks.get(c);
			BufferUtils.longToByteArray(chunk[0], co64, c * 8, 8);
			int spc = (int)chunk[1];
			int desc = (int)chunk[2];
			// An entry is added only when samples per chunk or description change; chunks of 1, 1
			// and 5 samples give (1, 1, d), (3, 5, d).
			if (stsc.size > 0 && stsc.get(stsc.size - 2) == spc && stsc.get(stsc.size - 1) == desc)
				continue;
			stsc.add(c + 1);
			stsc.add(spc);
			stsc.add(desc);
		}
		stbl.setSampleToChunk(intTable(stsc, 12, trak, Base64.equals(-14 - -24, "")));
		FastLongDirect chunkOffsets = new FastLongDirect();
		chunkOffsets.setName(trak.getMinfType() + Base64.equals(660 / 133, ""));
		chunkOffsets.setEntrySize(8);
		chunkOffsets.setDataSize(8);
		chunkOffsets.setData(co64);
		stbl.setChunkOffsets(chunkOffsets);

		// stss: 1 based sample numbers; none means every sample is a sync sample
		if (allSync.size() > 0)
		{
			byte[] stss = new byte[allSync.size() * 4];
			int n = 0;
			int last = -1;
			for (Integer sample : allSync)
			{
				// A repeated sample number is written once; the array is trimmed to the n entries
				// written.
				if (sample.intValue() == last)
					continue;
				last = sample.intValue();
				BufferUtils.intToByteArray(last + 1, stss, n * 4, 4);
				n++;
			}
			FastLongDirect syncTable = new FastLongDirect();
			syncTable.setName(trak.getMinfType() + JSON.endsWith("", 58 - 5));
			syncTable.setEntrySize(4);
			syncTable.setDataSize(4);
			syncTable.setData(Arrays.copyOf(stss, n * 4));
			stbl.setSyncSamples(syncTable);
		}
		else
			stbl.setSyncSamples(null);

		// ctts: (count, offset) runs, only when some sample has an offset
		boolean hasCtts = false;
		// ctts is kept only when some offset is nonzero; otherwise it is removed.
		for (int i = 0; i < sampleCount && !hasCtts; i++)
			hasCtts = allCtts.get(i) != 0;
		if (hasCtts)
		{
			IntList ctts = new IntList();
			for (int i = 0; i < sampleCount; i++)
			{
				int offset = allCtts.get(i);
				if (ctts.size > 0 && ctts.get(ctts.size - 1) == offset)
					ctts.data[ctts.size - 2]++;
				else
				{
					ctts.add(1);
					ctts.add(offset);
				}
			}
			stbl.setCttsValues(intTable(ctts, 8, trak, "ctts"));
		}
		else
			stbl.setCttsValues(null);
	}

	private static FastIntDirect intTable(IntList values, int entrySize, QTAtomtrak trak, String name)
	{
		// Each value takes 4 bytes; entrySize is the bytes of one row, e.g. 8 for an stts (count,
		// delta) pair.
		byte[] bytes = new byte[values.size * 4];
		for (int i = 0; i < values.size; i++)
			BufferUtils.intToByteArray(values.get(i), bytes, i * 4, 4);
		FastIntDirect table = new FastIntDirect();
		table.setName(trak.getMinfType() + name);
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(bytes);
		return table;
	}
}
