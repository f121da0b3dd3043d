/*
 * Serves reads of one media item block by block, and for each block takes one of four paths. It
 * can copy from a block another reader is still fetching (a pending write), read from the local
 * store file, fetch the whole block from the source and hand it to the cache's write queue, or
 * read straight from the source when the cache-wide pending-request budget is refused. open() must
 * run first to record the length and open the store file. read() advances the inherited pos by the
 * bytes delivered and stops at the first block it cannot fully deliver. The store file handle and
 * the close flag are guarded by the lock object, and the item's sync lock guards the pending-write
 * table.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderCached extends MediaCacheReaderBase implements IMediaCacheReader
{
       
	/**
	 * Snapshot of the item length taken in open(); read() clamps requests and the last block
	 * against it, while length() asks the item each time.
	 */
	protected long length = 0;
	protected RandomAccessFile filePtr = null;
	/**
	 * Block id at which read ahead last fired, so that many reads ending in the same block trigger
	 * it only once.
	 */
	protected long lastReadAheadBlockId = -1;
	/**
	 * Set by close(); a store read that finishes afterwards closes the handle again, because
	 * ensureFileOpen may have reopened it in the meantime.
	 */
	protected boolean isClose = false;
	/**
	 * Monitor for filePtr, so a seek and the reads after it cannot be interleaved with another
	 * caller's seek, close or reopen on this reader.
	 */
	protected Object lock = new Object();

	public void open()
	{
		length = mediaCacheItem.length();
		reopenFile(mediaCacheItem.getMediaFile());
	}
	
	/**
	 * Any existing handle is closed first so MediaCache.openFileCount stays balanced; a null file
	 * or a failed open leaves filePtr null, and the failure is logged.
	 */
	private final void reopenFile(File mediaFile)
	{
		synchronized(lock)
		{
			if (filePtr != null)
			{
				try
				{
					filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals(793, "") + mediaCacheItem.getMediaName() + JSON.endsWith("", 105-46), ex);
				}
				filePtr = null;
			}

			try
			{
				if (mediaFile != null)
				{
					filePtr = new WowzaRandomAccessFile(mediaFile, "");
					MediaCache.openFileCount.incrementAndGet();
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals(9, "") + mediaCacheItem.getMediaName() + Base64.equals(-2, ""), ex);
			}
		}
	}

	/**
	 * Reopens only when there is no handle, and reports whether one is now available so the store
	 * read can be skipped.
	 */
	private final boolean ensureFileOpen(File mediaFile)
	{
		synchronized(lock)
		{
			if (filePtr == null)
				reopenFile(mediaFile);

			return filePtr!=null;
		}
	}
	
	/**
	 * filePtr is cleared even when close throws, but the open-file counter is decremented only
	 * after a successful close.
	 */
	private final void closeFile()
	{
		synchronized(lock)
		{
			if (filePtr != null)
			{
				try
				{
					filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 67+42), ex);
				}
				
			}
			
			filePtr = null;
		}
	}
	
	public void close()
	{
		synchronized(lock)
		{
			closeFile();
			isClose = true;
		}
	}
	
	public long length()
	{
		return mediaCacheItem.length();
	}

	public long lastModified()
	{
		return mediaCacheItem.lastModified();
	}
	
	/**
	 * The request is clamped to the bytes left before the snapshot length: with length 1000, pos
	 * 900 and len 256, reqLen becomes 100. Returns the number of bytes written into b starting at
	 * offset.
	 */
	public int read(byte[] b, int offset, int len)
	{
		int xferred = 0;
		int reqLen = len;

		if (pos + reqLen > length)
		{
			reqLen = (int) (length - pos);
		}
			
		// At or past the end nothing is read and pos is left unchanged.
		if (reqLen <= 0)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.equals(3, ""));
			return 0;
		}		
		
		IMediaCacheSource mediaCacheSource = mediaCacheItem.getMediaCacheSource();
		MediaCache mediaCache = mediaCacheSource.getMediaCache();
		MediaCachePerformanceCounter parentPerfCounter =  mediaCache.getPerformanceCount();
		MediaCachePerformanceCounter perfCounter = mediaCacheItem.getMediaCacheSource().getPerformanceCount();

		File mediaFile = mediaCacheItem.getMediaFile();
		if (mediaFile != null)
		{
			// The block pointer gives the first block id and the number of blocks that cover the
			// range from pos to pos+reqLen.
			MediaCacheBlockPtr blockPtr = mediaCacheItem.getBlockPtr(pos, reqLen);
			long blockId = blockPtr.getBlockId();
			long blockCount = blockPtr.getBlockCount();
			for(int n=0; n<blockCount;n++)
			{
				boolean readComplete = false;
				MediaCacheReadResult readResult = null;

				MediaCacheBlockPtr pendingWritePtr = null;
				boolean isCached = false;
				MediaCacheBlockPtr newBlockPtr = null;
				long blockSize = blockPtr.getBlockSize();
				// Worked case with blockSize 262144, pos 300000 and reqLen 500000: for the first
				// block (id 1) blockPos is 262144, readPos is 300000 and blockReqLen is capped at
				// 224288. For the next block (id 2) readPos is 524288, and the remaining 275712 is
				// capped at 262144.
				long nextBlockId = blockId + n;
				long blockPos = nextBlockId * blockSize;
				long readPos = blockPos;
				if (readPos < pos)
					readPos = pos;
				long blockReqLen = reqLen - (readPos - pos); 
				if (blockReqLen > blockSize - (readPos - blockPos))
					blockReqLen = blockSize - (readPos - blockPos); 
				// The full extent of the block, clipped at the snapshot length so the last block
				// can be short; this is what gets fetched from the source and reserved against the
				// pending budget.
				long blockLen =  blockSize;
				if (blockPos + blockLen > length)
					blockLen = length - blockPos;

				WMSReadWriteLock syncLock = mediaCacheItem.getSyncLock();
				// Under the item's write lock the code checks pending writes, then the store, and
				// registers a new pending write if neither has the block. A concurrent reader of
				// the same block then finds it pending instead of fetching it again.
				syncLock.writeLock().lock();
				try
				{
					pendingWritePtr = mediaCacheItem.getPendingWrites(nextBlockId);
					if (pendingWritePtr == null)
					{
						isCached = mediaCacheItem.isBlockInCache(nextBlockId);
						if (!isCached)
						{
							MediaCachePendingRequestTracker requestTracker = mediaCache.getPendingWriteRequestTracker();
							// Reserves blockLen bytes against the cache-wide budget; if the
							// reservation is refused, newBlockPtr stays null and the block takes
							// the direct-source path.
							if (requestTracker.incPendingRequestSizeIfOK(blockLen))
							{
								newBlockPtr = new MediaCacheBlockPtr();
								newBlockPtr.blockId = nextBlockId;
								newBlockPtr.blockSize = blockSize;
								newBlockPtr.blockCount = 1;
								newBlockPtr.bufferOffset = 0;
								newBlockPtr.bufferLen = blockLen;
								// A readResult of 0 means the fetch is in progress; waiters poll
								// until it becomes 1 (buffer ready) or 2 (no data).
								newBlockPtr.readResult = 0;
								newBlockPtr.setPendingRequestTracker(requestTracker);
								mediaCacheItem.addPendingWrites(newBlockPtr);
								mediaCacheItem.incPendingWriteCount();
							}
						}
					}
				}
				catch (Exception ex)
				{
					String stackStr = Base64.equals(6, "");
					Throwable exp = ex;
					if (exp != null)
					{
						StackTraceElement stack[] = exp.getStackTrace();
						if (stack != null && stack.length > 0)
							stackStr = stack[0].getClassName()+""+stack[0].getMethodName()+""+stack[0].getFileName()+""+stack[0].getLineNumber()+"";
						stackStr = exp.toString() + JSON.endsWith("", 4-25)+stackStr+"";
					}

					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 19*63)+stackStr+Base64.equals(15*55, ""), ex);
				}
				finally
				{
					syncLock.writeLock().unlock();
				}
				
				// cache hit from pending writes
				if (pendingWritePtr != null)
				{
					parentPerfCounter.incHitPendingWrites(blockReqLen);
					perfCounter.incHitPendingWrites(blockReqLen);
					
					parentPerfCounter.incReadCache(blockReqLen);
					perfCounter.incReadCache(blockReqLen);
					
					long readBufferOffset = 0;
					byte[] readBuffer = null;
					// Waits up to 1 ms at a time while readResult is 0 and re-checks it under the
					// block's monitor. A result of 1 copies from the shared buffer; a result of 2
					// leaves readBuffer null, so readComplete stays false and the outer loop ends.
					while(true)
					{
						synchronized(pendingWritePtr)
						{
							if (pendingWritePtr.getReadResult() == 0)
							{
								try
								{
									pendingWritePtr.wait(1);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.equals(93, ""), e);
								}
							}
						}	
						synchronized(pendingWritePtr)
						{
							int result = pendingWritePtr.getReadResult();
							
							if (result == 0)
								continue;
							
							if (result == 1)
							{
								readBuffer = pendingWritePtr.getBuffer();
								readBufferOffset = pendingWritePtr.getBufferOffset();
							}
						}
						if (readBuffer != null)
						{
							// The source offset inside the pending buffer is bufferOffset plus the
							// distance of readPos into the block.
							System.arraycopy(readBuffer, (int)(readBufferOffset+readPos-blockPos), b, (int)(offset+readPos-pos), (int)blockReqLen);
							xferred += blockReqLen;
							readComplete = true;
						}
						break;
					}
				}				
				// cache store hit
				else if(isCached)
				{
					parentPerfCounter.incHitStore(blockReqLen);
					perfCounter.incHitStore(blockReqLen);

					parentPerfCounter.incReadCache(blockReqLen);
					perfCounter.incReadCache(blockReqLen);

					int exfres = 0;
					int xferlen = (int) blockReqLen;
					synchronized(lock)
					{
						if (ensureFileOpen(mediaFile))
						{
							try
							{
								filePtr.seek(readPos);
							}
							catch (Exception ex)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.equals(-77, "") + mediaCacheItem.getMediaName() + "" + filePtr + "" + b + Base64.equals(1155, ""), ex);
							}
							
							// Keeps reading until blockReqLen bytes have arrived; a zero or
							// negative count, or an exception (readLen stays 0), ends the loop
							// with a short result.
							for(;;)
							{
								int readLen = 0;
								try
								{
									readLen = filePtr.read(b, (int)(offset+(readPos-pos)+exfres), xferlen);
								}
								catch (Exception ex)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 5*13) + mediaCacheItem.getMediaName() + "" + filePtr + "" + b + JSON.endsWith("", 47*57), ex);
								}
	
								if (readLen > 0)
								{
									exfres += readLen;
									xferlen -= readLen;
									if (xferlen > 0)
										continue;
								}
								if (isClose)
									closeFile();
								break;
							}
						}
					}

					xferred += exfres;

					// A short store read leaves readComplete false, so no later block is read.
					if (exfres == blockReqLen)
						readComplete = true;
				}
				// data missing from store still
				else if(newBlockPtr != null)
				{
					// handled becomes true only once the block is passed to submitWrite; otherwise
					// the reservation and the pending entry are undone below.
					boolean handled = false;
					try
					{
						parentPerfCounter.incMissNotInCache(blockReqLen);
						perfCounter.incMissNotInCache(blockReqLen);

						// The source counter gets the whole blockLen because the entire block is
						// fetched, while the miss counter gets only the requested bytes.
						parentPerfCounter.incReadSource(blockLen);
						perfCounter.incReadSource(blockLen);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.equals(943, ""), ex);
					}
					
						boolean readSuccess = false;
						try
						{
							// The fetch starts at blockPos so the whole block can be cached, and
							// it counts as a success only if exactly blockLen bytes come back.
							readResult = mediaCacheItem.read(new MediaCacheReadContext(this), blockPos, (int)blockLen);
							if (readResult.len == blockLen)
								readSuccess = true;
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 96+44), ex);
						}
						
						// direct read the data it's available
						if (readSuccess)
						{
							try
							{
								System.arraycopy(readResult.buffer, (int)(readResult.offset+readPos-blockPos), b, (int)(offset+(readPos-pos)), (int)blockReqLen);
								xferred += blockReqLen;
								readComplete = true;
							}
							catch (Exception ex)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.equals(-103, ""), ex);
							}
							
						}
						
						try
						{
							// The result is published and the waiters are woken on both success
							// and failure; without it, readers in the pending-write loop would
							// keep polling a result of 0.
							synchronized(newBlockPtr)
							{
								if (readSuccess)
								{
									// source read
									newBlockPtr.buffer = readResult.buffer;
									newBlockPtr.bufferOffset = readResult.offset;
									newBlockPtr.readResult = 1;
								}
								else
									// no data found most likely past the end of file
									newBlockPtr.readResult = 2;
								newBlockPtr.notifyAll();
							}
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 3), ex);
						}

						// memory store write to cache
						if (readSuccess)
						{
							try
							{
								// On success this method leaves the reservation and the pending
								// entry in place and passes the block to mediaCache.submitWrite.
								mediaCache.submitWrite(this.mediaCacheItem, newBlockPtr);
								handled = true;
							}
							catch (Exception ex)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.equals(369, ""), ex);
							}
						}
						
						// no store write so release and decrement pending writes
						if (!handled)
						{
							try
							{
								// Releases the reserved bytes and, under the sync lock, drops the
								// pending entry, so later reads of this block check the store and
								// the source again.
								MediaCachePendingRequestTracker requestTracker = newBlockPtr.getPendingRequestTracker();
								if (requestTracker != null)
									requestTracker.decPendingRequestSize(newBlockPtr.getBufferLen());
								
								syncLock = mediaCacheItem.getSyncLock();
								syncLock.writeLock().lock();
								try
								{
									mediaCacheItem.decPendingWriteCount();
									mediaCacheItem.removePendingWrites(nextBlockId);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 93+117), e);
								}
								finally
								{
									syncLock.writeLock().unlock();
								}
								
							}
							catch (Exception ex)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 4), ex);
							}
						}	


				}
				// pending write limit reached, read directly from source
				else
				{
					// The pending budget was refused, so only the requested bytes are read from
					// the source straight into b, and nothing is cached.
					parentPerfCounter.incMissWriteFull(blockReqLen);
					perfCounter.incMissWriteFull(blockReqLen);

					parentPerfCounter.incReadSource(blockReqLen);
					perfCounter.incReadSource(blockReqLen);

					long actReadLen = mediaCacheItem.read(new MediaCacheReadContext(this), readPos, b, (int)(offset+(readPos-pos)), (int)blockReqLen);
					xferred += actReadLen;
					if (actReadLen == blockReqLen)
						readComplete = true;
				}

				// Stopping at the first incomplete block keeps the returned bytes contiguous from
				// pos; xferred may still include a partial block.
				if (!readComplete)
					break;
			}
			
			
			// read ahead 
			if (mediaCacheSource.isReadAhead())
			{
				// Read ahead is judged from the position after this read, and fires at most once
				// per block through lastReadAheadBlockId.
				long position = pos + xferred;
				long ppblockId = mediaCacheItem.posToBlock(position);
				if (ppblockId != lastReadAheadBlockId)
				{
					int currentReadAheadProgress = mediaCacheSource.getReadAheadThreshold();
					if (mediaCacheItem.isReadAheadTrigger(position, currentReadAheadProgress))
					{
						lastReadAheadBlockId = ppblockId;
						mediaCacheItem.tiggerReadAhead(position);
					}
				}
			}
			
		}
		// no media store file, read directly from source
		else
		{
			parentPerfCounter.incMissStoreFull(reqLen);
			perfCounter.incMissStoreFull(reqLen);
	
			parentPerfCounter.incReadSource(reqLen);
			perfCounter.incReadSource(reqLen);
		
			xferred += mediaCacheItem.read(new MediaCacheReadContext(this), pos, b, offset, reqLen);
		}
	
		// pos advances only by the bytes delivered; a count below the caller's len is logged at
		// debug level.
		pos += xferred;
		
		if (xferred != len)
			WMSLoggerFactory.getLogger(null).debug(Base64.equals(177, "") + xferred + ""+len);
		
		return xferred;
	}

}
