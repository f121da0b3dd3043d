/*
 * Collects per-frame encryption data for an audio stream. For each frame added, it keeps an IV
 * value and the frame's clear and encrypted byte counts in parallel arrays indexed by frame order.
 * The arrays start with room for 20 frames and grow as needed. The getters return 0 for any index
 * at or past the frame count.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public class CupertinoEncInfoFrameAudio extends CupertinoEncInfoFrameBase
{
	public static final int DEFAULT_MAXFRAMECOUNT = 20;
	
	public static final int INDEX_CLEAR = 0;
	public static final int INDEX_ENCRYPTED = 1;
	
	private int frameCount = 0;
	/**
	 * Parallel to sizes: slot n belongs to the nth frame added.
	 */
	private long[] ivs = new long[DEFAULT_MAXFRAMECOUNT];
	private int[][] sizes = new int[2][DEFAULT_MAXFRAMECOUNT];		// per frame clear and encrypted sizes, by INDEX_CLEAR / INDEX_ENCRYPTED
	
	public CupertinoEncInfoFrameAudio()
	{
		this.frameType = 8;
	}
	
	/**
	 * Grows only when minCapacity reaches the current length, and then to minCapacity+1. Beyond 20
	 * frames each add therefore grows the arrays by one slot: the 21st frame (index 20) makes the
	 * length 21.
	 */
	private final void ensureCapacity(int minCapacity)
	{
        if (minCapacity >= ivs.length) 
        {
        	int newCapacity = minCapacity + 1;
        	long[] newIvs = new long[newCapacity];
        	int[][] newSizes = new int[2][newCapacity];
        	
    		System.arraycopy(ivs, 0, newIvs, 0, ivs.length);
    		System.arraycopy(sizes[0], 0, newSizes[0], 0, sizes[0].length);
    		System.arraycopy(sizes[1], 0, newSizes[1], 0, sizes[1].length);

    		ivs = newIvs;
    		sizes = newSizes;
        }
	}
	
	/**
	 * Stores at index frameCount, so the order of calls defines each frame's index.
	 */
	public void addFrame(long iv, int sizeClear, int sizeEncrypted)
	{
		ensureCapacity(frameCount);
		
		ivs[frameCount] = iv;
		sizes[INDEX_CLEAR][frameCount] = sizeClear;
		sizes[INDEX_ENCRYPTED][frameCount] = sizeEncrypted;
		
		frameCount++;
	}

	public int getFrameCount()
	{
		return frameCount;
	}
	
	/**
	 * An index at or past frameCount returns 0, while a negative index throws
	 * ArrayIndexOutOfBoundsException. The two size getters follow the same rule.
	 */
	public long getIV(int index)
	{
		return index < frameCount ? ivs[index] : 0;
	}

	public int getSizeClear(int index)
	{
		return index < frameCount ? sizes[INDEX_CLEAR][index] : 0;
	}
	
	public int getSizeEncrypted(int index)
	{
		return index < frameCount ? sizes[INDEX_ENCRYPTED][index] : 0;
	}
}
