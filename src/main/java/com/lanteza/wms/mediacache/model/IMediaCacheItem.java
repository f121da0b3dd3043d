/*
 * Contract of one cached media item held as fixed-size blocks. It covers position-to-block
 * mapping, block presence checks, and reads either into a caller buffer or as a
 * MediaCacheReadResult. It also covers pending writes keyed by block id, a lock count,
 * time-to-live bounds and validation against stored properties. In the shown code, the read-ahead
 * pool's task calls readAhead(), and the writer pool's task calls saveBlock() with a block read
 * from the source.
 */
package com.lanteza.wms.mediacache.model;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.Properties;

public interface IMediaCacheItem
{
	/**
	 * The add, get and remove calls for pending writes each handle a MediaCacheBlockPtr; get and
	 * remove look it up by block id.
	 */
	void addPendingWrites(MediaCacheBlockPtr mediaCacheBlockPtr);
	long blockSize();
	void close();
	void decPendingWriteCount();
	boolean exists();
	long getBlockCount();
	/**
	 * A MediaCacheBlockPtr places its block at blockId * blockSize: with a block size of 65536,
	 * block 3 starts at byte 196608.
	 */
	MediaCacheBlockPtr getBlockPtr(long position, long readSize);
	long getBlockSize();
	MediaCacheItemInfo getInfo();
	String getLocalPath();
	int getLockCount();
	long getMaxTimeToLive();
	IMediaCacheSource getMediaCacheSource();
	File getMediaFile();
	String getMediaName();
	long getMinTimeToLive();
	long getPendingWriteCount();
	MediaCacheBlockPtr getPendingWrites(long blockId);
	IMediaCacheStoreItem getStoreItem();
	IMediaCacheStoreItem getStoreItem(boolean createIfMissing);
	WMSReadWriteLock getSyncLock();
	void incPendingWriteCount();
	boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem);
	boolean isBlockInCache(long blockId);
	boolean isLocal();
	boolean isReadAheadTrigger(long readPosition, int readAheadPercent);
	long lastModified();
	long length();
	int lock();
	long posToBlock(long position);
	void preload();
	long read(MediaCacheReadContext readContext, long pos, byte[] buffer, long offset, long readLength);
	MediaCacheReadResult read(MediaCacheReadContext mediaCacheReadContext, long readOffset, long readSize);
	void readAhead();
	MediaCacheBlockPtr removePendingWrites(long blockId);
	void saveBlock(MediaCacheBlockPtr mediaCacheBlockPtr);
	void setLastModified(long lastModified);
	void setLength(long length);
	void setLocal(boolean isLocal);
	void setLocalPath(String localPath);
	void setMaxTimeToLive(long maxTimeToLive);
	void setMediaCacheSource(IMediaCacheSource mediaCacheSource);
	void setMinTimeToLive(long minTimeToLive);
	void tiggerReadAhead(long readPosition);
	int unlock();
	boolean validate();
	boolean validate(Properties props);
}
