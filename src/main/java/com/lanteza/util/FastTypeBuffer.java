/*
 * Stores fixed-size records of big-endian integers, either wholly in the byte array data or, once
 * a random-access reader is set, as one chunk at a time read from that reader starting at
 * randomAccessReaderStartPos. Each entry spans entrySize bytes and holds fields of dataSize bytes;
 * reads address field dataPos of entry pos. In reader mode locateEntry turns a global entry index
 * into a chunk, reloads data when the chunk changes and returns the index inside it.
 * generateIntIndex or generateLongIndex can record the last key of each chunk so the binary
 * searches open only one chunk. Reader mode needs totalSize, entrySize and bufferSize set and
 * allocateBuffer called first, because only allocateBuffer sets entriesPerBuffer.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

import java.nio.ByteBuffer;
import java.util.SortedMap;
import java.util.TreeMap;

public class FastTypeBuffer
{
	public static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

	/**
	 * In memory mode this is the whole content; in reader mode it is the single chunk buffer sized
	 * by allocateBuffer and overwritten on each chunk change.
	 */
	protected byte data[] = null;
	/**
	 * Stride in bytes between consecutive entries.
	 */
	protected int entrySize = 4;
	/**
	 * Width in bytes of one field inside an entry.
	 */
	protected int dataSize = 4;
	/**
	 * Total byte count of the content; it stays -1 until setData or setTotalSize is called.
	 */
	protected int totalSize = -1;
	protected long randomAccessReaderStartPos = -1;
	protected IRandomAccessReader randomAccessReader = null;
	protected int bufferSize = DEFAULT_BUFFER_SIZE;
	/**
	 * Stays 0 until allocateBuffer runs, and the chunk arithmetic divides by it.
	 */
	protected int entriesPerBuffer = 0;
	/**
	 * Index of the chunk now held in data; -1 means none, which forces the next locateEntry to
	 * read.
	 */
	protected int currChunk = -1;

	/**
	 * Maps the last key of each chunk to the index of that chunk's first entry; it is null until
	 * an index is generated.
	 */
	protected SortedMap searchIndex = null;
	/**
	 * setRandomAccessReader replaces this with the reader object, so every buffer using that
	 * reader shares one monitor around its seek and read pairs.
	 */
	protected Object lock = new Object();

	protected String name = Base64.equals(47*3, "");

	public FastTypeBuffer()
	{
	}
	
	public byte[] getData()
	{
		return data;
	}

	/**
	 * Also takes totalSize from the array length, so in-memory use needs no setTotalSize call.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
		this.totalSize = data.length;
	}

	public int getEntrySize()
	{
		return entrySize;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}
	
	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public long getLong(int pos)
	{
		return getLong(pos, 0);
	}
	
	/**
	 * Big-endian decode with an unrolled path for 8 bytes; other widths go to BufferUtils. Bytes
	 * 00 00 00 00 00 00 01 00 give 256.
	 */
	private final long bytesToLong(final byte bytes[], final int startPos, final int intSize)
	{
		long ret = 0;

		if (intSize == 8)
		{
			ret = (ret << 8) | ((int) bytes[startPos + 0] & 0xff);
			ret = (ret << 8) | ((int) bytes[startPos + 1] & 0xff);
			ret = (ret << 8) | ((int) bytes[startPos + 2] & 0xff);
			ret = (ret << 8) | ((int) bytes[startPos + 3] & 0xff);
			ret = (ret << 8) | ((int) bytes[startPos + 4] & 0xff);
			ret = (ret << 8) | ((int) bytes[startPos + 5] & 0xff);
			ret = (ret << 8) | ((int) bytes[startPos + 6] & 0xff);
			ret = (ret << 8) | ((int) bytes[startPos + 7] & 0xff);
		}
		else
		{
			ret = BufferUtils.byteArrayToLong(bytes,startPos,intSize);
		}

		return ret;
	
	}
	
	/**
	 * The field offset is pos * entrySize + dataPos * dataSize; with entrySize 8, dataSize 4, pos
	 * 3 and dataPos 1 that is byte 28. In reader mode the chunk load and the read happen under one
	 * lock so no other thread can swap the chunk between them. It returns 0 when data is null.
	 */
	public long getLong(int pos, int dataPos)
	{
		if (data != null)
		{
			if (randomAccessReader != null)
			{
				synchronized (lock)
				{
					pos = locateEntry(pos);
					return bytesToLong(data, pos * entrySize + (dataPos * dataSize), dataSize);
				}
			}
			return bytesToLong(data, (pos * entrySize) + (dataPos * dataSize), dataSize);
		}

		return 0;
	}

	public long getIntSum()
	{
		return getIntSum(0);
	}
	
	/**
	 * Returns the total of all values in slot 0 and the largest block sum in slot 1, reading
	 * consecutive 4-byte values.
	 */
	public long[] getIntSumAndPeak(int windowSize)
	{
		long sums[] = new long[2];
		
		class CalcPeak
		{
			int buffer[] = null;
			int cnt = 0;
			long sum = 0;
			long peak = 0;
			
			public CalcPeak(int windowsize)
			{
				buffer = new int[windowsize];
			}

			/**
			 * Sums samples in back-to-back blocks of the window size and resets after each full
			 * block, so blocks never overlap and a trailing partial block is never compared. With
			 * window 3 and samples 1..6 the block sums are 6 and 15, giving peak 15. A window size
			 * of 0 makes the modulo divide by zero.
			 */
			public void addSample(int sample)
			{
				sum += sample;
				if (cnt >= buffer.length)
					sum -= buffer[cnt % buffer.length];
				buffer[cnt % buffer.length] = sample;
				cnt++;
				
				if (cnt >= buffer.length)
				{
					if (sum > peak)
					{
						peak = sum;
					}
					cnt = 0;
					sum = 0;
				}
			}
		};
		
		CalcPeak cp = new CalcPeak(windowSize);
		
		int len = length();
		
		if (randomAccessReader != null)
		{
			int totalBytes = len*entrySize;

			// Below 512000 bytes the whole range is read into a temporary array in one seek and
			// read, leaving data and currChunk untouched; larger ranges go chunk by chunk.
			if (totalBytes < 512000)
			{
				totalBytes = len*entrySize;
				byte bytes[] = new byte[totalBytes];

				synchronized (lock)
				{
					randomAccessReader.seek(randomAccessReaderStartPos);
					randomAccessReader.read(bytes, 0, bytes.length);
				}

				ByteBuffer bb = ByteBuffer.wrap(bytes);

				for(int i = 0; i < len; i++)
				{
					int v = bb.getInt();
					sums[0] += v;
					cp.addSample(v);
				}
			}
			else
			{
				synchronized (lock)
				{
					int pos = 0;
					ByteBuffer bb = ByteBuffer.wrap(data);

					// pos always advances by a full chunk, so each locateEntry call loads a new
					// chunk at local index 0; the last pass is cut to the remaining entries, e.g.
					// 100 entries at 40 per chunk read 40, 40, then 20.
					do
					{
						locateEntry(pos);
						int readCnt = entriesPerBuffer;
						if (pos + readCnt > len)
							readCnt = len - pos;
						
						// The chunk was just reloaded into the same array, so reading restarts at
						// its first byte.
						bb.position(0);
						for(int j = 0; j < readCnt; j++)
						{
							int v = bb.getInt();
							sums[0] += v;
							cp.addSample(v);
						}
						pos += readCnt;
					}
					while (pos < len);
				}
			}
		}
		else
		{
			ByteBuffer bb = ByteBuffer.wrap(data);

			for(int i = 0; i < len; i++)
			{
				int v = bb.getInt();
				sums[0] += v;
				cp.addSample(v);
			}
		}
		
		sums[1] = cp.peak;
		
		// When no full block produced a positive sum, for example fewer entries than windowSize,
		// the peak falls back to the total.
		if (sums[1] <= 0)
		{
			sums[1] = sums[0];
		}
		
		return sums;
	}

	/**
	 * A len of zero or less sums every entry; a positive len caps the count, so length 10 and len
	 * 4 sum only the first 4 values.
	 */
	public long getIntSum(int len)
	{
		long sum = 0;
		int l = length();
		if (len > 0)
			l = Math.min(l, len);

		if (randomAccessReader != null)
		{
			int totalBytes = l*entrySize;

			if (totalBytes < 512000)
			{
				totalBytes = l*entrySize;
				byte bytes[] = new byte[totalBytes];

				synchronized (lock)
				{
					randomAccessReader.seek(randomAccessReaderStartPos);
					randomAccessReader.read(bytes, 0, bytes.length);
				}

				ByteBuffer bb = ByteBuffer.wrap(bytes);

				for(int i = 0; i < l; i++)
				{
					sum += bb.getInt();
				}
			}
			else
			{
				synchronized (lock)
				{
					int pos = 0;
					ByteBuffer bb = ByteBuffer.wrap(data);

					do
					{
						locateEntry(pos);
						int readCnt = entriesPerBuffer;
						if (pos + readCnt > l)
							readCnt = l - pos;
						
						bb.position(0);
						for(int j = 0; j < readCnt; j++)
						{
							sum += bb.getInt();
						}
						pos += readCnt;
					}
					while (pos < l);
				}
			}
		}
		else
		{
			ByteBuffer bb = ByteBuffer.wrap(data);

			for(int i = 0; i < l; i++)
			{
				sum += bb.getInt();
			}
		}
	
		return sum;
	}
	
	public long getLongSum()
	{
		return getLongSum(0);
	}

	/**
	 * Reads consecutive 8-byte values; unlike getIntSum, reader mode here always walks chunk by
	 * chunk.
	 */
	public long getLongSum(int len)
	{
		long sum = 0;
		int l = length();
		if (len > 0)
			l = Math.min(l, len);

		if (randomAccessReader != null)
		{
			synchronized (lock)
			{
				int pos = 0;
				ByteBuffer bb = ByteBuffer.wrap(data);

				do
				{
					locateEntry(pos);
					int readCof = entriesPerBuffer;
					if (pos + readCof > l)
						readCof = l - pos;
					bb.position(0);
					for(int j = 0; j < readCof; j++)
					{
						sum += bb.getLong();
					}
					pos += readCof;
				}
				while (pos < l);
			}
		}
		else
		{
			ByteBuffer bb = ByteBuffer.wrap(data);

			for(int i = 0; i < l; i++)
			{
				sum += bb.getLong();
			}
		}
	
		return sum;
	}

	public int getInt(int pos)
	{
		return getInt(pos, 0);
	}
	
	/**
	 * Big-endian decode with an unrolled 4-byte path; bytes 00 00 01 02 give 258.
	 */
	private final int bytesToInt(final byte bytes[], final int startPos, final int intSize)
	{
		int ret = 0;

		if (intSize == 4)
		{
			ret = (ret << 8) | ((int) bytes[startPos + 0] & 0xff);
			ret = (ret << 8) | ((int) bytes[startPos + 1] & 0xff);
			ret = (ret << 8) | ((int) bytes[startPos + 2] & 0xff);
			ret = (ret << 8) | ((int) bytes[startPos + 3] & 0xff);
		}
		else
		{
			ret = BufferUtils.byteArrayToInt(bytes,startPos,intSize);
		}

		return ret;
	
	}
	
	public int getInt(int pos, int dataPos)
	{
		if (data != null)
		{
			if (randomAccessReader != null)
			{
				synchronized (lock)
				{
					pos = locateEntry(pos);

					return bytesToInt(data, pos * entrySize + (dataPos * dataSize), dataSize);
				}
			}

			return bytesToInt(data, (pos * entrySize) + (dataPos * dataSize), dataSize);
		}

		return 0;
	}

	public long getRandomAccessReaderStartPos()
	{
		return randomAccessReaderStartPos;
	}

	public void setRandomAccessReaderStartPos(long randomAccessReaderStartPos)
	{
		this.randomAccessReaderStartPos = randomAccessReaderStartPos;
	}

	/**
	 * Trailing bytes that do not fill a whole entry are not counted.
	 */
	public int length()
	{
		return totalSize / entrySize;
	}

	public int binarySearchInt(int searchVal)
	{
		return binarySearchInt(searchVal, 0);
	}

	/**
	 * Expects entries sorted ascending by the chosen field. A hit returns the global entry index;
	 * a miss returns -(insertion point + 1), so searching 25 in 10, 20, 30 returns -3.
	 */
	public int binarySearchInt(int searchVal, int dataPos)
	{
		int high = length() - 1;
		int baseOffset = 0;
		int low = 0;

		synchronized (lock)
		{
			if (searchIndex != null)
			{
				// The first key not below searchVal belongs to the one chunk whose last value
				// could still be at least searchVal.
				SortedMap map = searchIndex.tailMap(new Integer(searchVal));

				if (!map.isEmpty())
				{
					int pos = ((Integer) map.get((Integer) map.firstKey())).intValue();

					locateEntry(pos);

					baseOffset = pos;
					// The search range is limited to the loaded chunk, and mid then indexes data
					// locally.
					high = entriesPerBuffer - 1;

					// Clamps the last, shorter chunk: with 100 entries, 40 per chunk and
					// baseOffset 80, high drops from 39 to 19.
					if (baseOffset + high > length())
					{
						high = length() - baseOffset - 1;
					}
				}
				else
				{
					return -(length() + 1); // Element is greater than the highest value in the index.
				}
			}

			while (low <= high)
			{
				int mid = (low + high) / 2;
				int midSearchVal = BufferUtils.byteArrayToInt(data, (mid * entrySize + (dataPos * dataSize)), dataSize);

				if (searchVal < midSearchVal)
				{
					high = mid - 1;
					if (high < low)
					{
						return -((baseOffset + mid) + 1); // key not found.
					}
				}
				else
				{
					if (searchVal > midSearchVal)
					{
						low = mid + 1;
						if (low > high)
						{
							return -((baseOffset + mid) + 2); // key not found.
						}
					}
					else
					{
						return baseOffset + mid; // key found at index (mid)
					}
				} // else
			}
			// Reached only when the range starts empty, as with zero entries.
			return -1;
		}
	}

	public int binarySearchLong(long searchVal)
	{
		return binarySearchLong(searchVal, 0);
	}

	/**
	 * Same search as binarySearchInt, but it decodes longs and its index keys are Long objects.
	 */
	public int binarySearchLong(long searchVal, int dataPos)
	{
		int high = length() - 1;
		int baseOffset = 0;
		int low = 0;
		synchronized (lock)
		{
			if (searchIndex != null)
			{
				SortedMap map = searchIndex.tailMap(new Long(searchVal));

				if (!map.isEmpty())
				{
					int pos = ((Integer) map.get((Long) map.firstKey())).intValue();

					locateEntry(pos);

					baseOffset = pos;
					high = entriesPerBuffer - 1;

					if (baseOffset + high > length())
					{
						high = length() - baseOffset - 1;
					}
				}
				else
				{
					return -(length() + 1); // Element is greater than the highest value in the index.
				}
			}

			while (low <= high)
			{
				int mid = (low + high) / 2;
				long midSearchVal = BufferUtils.byteArrayToLong(data, (mid * entrySize) + (dataPos * dataSize), dataSize);

				if (searchVal < midSearchVal)
				{
					high = mid - 1;
					if (high < low)
					{
						return -((baseOffset + mid) + 1); // key not found.
					}
				}
				else if (searchVal > midSearchVal)
				{
					low = mid + 1;
					if (low > high)
					{
						return -((baseOffset + mid) + 2); // key not found.
					}
				}
				else
				{
					return baseOffset + mid; // key found at index (mid)
				} // else
			}
			return -1;
		}
	}

	public IRandomAccessReader getRandomAccessReader()
	{
		return randomAccessReader;
	}

	/**
	 * Passing null keeps whatever lock object was already in use.
	 */
	public void setRandomAccessReader(IRandomAccessReader randomAccessReader)
	{
		this.randomAccessReader = randomAccessReader;
		if (this.randomAccessReader != null)
		{
			lock = this.randomAccessReader;
		}
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void generateIntIndex()
	{
		generateIntIndex(0);
	}

	/**
	 * Needs a reader and allocateBuffer. It reads only the last entry of each chunk and maps its
	 * key to the chunk's first index: with 100 four-byte entries and 40 per chunk it reads entries
	 * 39, 79 and 99 and stores them under indexes 0, 40 and 80.
	 */
	public void generateIntIndex(int dataPos)
	{
		searchIndex = new TreeMap();

		int index = 0;
		int pos = 0;
		int len = length();

		synchronized (lock)
		{
			do
			{
				int offset = entriesPerBuffer - 1;

				// On the last required read run, correct offset.
				if ((index + offset) >= len)
				{
					offset = len - index - 1;
				}

				randomAccessReader.seek(randomAccessReaderStartPos + pos + (offset * entrySize));
				// This overwrites the start of the chunk buffer, which is why currChunk is reset
				// afterwards.
				randomAccessReader.read(data, 0, entrySize);

				int searchVal = BufferUtils.byteArrayToInt(data, dataPos * dataSize, dataSize);
				searchIndex.put(new Integer(searchVal), new Integer(index));

				index += entriesPerBuffer;
				pos += data.length;
			}
			while (pos < totalSize);
			currChunk = -1;
		}

	}

	public void generateLongIndex()
	{
		generateLongIndex(0);
	}

	/**
	 * Long-keyed twin of generateIntIndex; it must be paired with binarySearchLong, whose tailMap
	 * lookups use Long keys.
	 */
	public void generateLongIndex(int dataPos)
	{
		searchIndex = new TreeMap();
		int index = 0;
		int pos = 0;
		int len = length();

		synchronized (lock)
		{
			do
			{
				int offset = entriesPerBuffer - 1;

				// On the last required read run, correct offset.
				if ((index + offset) >= len)
				{
					offset = len - index - 1;
				}
				randomAccessReader.seek(randomAccessReaderStartPos + pos + (offset * entrySize));
				randomAccessReader.read(data, 0, entrySize);

				long searchVal = BufferUtils.byteArrayToLong(data, dataPos * dataSize, dataSize);
				searchIndex.put(new Long(searchVal), new Integer(index));

				index += entriesPerBuffer;
				pos += data.length;
			}
			while (pos < totalSize);
			currChunk = -1;
		}
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
	
	public int itemsPerChunk()
	{
		if (data != null)
			return data.length / entrySize;

		return totalSize / entrySize;
	}
	
	/**
	 * Ceiling division, so 100 entries at 40 per chunk make 3 chunks.
	 */
	public int chunkCount()
	{
		int ret = totalSize / entrySize / entriesPerBuffer;
		if (totalSize / entrySize % entriesPerBuffer > 0)
			ret++;

		return ret;
	}
	
	/**
	 * With 40 entries per chunk, index 95 maps to chunk 2 and local index 15. The last chunk reads
	 * only the bytes that remain: with totalSize 400 and a 160-byte buffer, chunk 2 reads 80 bytes
	 * from offset 320, leaving older bytes in the rest of data. Without a reader the index comes
	 * back unchanged.
	 */
	private final int locateEntry(int index)
	{
		int chunk = 0;

		if (randomAccessReader != null)
		{
			chunk = index / entriesPerBuffer;
			index %= entriesPerBuffer;

			if (currChunk != chunk)
			{
				int byteCnt = data.length;

				if (chunk * data.length + byteCnt > totalSize)
					byteCnt = totalSize - chunk * data.length;

				randomAccessReader.seek(randomAccessReaderStartPos + (chunk * data.length));
				randomAccessReader.read(data, 0, byteCnt);
				currChunk = chunk;
			}
		}
		return index;
	}

	/**
	 * Rounds bufferSize down to whole entries and caps it at totalSize; 65536 bytes with 12-byte
	 * entries gives 5461 entries in 65532 bytes.
	 */
	public void allocateBuffer()
	{
		int maxEntries = bufferSize/entrySize;
		int maxBytes = maxEntries * entrySize;

		if (maxBytes > totalSize)
			maxBytes = totalSize;

		data = new byte[maxBytes];

		entriesPerBuffer = data.length / entrySize;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

}
