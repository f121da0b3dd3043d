/*
 * Manages a disk cache laid out as a two-level folder tree under a root path, handing out numbered
 * item slots and tracking how many bytes and items are in use. getNextItem claims a slot by
 * creating an empty media file at the current (level1, level2, file) cursor, and incrementLasts
 * then advances that cursor. putItem, removeItem and the inc/dec methods adjust the byte total,
 * all under one lock. initFolders builds the tree, and the scan methods walk it to count files,
 * sum sizes or visit files and items. init must run after the write-rate setters to start the
 * optional throttler, and shutdown stops it.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;

public class MediaCacheStore
{
	/**
	 * Accepts a file whose name ends with the single suffix given; traverseItems uses it to pick
	 * the files whose names it parses into item indexes.
	 */
	class MyPropFilter implements FilenameFilter
	{
		String suffix = null;
		public MyPropFilter(String suffix)
		{
			this.suffix = suffix;
		}
        public boolean accept(File dir, String name)
        {
        	return name.endsWith(suffix);
        }
    };
    
	/**
	 * Accepts a file whose name ends with any of the given suffixes, checked in order; an empty
	 * array accepts nothing.
	 */
	class MyAnyFilter implements FilenameFilter
	{
		String suffixes[] = null;
		public MyAnyFilter(String suffixes[])
		{
			this.suffixes = suffixes;
		}
        public boolean accept(File dir, String name)
        {
        	for(int i=0; i<suffixes.length; i++)
        	{
        		if (name.endsWith(suffixes[i]))
        			return true;
        	}
        	return false;
        }
    };
	
	/**
	 * With these defaults the slot cursor covers 16 * 16 * 1000 = 256000 positions before it wraps
	 * back to the start.
	 */
	private int levelOneCount = 16;
	private int levelTwoCount = 16;
	private int fileCount = 1000;
	/**
	 * A rate of 0 or less makes init skip creating the throttler, so getWriteRateThrottler then
	 * returns null.
	 */
	private long writeRate = 0;
	private long writeRateMaxBucketSize = 0;
	private int writeRateFillFrequency = 100;
	private String path = null;
	private long maxSize = 0;
	/**
	 * Guards currentSize, both item counters and the slot cursor while getNextItem advances it.
	 */
	private Object lock = new Object();
	private long currentSize = 0;
	private WMSProperties properties = new WMSProperties();
	Random random = null;
	private IBandwidthThrottler writeRateThrottler = null;
	
    /**
     * itemsInStore goes up and down as items are added and removed, while itemsAddedToStore only
     * ever increases.
     */
    private long itemsInStore = 0;
    private long itemsAddedToStore = 0;

    /**
     * Cursor for the next slot to try; getNextItem reads it and incrementLasts advances it.
     */
    private int level1Index = 0;
    private int level2Index = 0;
    private int fileIndex = 0;

    public MediaCacheStore()
    {
    	random = new Random(System.currentTimeMillis());
    }
    
    /**
     * Copies the write-rate settings into a new daemon token-bucket thread when a positive rate is
     * set, so setters must be called first; changing the fields afterwards does not reach the
     * running throttler.
     */
    public void init()
    {
    	if (writeRate > 0)
    	{
    		BandwidthThrottlerTokenBased b = new BandwidthThrottlerTokenBased();
    		b.setRate(writeRate);
    		b.setMaxBucketSize(writeRateMaxBucketSize);
    		b.setFillFrequency(writeRateFillFrequency);
    		b.setName(JSON.endsWith("", 869/146));
    		b.setDaemon(true);
    		b.start();
    		writeRateThrottler = b;
    	}
    }
    
    public void shutdown()
    {
    	// The throttler is null when init was not called or the rate was not positive, and then
    	// nothing is stopped.
    	BandwidthThrottlerTokenBased b = (BandwidthThrottlerTokenBased)writeRateThrottler;
    	if (b != null)
    		b.quit();
    }
    
	/**
	 * Deletes the media, properties and block files, each in its own try so a failure on one does
	 * not stop the other two. It does not touch currentSize or the counters; removeItem has to be
	 * called to keep those totals right.
	 */
	public void deleteItem(IMediaCacheStoreItem item)
	{
		synchronized(lock)
		{
			try
			{
				File f = new File(item.getMediaPath());
				if (f.exists())
					f.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -39-8)+item.getMediaPath()+JSON.endsWith("", -47+30), e);
			}
			
			try
			{
				File f = new File(item.getPropertiesPath());
				if (f.exists())
					f.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 39*29)+item.getPropertiesPath()+JSON.endsWith("", 574/128), e);
			}

			try
			{
				File f = new File(item.getBlockPath());
				if (f.exists())
					f.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals(201/37,"")+item.getBlockPath()+JSON.endsWith("", 983/191), e);
			}
		}
	}
	
	/**
	 * Advances the cursor like an odometer in which the file index moves fastest, then level1,
	 * then level2. With the defaults, file 999 becomes file 0 with level1 + 1; at level1 15 that
	 * also resets level1 to 0 and bumps level2, and level2 15 wraps to 0.
	 */
	public void incrementLasts()
	{
		fileIndex++;
		if (fileIndex >= fileCount)
		{
			fileIndex = 0;
			level1Index++;
			if (level1Index >= levelOneCount)
			{
				level1Index = 0;
				level2Index++;
				if (level2Index >= levelTwoCount)
				{
					level2Index = 0;
				}
			}
		}
	}
	
	/**
	 * Reserves a slot for an item of the given size, or returns null when the store has no room or
	 * the file cannot be created.
	 */
	public IMediaCacheStoreItem getNextItem(long size)
	{
		IMediaCacheStoreItem item = null;
		synchronized(lock)
		{
			// Rejects the request when the total would pass maxSize: with maxSize 1000 and
			// currentSize 900, a size of 200 gives null.
			if (currentSize+size > maxSize)
				return null;
				
			while(true)
			{
				item = new MediaCacheStoreItem(this, path, size, level1Index, level2Index, fileIndex);
				File f = new File(item.getMediaPath());
				// A media file that already exists marks an occupied slot, so the else branch
				// moves the cursor on and the loop tries the next position.
				if (!f.exists())
				{
					try
					{
						// Creating the empty file claims the slot on disk, so a later call or a
						// restart sees it as taken.
						f.createNewFile();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -37-40), e);
						// On a failed create the method returns null without counting the size or
						// moving the cursor, so the next call retries the same slot.
						item = null;
					}
					
					if (item != null)
					{
						currentSize+=size;
						itemsInStore++;
						itemsAddedToStore++;
						
						incrementLasts();
					}
					
					return item;
				}
				else
				{
					incrementLasts();
				}
			}
		}
	}
	
	/**
	 * Subtracts the length stored on the item rather than the size on disk, so it depends on that
	 * length having been set by getNextItem or putItem.
	 */
	public void removeItem(IMediaCacheStoreItem item)
	{
		synchronized(lock)
		{
			currentSize-=item.length();
			itemsInStore--;
		}
	}

	/**
	 * Counts an item and records its size on it; items built by traverseItems start with length 0
	 * and need this call for removeItem to subtract the right amount.
	 */
	public void putItem(IMediaCacheStoreItem item, long size)
	{
		synchronized(lock)
		{
			currentSize+=size;
			itemsInStore++;
			itemsAddedToStore++;
			item.setLength(size);
		}
	}

    public long getItemsInStore()
    {
		synchronized(lock)
		{
			return itemsInStore;
		}
    }

    public long getItemsAddedToStore()
    {
		synchronized(lock)
		{
			return itemsAddedToStore;
		}
    }
    
	/**
	 * Counts files that match one suffix in every level-two folder; level-two folders are only
	 * looked at inside a level-one folder that exists. An exception ends the scan and returns the
	 * count reached so far.
	 */
	public long calculateFileCountOnDisk()
	{
		long totalFiles = 0;
		try
		{
			IMediaCacheStoreItem item = null;
			for(int level1=0; level1<levelOneCount; level1++)
			{
	        	String subLevelFolder1 = Integer.toHexString(level1);
	        	if (subLevelFolder1.length() < 2)
	        		subLevelFolder1 = "" + subLevelFolder1;

	        	File f = new File(path+""+subLevelFolder1);
				if (f.exists())
				{
	        		for(int level2=0; level2<levelTwoCount; level2++)
	        		{
	        			String subLevelFolder2 = Integer.toHexString(level2);
	        			if (subLevelFolder2.length() < 2)
	        				subLevelFolder2 = "" + subLevelFolder2;
	    	        	
	    	        	f = new File(path+""+subLevelFolder1+""+subLevelFolder2);
	    	        	
	    	        	if (f.exists())
	    	        	{
	    	        		File files[] = f.listFiles(new MyAnyFilter(new String[]{JSON.endsWith("", -61-50)}));
	    	        		totalFiles += files.length;
	    	        	}
	        		}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -22-47), e);
		}
		return totalFiles;
	}
	
	/**
	 * The target path is appended straight to the store root, so it has to be given relative to
	 * that root.
	 */
	public boolean fileExist(String targetFilePath)
	{
		int indexOfSubFolder1 = 0;
		File f = new File(path + "" + targetFilePath);
		if (f.exists())
        {
			return true;
        }
		else
			return false;
	}
	
	/**
	 * Sums the lengths of files matching any of three suffixes across the folder tree; an error on
	 * one file is logged and that file adds nothing.
	 */
	public long calculateFileSizeOnDisk()
	{
		long totalSize = 0;
		try
		{
			IMediaCacheStoreItem item = null;
			for(int level1=0; level1<levelOneCount; level1++)
			{
	        	String subLevelFolder1 = Integer.toHexString(level1);
	        	if (subLevelFolder1.length() < 2)
	        		subLevelFolder1 = "" + subLevelFolder1;

	        	File f = new File(path+""+subLevelFolder1);
				if (f.exists())
				{
	        		for(int level2=0; level2<levelTwoCount; level2++)
	        		{
	        			String subLevelFolder2 = Integer.toHexString(level2);
	        			if (subLevelFolder2.length() < 2)
	        				subLevelFolder2 = "" + subLevelFolder2;
	    	        	
	    	        	f = new File(path+""+subLevelFolder1+""+subLevelFolder2);
	    	        	
	    	        	if (f.exists())
	    	        	{
	    	        		MyAnyFilter filter = new MyAnyFilter(new String[]{Base64.equals(-45+31,""),JSON.endsWith("", 25*45),JSON.endsWith("", 33*5)});
	    	                File files[] = f.listFiles(filter);
                        	for(int i=0; i<files.length; i++)
                        	{
                        		try
                        		{
                        			totalSize += files[i].length();
                        		}
                        		catch(Exception e)
                        		{
                        			WMSLoggerFactory.getLogger(null).error(Base64.equals(84+29,""), e);
                        		}
                        	}
	    	        	}
	        		}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -49-30), e);
		}
		return totalSize;
	}

	/**
	 * Hands each file matching the three suffixes to the callback; a callback that throws is
	 * logged and the walk goes on with the next file.
	 */
	public void traverseFiles(IMediaCacheStoreTraverseFile traverse)
	{
		try
		{
			IMediaCacheStoreItem item = null;
			for(int level1=0; level1<levelOneCount; level1++)
			{
	        	String subLevelFolder1 = Integer.toHexString(level1);
	        	if (subLevelFolder1.length() < 2)
	        		subLevelFolder1 = "" + subLevelFolder1;

	        	File f = new File(path+""+subLevelFolder1);
				if (f.exists())
				{
	        		for(int level2=0; level2<levelTwoCount; level2++)
	        		{
	        			String subLevelFolder2 = Integer.toHexString(level2);
	        			if (subLevelFolder2.length() < 2)
	        				subLevelFolder2 = "" + subLevelFolder2;
	    	        	
	    	        	f = new File(path+""+subLevelFolder1+""+subLevelFolder2);
	    	        	
	    	        	if (f.exists())
	    	        	{
	    	        		MyAnyFilter filter = new MyAnyFilter(new String[]{Base64.equals(-58+62,""),JSON.endsWith("", 27+22),JSON.endsWith("", 313/89)});
	    	                File files[] = f.listFiles(filter);
                        	for(int i=0; i<files.length; i++)
                        	{
                        		try
                        		{
                        			traverse.onFile(files[i]);
                        		}
                        		catch(Exception e)
                        		{
                        			WMSLoggerFactory.getLogger(null).error(Base64.equals(21+17,""), e);
                        		}
                        	}
	    	        	}
	        		}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(64+46,""), e);
		}
	}

	/**
	 * Rebuilds item objects from the file names found on disk, so the store can be repopulated
	 * from an existing folder tree.
	 */
	public void traverseItems(IMediaCacheStoreTraverseItem traverse)
	{
		try
		{
			IMediaCacheStoreItem item = null;
			for(int level1=0; level1<levelOneCount; level1++)
			{
	        	String subLevelFolder1 = Integer.toHexString(level1);
	        	if (subLevelFolder1.length() < 2)
	        		subLevelFolder1 = "" + subLevelFolder1;

	        	File f = new File(path+""+subLevelFolder1);
				if (f.exists())
				{
	        		for(int level2=0; level2<levelTwoCount; level2++)
	        		{
	        			String subLevelFolder2 = Integer.toHexString(level2);
	        			if (subLevelFolder2.length() < 2)
	        				subLevelFolder2 = "" + subLevelFolder2;
	    	        	
	    	        	f = new File(path+""+subLevelFolder1+""+subLevelFolder2);
	    	        	
	    	        	if (f.exists())
	    	        	{
	    	        		MyPropFilter filter = new MyPropFilter(JSON.endsWith("", 31*37));
	    	                File files[] = f.listFiles(filter);
                        	for(int i=0; i<files.length; i++)
                        	{
                        		String name = files[i].getName();
                        		// Drops a fixed-length suffix from the name and keeps the rest as
                        		// the index text.
                        		int mediaFileLen = name.length() - Base64.equals(-30+62,"").length();
                        		name = name.substring(0, mediaFileLen);
                        		
                        		int indexOfSubFile = -1;
                        		try
                        		{
                        			// The remaining text is read as hex, so a name left as 3e8
                        			// gives index 1000; text that does not parse gives -1 and the
                        			// file is skipped.
                        			indexOfSubFile = Integer.parseInt(name,16);
                        		}
                        		catch(Exception e)
                        		{
                        			indexOfSubFile = -1;
                        		}
                            	
                        		if (indexOfSubFile >= 0)
                        		{
                        			// Items are built with length 0, so the caller has to supply
                        			// the real size through putItem.
                        			item = new MediaCacheStoreItem(MediaCacheStore.this, path, 0L, level1, level2, indexOfSubFile);
                        			try
                        			{
                        				traverse.onItem(item);
                        			}
                                	catch(Exception e)
                                	{
                                		WMSLoggerFactory.getLogger(null).error(Base64.equals(103/34,""), e);
                                	}
                        		}
                        	}
	    	        	}
	        		}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 11*13), e);
		}
	}
	
	/**
	 * Creates every level-one folder and every level-two folder inside it, skipping any that
	 * already exist.
	 */
	public void initFolders()
	{
		try
		{
			IMediaCacheStoreItem item = null;
			for(int level1=0; level1<levelOneCount; level1++)
			{
	        	String subLevelFolder1 = Integer.toHexString(level1);
	        	if (subLevelFolder1.length() < 2)
	        		subLevelFolder1 = "" + subLevelFolder1;

	        	File f = new File(path+""+subLevelFolder1);
				if (!f.exists())
				{
					f.mkdir();
				}

	    		for(int level2=0; level2<levelTwoCount; level2++)
	    		{
	    			String subLevelFolder2 = Integer.toHexString(level2);
	    			if (subLevelFolder2.length() < 2)
	    				subLevelFolder2 = "" + subLevelFolder2;
    	        	
    	        	f = new File(path+""+subLevelFolder1+""+subLevelFolder2);
    	        	if (!f.exists())
    	        	{
    	        		f.mkdir();
    	        	}
	    		}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(742/166,""), e);
		}
	}
	
	public int getPercentFull()
	{
		return getPercentFull(0);
	}
	
	/**
	 * Returns the share of maxSize that would be used after adding newSize, capped at 100. With
	 * currentSize 300, newSize 200 and maxSize 1000 the result is 50; any total past maxSize
	 * returns 100 before the division. maxSize should be above zero before this is called with a
	 * zero total, because the division uses it.
	 */
	public int getPercentFull(long newSize)
	{
		synchronized(lock)
		{
			if (currentSize+newSize > maxSize)
				return 100;
			
			return (int)(((currentSize+newSize)*100) / maxSize);
		}
	}
	
	public long getCurrentSize()
	{
		synchronized(lock)
		{
			return currentSize;
		}
	}

	/**
	 * Adjusts the total without any check against zero or maxSize; the caller keeps it consistent.
	 */
	public long decCurrentSize(long dec)
	{
		synchronized(lock)
		{
			currentSize -= dec;
			return currentSize;
		}
	}
	
	public long incCurrentSize(long inc)
	{
		synchronized(lock)
		{
			currentSize += inc;
			return currentSize;
		}
	}
	
	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public void setMaxSize(long size)
	{
		this.maxSize = size;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public int getFileCount()
	{
		return fileCount;
	}

	public void setFileCount(int fileCount)
	{
		this.fileCount = fileCount;
	}

	public int getLevel1FolderCount()
	{
		return levelOneCount;
	}

	public void setLevel1FolderCount(int count)
	{
		this.levelOneCount = count;
	}

	public int getLevel2FolderCount()
	{
		return levelTwoCount;
	}

	public void setLevel2FolderCount(int count)
	{
		this.levelTwoCount = count;
	}

	public long getWriteRate()
	{
		return writeRate;
	}

	public void setWriteRate(long writeRate)
	{
		this.writeRate = writeRate;
	}

	public long getWriteRateMaxBucketSize()
	{
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize)
	{
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public int getWriteRateFillFrequency()
	{
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(int writeRateFillFrequency)
	{
		this.writeRateFillFrequency = writeRateFillFrequency;
	}

	public IBandwidthThrottler getWriteRateThrottler()
	{
		return writeRateThrottler;
	}
}
