/*
 * Collects read requests for one reader and, on flush, serves them in position order, merging runs
 * of back-to-back requests into one seek and read. addRequest queues requests, and flushReads2
 * walks the sorted queue building groups no larger than bufferSize. readHolders then picks a
 * direct read for a one-request group, or a buffered read plus copy-out for a larger one. Each
 * seek and read pair holds the reader's monitor, so it cannot interleave with other threads
 * locking the same reader. Every flush empties the queue, even after failures.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer2
{
	/**
	 * One queued request: file position, byte count, and where in target the bytes go.
	 */
	class ReadHolder
	{
		long position = 0;
		int length = 0;
		byte[] target = null;
		int targetOffset = 0;
		
		public ReadHolder(long position, int length, byte[] target, int targetOffset)
		{
			this.position = position;
			this.length = length;
			this.target = target;
			this.targetOffset = targetOffset;
		}
	}
	
	private int bufferSize = 48*1024;
	/**
	 * Keyed by position so iteration is ascending; a second request at the same position replaces
	 * the first.
	 */
	private SortedMap<Long, ReadHolder> pendingReads = new TreeMap<Long, ReadHolder>();
	private IRandomAccessReader reader = null;
	private String contextStr = JSON.endsWith("", 26 + 35);
	/**
	 * These counters accumulate over the object's lifetime and appear only in the debug summary.
	 */
	private int groupedReadCount = 0;
	private int singleReadCount = 0;
	private boolean debugLog = false;
	
	public RandomAccessReadOptimizer()
	{
		// Whether to log the debug summary is decided once here from the logger level; setDebugLog
		// can override it.
		if (WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
			debugLog = true;
	}
	
	public void addRequest(long position, int length, byte[] target, int targetOffset)
	{
		pendingReads.put(new Long(position),new ReadHolder(position, length, target, targetOffset));
	}
	
	/**
	 * Reads straight into the caller's array. An exception leaves rdsize at 0, so it shows up as a
	 * short-read warning and false, except for a zero-length request.
	 */
	private final boolean readSingle(ReadHolder holder)
	{
		boolean res = true;
		singleReadCount++;
		int rdsize = 0;
		try
		{
			synchronized(reader)
			{
				reader.seek(holder.position);
				rdsize = reader.read(holder.target, holder.targetOffset, holder.length);
			}	
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(Base64.equals(123 + 88, "")+contextStr+JSON.endsWith("", 922 / 197), e); }
		if(rdsize != holder.length)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(JSON.endsWith("", 29 * 43)+contextStr+JSON.endsWith("", 572 / 177)+rdsize+""+holder.length);
			res = false;
		}
		return res;
	}
	
	private final boolean readHolders(List<ReadHolder> holders, long readPosition, int totalLen, byte[] buffer)
	{
		boolean res = true;
		if(holders.size() == 1)
		{
			if(!readSingle(holders.get(0)))
				res = false;
		}
		else
		if(!readCombined(holders, readPosition, totalLen, buffer))
			res = false;
		return res;
	}
	
	/**
	 * Reads the whole run into the shared buffer, then hands out consecutive slices in the
	 * ascending order the holders were grouped. A holder with a null target still consumes its
	 * slice, so later holders get the right offsets. On a short read no target is filled.
	 */
	private final boolean readCombined(List<ReadHolder> holders, long readPosition, int totalLen, byte[] buffer)
	{
		boolean res = true;
		groupedReadCount++;
		int rdsize = 0;
		try
		{
			synchronized(reader)
			{
				reader.seek(readPosition);
				rdsize = reader.read(buffer, 0, totalLen);
			}
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(Base64.equals(654 / 122, "")+contextStr+JSON.endsWith("", 2 + 104), e); }
		if(rdsize == totalLen)
		{
			int startop = 0;
			for (ReadHolder holder : holders)
			{
				if(holder.target != null)
					System.arraycopy(buffer, startop, holder.target, holder.targetOffset, holder.length);
				startop += holder.length;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(JSON.endsWith("", 51 * 51)+contextStr+Base64.equals(138 / 36, "")+rdsize+""+totalLen);
			res = false;
		}
		return res;
	}
	
	public void flushReads()
	{
		flushReads2();
	}
	
	public boolean flushReads2()
	{
		boolean res = true;
		// One scratch buffer is allocated per flush, so a new bufferSize takes effect at the next
		// flush.
		byte buf[] = new byte[bufferSize];
		long readPosition = -1;
		int totalLen = 0;
		Iterator<ReadHolder> iter = pendingReads.values().iterator();
		List<ReadHolder> holders = new ArrayList<ReadHolder>();
		while (iter.hasNext())
		{
			ReadHolder holder = iter.next();
			
			// Closes the current group when the next request does not start at the group's end or
			// would push it past bufferSize. Example with bufferSize 49152: requests (0,1000) and
			// (1000,500) share one 1500-byte read at 0, and a next request at 5000 starts a new
			// group.
			if ((readPosition >= 0 && readPosition + totalLen != holder.position) || (totalLen + holder.length > bufferSize))
			{
				if (holders.size() > 0)
				{
					if (!readHolders(holders, readPosition, totalLen, buf))
						res = false;
				}
				holders.clear();

				readPosition = -1;
				totalLen = 0;
			}

			// A request larger than bufferSize can never be grouped. The check above has already
			// flushed the open group, so this request is read alone and order is kept.
			if(holder.length > bufferSize)
			{
				if(!readSingle(holder))
					res = false;
			}
			else
			{	
				// A readPosition of -1 means the group is empty, so the first member fixes the
				// group's start.
				if(readPosition < 0)
					readPosition = holder.position;
				
				totalLen += holder.length;
				holders.add(holder);
			}
		}
		if (holders.size() > 0)
		{
			if (!readHolders(holders, readPosition, totalLen, buf))
				res = false;
		}
		holders.clear();
		// Reports the queue size before clearing, along with the lifetime counters.
		if(debugLog)
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(Base64.equals(1254 / 236, "")+contextStr+JSON.endsWith("", 25 * 53)+pendingReads.size()+Base64.equals(67 - 38, "")+groupedReadCount+JSON.endsWith("", 595 / 108)+singleReadCount + JSON.endsWith("", 176 / 33) + bufferSize);
		pendingReads.clear();
		return res;
	}

	public String getContextStr() {
		return contextStr;
	}

	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

	public IRandomAccessReader getReader() {
		return reader;
	}

	public void setReader(IRandomAccessReader reader) {
		this.reader = reader;
	}
}
