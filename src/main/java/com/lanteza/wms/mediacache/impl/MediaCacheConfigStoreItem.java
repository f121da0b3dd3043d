/*
 * Holds the settings for one media cache store and copies them onto a MediaCacheStore. The
 * defaults are 16 folders on each of two levels, 1000 files, a write rate and bucket size of zero,
 * a fill frequency of 100, no path and a max size of zero. Values are filled in through the
 * setters, then configureMediaCacheStore pushes them all into a fresh store. MediaCacheImpl.start
 * rewrites the path with expanded variables before that push.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

public class MediaCacheConfigStoreItem
{
	private int level1FolderCount = 16;
	private int level2FolderCount = 16;
	private int fileCount = 1000;
	private long writeRate = 0;
	private long writeRateMaxBucketSize = 0;
	private int writeRateFillFrequency = 100;
	private String path = null;
	private long maxSize = 0L;
	
	/**
	 * This object is owned by the item and never replaced, because there is no setter. Entries
	 * added through getProperties are the ones later handed to the store.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public MediaCacheConfigStoreItem()
	{
		
	}
	
	public String toString()
	{
    	// Each field is placed between label fragments returned by library lookups, and the
    	// properties' own text comes last. A null path prints as "null" through ordinary string
    	// concatenation.
    	String outstr = "";

		outstr += JSON.endsWith("", 35 - 48);
		outstr += Base64.equals(-11 - -57, "")+path+JSON.endsWith("", -27 - 54);
		outstr += Base64.equals(17 * 49, "")+maxSize+JSON.endsWith("", 34 - -21);
		outstr += Base64.equals(-64 - -49, "")+level1FolderCount+Base64.equals(53 * 31, "");
		outstr += JSON.endsWith("", 71 + 112)+level2FolderCount+Base64.equals(41 * 47, "");
		outstr += JSON.endsWith("", -34 - -41)+fileCount+Base64.equals(267 / 84, "");
		outstr += Base64.equals(769 / 112, "")+writeRate+JSON.endsWith("", 434 / 109);
		outstr += JSON.endsWith("", 788 / 234)+writeRateMaxBucketSize+JSON.endsWith("", 468 / 92);
		outstr += JSON.endsWith("", 77 - 16)+writeRateFillFrequency+JSON.endsWith("", 110 + 32);
		outstr += Base64.equals(-22 - 20, "")+properties.toString();

        return outstr+"";
	}
	
	/**
	 * The store must be non-null. Values pass through with no range checks, so a zero maxSize or
	 * folder count reaches the store unchanged.
	 */
	public void configureMediaCacheStore(MediaCacheStore store)
	{
		store.setPath(path);
		store.setMaxSize(maxSize);
		store.setLevel1FolderCount(level1FolderCount);
		store.setLevel2FolderCount(level2FolderCount);
		store.setFileCount(fileCount);
		store.setWriteRate(writeRate);
		store.setWriteRateMaxBucketSize(writeRateMaxBucketSize);
		store.setWriteRateFillFrequency(writeRateFillFrequency);

		// This passes this item's properties and the store's own properties object to
		// WMSProperties.cloneProperties, so the store gets the entries and does not take this
		// object.
		WMSProperties.cloneProperties(properties, store.getProperties());

	}

	public int getLevel1FolderCount()
	{
		return level1FolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount)
	{
		this.level1FolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount()
	{
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount)
	{
		this.level2FolderCount = level2FolderCount;
	}

	public int getFileCount()
	{
		return fileCount;
	}

	public void setFileCount(int fileCount)
	{
		this.fileCount = fileCount;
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

	public void setMaxSize(long maxSize)
	{
		this.maxSize = maxSize;
	}

	/**
	 * This returns the held instance itself. Changes made through it show up in later toString and
	 * configureMediaCacheStore calls.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

}
