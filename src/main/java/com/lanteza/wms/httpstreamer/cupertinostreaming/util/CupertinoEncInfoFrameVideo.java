/*
 * Records per-frame encryption details for a video frame: an IV and an ordered list of subsample
 * pairs, each a clear byte count and an encrypted byte count. addSubSample appends pairs into two
 * parallel rows selected by INDEX_CLEAR and INDEX_ENCRYPTED, and the getters read a pair back by
 * its position.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public class CupertinoEncInfoFrameVideo extends CupertinoEncInfoFrameBase
{
	public static final int INDEX_CLEAR = 0;
	public static final int INDEX_ENCRYPTED = 1;
	public static final int DEFAULT_MAXFRAMECOUNT = 20;

	private int subSampleTable[][] = new int[2][DEFAULT_MAXFRAMECOUNT];
	private long iv = 0;
	private int subSampleCount = 0;

	public CupertinoEncInfoFrameVideo()
	{
		super();
		// Video frames mark themselves with type 9 instead of the base default of 0.
		frameType = 9;
	}

	// grows the clear/encrypted size tables so that index fits
	private final void ensureSubSampleCapacity(int index)
	{
		// Grows to exactly index + 1, so beyond the first 20 entries every add copies both rows;
		// adding the 21st pair (index 20) yields rows of length 21.
		if (index < subSampleTable[0].length)
			return;
		int newSize = index + 1;
		int newSubSampleTable[][] = new int[2][newSize];
		System.arraycopy(subSampleTable[0], 0, newSubSampleTable[0], 0, subSampleTable[0].length);
		System.arraycopy(subSampleTable[1], 0, newSubSampleTable[1], 0, subSampleTable[1].length);
		subSampleTable = newSubSampleTable;
	}

	public void setIV(long iv)
	{
		this.iv = iv;
	}

	public long getIV()
	{
		return iv;
	}

	public int getSubSampleCount()
	{
		return subSampleCount;
	}

	public void addSubSample(int sizeClear, int sizeEncrypted)
	{
		ensureSubSampleCapacity(subSampleCount);

		subSampleTable[INDEX_CLEAR][subSampleCount] = sizeClear;
		subSampleTable[INDEX_ENCRYPTED][subSampleCount] = sizeEncrypted;
		subSampleCount++;
	}

	public int getSubSampleSizeClear(int index)
	{
		// Positions at or past the count return 0 instead of a leftover slot; a negative index
		// still throws.
		if (index < subSampleCount)
			return subSampleTable[INDEX_CLEAR][index];
		return 0;
	}

	public int getSubSampleSizeEncrypted(int index)
	{
		if (index < subSampleCount)
			return subSampleTable[INDEX_ENCRYPTED][index];
		return 0;
	}

}
