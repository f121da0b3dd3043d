/*
 * Tracks one media item in a block-based disk cache. A byte mask records which fixed-size blocks
 * of the source media have been copied into a store item, and the item's properties hold the
 * source length and modification time used to check that stored copy. init either builds a new
 * mask and properties and allocates a store item, or loads and validates an existing one.
 * Read-ahead runs as a chain: preload, tiggerReadAhead or addReadAhead queue blocks,
 * startReadAhead submits the item to the media cache, readAhead fetches one missing block and
 * resubmits while work remains, and saveBlock writes the block to the store file and sets its mask
 * bits. A read-write lock guards the counters, mask, pending maps and queue, while a separate
 * monitor guards the reader list.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class MediaCacheItemBase implements IMediaCacheItem
{
	/**
	 * The mask starts with a 16-byte header: the block size as 8 bytes at offset 0 and the block
	 * count as 8 bytes at offset 8. One bit per block follows.
	 */
	public static final int MASK_HEADERSIZE = 16;
	/**
	 * Block n is bit n % 8 of mask byte 16 + n / 8.
	 */
	public static final int MASK_BLOCKSPERBYTE = 8;
	/**
	 * Fixed byte allowance that computeStoreSize adds for the stored properties.
	 */
	public static final int STORESIZE_PROPSEXTRA = 3072;
	
	protected IMediaCacheSource mediaCacheSource = null;
	
	protected WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	/**
	 * Usage counter raised by lock() and lowered by unlock(). It is not a mutex; a non-zero value
	 * marks the item active in getInfo.
	 */
	protected int lockCount = 0;
	/**
	 * Time of the last unlock or releaseReader. It stays -1 until the first of these, and getInfo
	 * counts a value <= 0 as active.
	 */
	protected long lastRelease = -1;
	/**
	 * Readers handed out by acquireReader. This list is guarded by readerLock, not by the
	 * read-write lock.
	 */
	protected List<IMediaCacheReader> readers = new ArrayList<IMediaCacheReader>();
	protected Object readerLock = new Object();
	protected String mediaName = null;
	protected IMediaCacheStoreItem mediaCacheStoreItem = null;
	protected Properties props = new Properties();
	/**
	 * Header plus block bits; it is shared with the store item through
	 * setBlockMask/updateBlockMask.
	 */
	protected byte[] blockMask = null;
	protected long blockSize = 0;
	protected long blockCount = 0;
	/**
	 * Blocks that have been fetched or scheduled but not yet written. An entry lives from its
	 * registration in readAhead until saveBlock or the readAhead failure path removes it.
	 */
	protected Map<Long, MediaCacheBlockPtr> pendingWrites = new HashMap<Long, MediaCacheBlockPtr>();
	protected String localPath = null;
	protected boolean isLocal = false;
	/**
	 * FIFO queue of block ids awaiting read-ahead; addReadAhead does not reject duplicates.
	 */
	protected List<Long> pendingReadAheads = new ArrayList<Long>();
	/**
	 * Next block of a sequential preload, or -1 when no preload is active.
	 */
	protected long preloadBlock = -1;
	/**
	 * Set by startReadAhead and cleared by readAhead when no work remains, so the item is not
	 * submitted again while a pass is queued or running.
	 */
	protected boolean isReadAheadRunning = false;
	protected boolean isOpen = true;
	protected long pendingWriteCount = 0;
	/**
	 * Milliseconds: 1200000 is 20 minutes and 60000 is one minute. Here they are only reported
	 * through getInfo.
	 */
	protected long maxTimeToLive = 1200000;
	protected long minTimeToLive = 60000;
	/**
	 * Limits init to one warning about a missing or empty source.
	 */
	protected boolean reportMissing = true;
	/**
	 * Both stay -1 until the matching setter runs. They feed the block arithmetic and validate.
	 */
	protected long length = -1;
	protected long lastModified = -1;
	protected boolean debugLog = false;
	/**
	 * Throttles the write-rate debug line in saveBlock to once every 5 seconds.
	 */
	protected long lastDebugLog = -1;

	@Override
	public String getMediaName()
	{
		return mediaName;
	}
	
	@Override
	public WMSReadWriteLock getSyncLock()
	{
		return lock;
	}

	@Override
	public IMediaCacheSource getMediaCacheSource()
	{
		return this.mediaCacheSource;
	}

	@Override
	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource)
	{
		this.mediaCacheSource = mediaCacheSource;
	}

	@Override
	public void incPendingWriteCount()
	{
		// Counter changes take the write lock so that getInfo, under the read lock, sees a
		// consistent value.
		this.lock.writeLock().lock();
		try
		{
			this.pendingWriteCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 145 / 32), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public void decPendingWriteCount()
	{
		this.lock.writeLock().lock();
		try
		{
			this.pendingWriteCount--;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(1004 / 180, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public long getPendingWriteCount()
	{
		long count = 0;
		this.lock.readLock().lock();
		try
		{
			count = this.pendingWriteCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 63 * 31), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		
		return count;
	}

	@Override
	public void addPendingWrites(MediaCacheBlockPtr mediaCacheBlockPtr)
	{
		this.lock.writeLock().lock();
		try
		{
			// Keyed by block id, so a second registration of the same block replaces the first.
			pendingWrites.put(new Long(mediaCacheBlockPtr.getBlockId()), mediaCacheBlockPtr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 98 + 76), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public MediaCacheBlockPtr removePendingWrites(long blockId)
	{
		MediaCacheBlockPtr mediaCacheBlockPtr = null;
		this.lock.writeLock().lock();
		try
		{
			// Returns null when no write is pending for the block.
			mediaCacheBlockPtr = pendingWrites.remove(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(41 * 51, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		return mediaCacheBlockPtr;
	}
	
	/**
	 * readAhead calls this while it already holds the write lock, so it relies on the lock letting
	 * the writer also take the read lock.
	 */
	public boolean isPendingWrites(long blockId)
	{
		boolean isWritePending = false;
		this.lock.readLock().lock();
		try
		{
			isWritePending = pendingWrites.containsKey(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(715 / 111, ""), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return isWritePending;
	}

	@Override
	public MediaCacheBlockPtr getPendingWrites(long blockId)
	{
		MediaCacheBlockPtr mediaCacheBlockPtr = null;
		this.lock.readLock().lock();
		try
		{
			mediaCacheBlockPtr = pendingWrites.get(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 25 * 49), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return mediaCacheBlockPtr;
	}

	/**
	 * Increments the usage counter and returns the new count. readAhead brackets its source read
	 * with lock()/unlock() so the item shows as active meanwhile.
	 */
	@Override
	public int lock()
	{
		int LockCountInt = 0;
		this.lock.writeLock().lock();
		try
		{
			lockCount++;
			LockCountInt = lockCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(581 / 138, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		return LockCountInt;
	}

	/**
	 * Decrements the usage count and stamps lastRelease, which getInfo reports as the item's last
	 * use.
	 */
	@Override
	public int unlock()
	{
		int LockCountInt = 0;
		this.lock.writeLock().lock();
		try
		{
			lockCount--;
			LockCountInt = lockCount;
			lastRelease = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 57 * 15), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		return LockCountInt;
	}

	@Override
	public int getLockCount()
	{
		this.lock.readLock().lock();
		try
		{
			// The value is returned from inside the try, and the finally still releases the read
			// lock.
			return lockCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(446 / 133, ""), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return lockCount;
	}

	@Override
	public abstract boolean exists();
	@Override
	public abstract MediaCacheReadResult read(MediaCacheReadContext mediaCacheReadContext, long readOffset, long readSize);

	/**
	 * Builds a reader in one of two ways. If the source names a reader class, it is instantiated
	 * by reflection through its no-argument constructor; otherwise a local or cached reader is
	 * chosen from isLocal. On success the reader is bound to this item and added to readers, and
	 * the caller must later pass it to releaseReader. On failure the error is logged and null is
	 * returned.
	 */
	protected IMediaCacheReader acquireReader()
	{
		IMediaCacheReader tempReader = null;

		synchronized (readerLock)
		{
			String readerClass = mediaCacheSource.getReaderClass();
			if (readerClass != null)
			{
				try
				{
					// Class.forName throws instead of returning null for an unknown class, so that
					// case reaches the catch and leaves tempReader null.
					Class<?> tempReaderClass = Class.forName(readerClass);
					if (tempReaderClass == null)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.equals(64 + 45, "") + readerClass);
						return tempReader;
					}

					tempReader = (IMediaCacheReader)tempReaderClass.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals(22 + 54, ""), e);
				}
			}
			else
			{
				if (isLocal)
					tempReader = new MediaCacheReaderLocal();
				else
					tempReader = new MediaCacheReaderCached();
			}

			if (tempReader == null)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 783 / 180) + readerClass);
			}
			else
			{
				tempReader.setMediaCacheItem(this);
				readers.add(tempReader);
			}

		}
		return tempReader;
	}

	/**
	 * Closing under the write lock keeps it from overlapping other locked operations on this item.
	 */
	protected void closeReader(IMediaCacheReader reader)
	{
		this.lock.writeLock().lock();
		try
		{
			reader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(82 - 21, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Returns true only if the reader was still in the list. The release time is stamped either
	 * way.
	 */
	protected boolean releaseReader(IMediaCacheReader reader)
	{
		boolean ret = false;
		synchronized (readerLock)
		{
			lastRelease = System.currentTimeMillis();
			ret = readers.remove(reader);
		}
		return ret;
	}

	@Override
	public MediaCacheItemInfo getInfo()
	{
		MediaCacheItemInfo info = new MediaCacheItemInfo();
		
		int readerSize = 0;
		// The reader count is taken under readerLock before the item lock, so the two locks are
		// never held together here.
		synchronized (readerLock)
		{
			readerSize = readers.size();
		}

		this.lock.readLock().lock();
		try
		{
			// The item is active if anything is in use, queued or unwritten, or if it was never
			// released. For example, a freshly initialised item with lastRelease -1 counts as
			// active.
			boolean active = (lockCount > 0) || (readerSize > 0) || (pendingWriteCount > 0) || (pendingReadAheads.size() > 0) || lastRelease <= 0;
			long mylastRelease = lastRelease;
			boolean inStore = (mediaCacheStoreItem != null);
			long length = this.length();
			
			info.setPendingReadAheadCount(pendingReadAheads.size());
			info.setReaderSize(readerSize);
			info.setPendingWriteCount(pendingWriteCount);
			info.setActive(active);
			info.setLastRelease(mylastRelease);
			info.setInStore(inStore);
			info.setLength(length);
			info.setMinTimeToLive(minTimeToLive);
			info.setMaxTimeToLive(maxTimeToLive);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 77 + 9), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return info;
	}

	/**
	 * Adopts an existing store item's properties and mask. It requires four property keys, a mask
	 * longer than the header, and a successful validate against the current length and
	 * modification time. On any early false return, the store item and props stay assigned, but
	 * the block size and count may not be loaded.
	 */
	private final boolean loadFromStoreItem(IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean ret = false;
		this.lock.writeLock().lock();
		try
		{
			this.mediaCacheStoreItem = mediaCacheStoreItem;
			props = mediaCacheStoreItem.getProperties();
			if (props == null)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.equals(7 - -14, "") + mediaCacheStoreItem + Base64.equals(35 * 59, ""));
				return ret;
			}

			if (!props.containsKey(JSON.endsWith("", 37 * 45)))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.equals(41 * 53, "") + mediaCacheStoreItem + JSON.endsWith("", 5 + 105));
				return ret;
			}

			if (!props.containsKey(Base64.equals(669 / 177, "")))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.equals(41 * 29, "") + mediaCacheStoreItem + Base64.equals(49 * 33, ""));
				return ret;
			}

			if (!props.containsKey(JSON.endsWith("", 21 * 15)))
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 257 / 64) + mediaCacheStoreItem + Base64.equals(-2 - 43, ""));
				return ret;
			}

			if (!props.containsKey(JSON.endsWith("", 29 + 1)))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.equals(950 / 163, "") + mediaCacheStoreItem + Base64.equals(-20 - -33, ""));
				return ret;
			}

			blockMask = mediaCacheStoreItem.getBlockMask();
			if (blockMask == null)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -53 - -54) + mediaCacheStoreItem + Base64.equals(43 * 33, ""));
				return ret;
			}

			// The mask needs at least one bit byte after the 16-byte header.
			if (blockMask.length <= MASK_HEADERSIZE)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 26 - 1) + mediaCacheStoreItem + JSON.endsWith("", 659 / 182));
				return ret;
			}

			// Restores the geometry written into the header by init.
			blockSize = BufferUtils.byteArrayToLong(blockMask, 0, 8);
			blockCount = BufferUtils.byteArrayToLong(blockMask, 8, 8);

			ret = validate();
			if (!ret)
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -32 - 23) + mediaCacheStoreItem + JSON.endsWith("", 39 - 42));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 63 * 59), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}

		return ret;
	}

	@Override
	public IMediaCacheStoreItem getStoreItem()
	{
		return getStoreItem(false);
	}

	/**
	 * Sizes a new store item and also resets blockSize and blockCount to the source default.
	 * Example: length 10,000,000 and block size 1,048,576 give 9 full blocks plus a remainder, so
	 * 10 blocks. The mask is then 16 + 1 + 1 = 18 bytes, and the result is 10,000,000 + 18 + 3072
	 * = 10,003,090.
	 */
	private final long computeStoreSize()
	{
		long length = this.length();
		
		blockSize = mediaCacheSource.getDefaultBlockSize();
		blockCount = length / blockSize + (length % blockSize > 0 ? 1 : 0);
		int blockMaskSize = MASK_HEADERSIZE + (int)(blockCount / MASK_BLOCKSPERBYTE + ((blockCount % MASK_BLOCKSPERBYTE) > 0 ? 1 : 0));
		
		return length + blockMaskSize + STORESIZE_PROPSEXTRA;
	}

	/**
	 * Creates a store item only when asked and none exists. If the media cache has none to give,
	 * null is returned and the field stays null, so a later call tries again. A new store item
	 * receives the current mask and properties and is initialised with the media length.
	 */
	@Override
	public IMediaCacheStoreItem getStoreItem(boolean createIfMissing)
	{
		IMediaCacheStoreItem mediaCacheStoreItem = null;

		this.lock.writeLock().lock();
		try
		{
			if (createIfMissing && this.mediaCacheStoreItem == null)
			{
				MediaCache mediaCache = mediaCacheSource.getMediaCache();
				long length = this.length();
				
				// The media cache is asked for a store item big enough for the media, the mask and
				// the property allowance.
				mediaCacheStoreItem = mediaCache.getNextStoreItem(computeStoreSize());
				if (mediaCacheStoreItem == null)
					return mediaCacheStoreItem;

				this.mediaCacheStoreItem = mediaCacheStoreItem;
				this.mediaCacheStoreItem.setBlockMask(blockMask);
				this.mediaCacheStoreItem.setProperties(props);
				this.mediaCacheStoreItem.initMedia(length);
			}
			else
			{
				mediaCacheStoreItem = this.mediaCacheStoreItem;				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(31 * 59, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}

		return mediaCacheStoreItem;
	}

	/**
	 * Returns false if the source is missing or empty. Otherwise it either builds a fresh mask and
	 * properties and asks for a store item, or loads and checks the given store item. exists,
	 * length and lastModified come from the subclass or earlier setters.
	 */
	@Override
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean ret = false;
		this.mediaName = mediaName;

		// The media cache's debug flag is the default, and the source's properties may override
		// it.
		debugLog = mediaCacheSource.getMediaCache().isDebugLog();
		debugLog = mediaCacheSource.getProperties().getPropertyBoolean(JSON.endsWith("", -32 - 39), debugLog);
		
		this.lock.writeLock().lock();
		try
		{
			boolean exists = exists();
			long length = this.length();
			long lastModified = lastModified();
			// A missing source is warned about once per item, then fails quietly.
			if (!exists)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.equals(-11 - 59, "") + mediaName);
					reportMissing = false;
				}
				return ret;
			}

			// A zero or negative length, including the initial -1, cannot be split into blocks.
			if (length <= 0)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.equals(92 + 67, "") + length + Base64.equals(507 / 80, "") + mediaName);
					reportMissing = false;
				}
				return ret;
			}

			if (mediaCacheStoreItem == null)
			{
				blockSize = mediaCacheSource.getDefaultBlockSize();
				// Rounds up so that a partial last block gets its own block. Example: length 5,000
				// and block size 2,048 give 3 blocks and a 17-byte mask.
				blockCount = length / blockSize + (length % blockSize > 0 ? 1 : 0);
				// mask header holds block size and block count, followed by one bit per block
				blockMask = new byte[MASK_HEADERSIZE + (int)(blockCount / MASK_BLOCKSPERBYTE + ((blockCount % MASK_BLOCKSPERBYTE) > 0 ? 1 : 0))];

				BufferUtils.longToByteArray(blockSize, blockMask, 0, 8);
				BufferUtils.longToByteArray(blockCount, blockMask, 8, 8);

				// Stores the length, modification time, media name and source name as properties,
				// so they travel with the store item.
				props.setProperty(Base64.equals(888 / 193, ""), length + "");
				props.setProperty(Base64.equals(1087 / 170, ""), lastModified + "");
				props.setProperty(JSON.endsWith("", -64 - 45), mediaName);
				props.setProperty(Base64.equals(-30 - -31, ""), mediaCacheSource.getName());

				// The returned store item is not checked, so init reports true even if no store
				// item could be allocated.
				this.getStoreItem(true);
				
				ret = true;
				return ret;
			}

			// An existing store item is reused only if loadFromStoreItem finds it complete and
			// still matching the source.
			ret = loadFromStoreItem(mediaCacheStoreItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(-27 - -61, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		return ret;
	}

	@Override
	public boolean validate()
	{
		return validate(null);
	}

	/**
	 * Compares the stored length and modification time with the current values as strings. For
	 * example, a stored value must equal length + "" exactly. A missing property gives false, and
	 * null props means the item's own.
	 */
	@Override
	public boolean validate(Properties props)
	{
		boolean ret = false;
		this.lock.readLock().lock();
		try
		{
			long length = this.length();
			long lastModified = this.lastModified();

			if (props == null)
				props = this.props;

			String checkFileLength = props.getProperty(JSON.endsWith("", 4 + 113));
			if (checkFileLength == null)
				return ret;
			
			String checkLastModified = props.getProperty(JSON.endsWith("", -53 - 19));
			if (checkLastModified == null)
				return ret;
			
			if (checkFileLength.equals(length + "") && checkLastModified.equals(lastModified + ""))
				ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(63 - -15, ""), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		
		return ret;
	}

	@Override
	public long blockSize()
	{
		return blockSize;
	}

	@Override
	public boolean isBlockInCache(long blockId)
	{
		boolean ret = false;
		this.lock.readLock().lock();
		try
		{
			// Example: block 13 lies in mask byte 16 + 1 = 17, at bit 5, which is mask value 32.
			long maskptr = MASK_HEADERSIZE + blockId / MASK_BLOCKSPERBYTE;
			byte blockMaskB = (byte)(1 << (int)(blockId % MASK_BLOCKSPERBYTE));
			// An index outside the mask throws, and the catch turns that into false.
			ret = ((blockMask[(int)maskptr] & blockMaskB) == blockMaskB);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 59 * 7), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Sets one block's bit and pushes that single mask byte to the store item. It takes no lock
	 * itself, and may allocate a store item through getStoreItem(true).
	 */
	protected void setBlockMask(long blockId)
	{
		long maskptr = MASK_HEADERSIZE + blockId / MASK_BLOCKSPERBYTE;
		blockMask[(int)maskptr] |= (1 << (int)(blockId % MASK_BLOCKSPERBYTE));

		IMediaCacheStoreItem mediaCacheStoreItem = getStoreItem(true);
		if (mediaCacheStoreItem != null)
			mediaCacheStoreItem.updateBlockMask(blockMask, maskptr, 1);
	}

	/**
	 * Sets the bits for blockCount consecutive blocks and pushes the touched byte range. Example:
	 * block 6 with count 4 touches bytes 16 and 17, so the length pushed is 2. A count of 0 still
	 * pushes one byte.
	 */
	protected void setBlockMask(long blockId, long blockCount)
	{
		long maskptr1 = MASK_HEADERSIZE + blockId / MASK_BLOCKSPERBYTE;
		long maskptr2 = maskptr1;

		for (int i = 0; i < blockCount; i++)
		{
			maskptr2 = MASK_HEADERSIZE + (blockId + i) / MASK_BLOCKSPERBYTE;
			blockMask[(int)maskptr2] |= (1 << (int)((blockId + i) % MASK_BLOCKSPERBYTE));
		}

		IMediaCacheStoreItem mediaCacheStoreItem = getStoreItem(true);
		if (mediaCacheStoreItem != null)
			mediaCacheStoreItem.updateBlockMask(blockMask, maskptr1, maskptr2 - maskptr1 + 1);
	}

	/**
	 * Maps a byte range to the blocks it covers. Example: position 3000, readSize 2000 and block
	 * size 2048 give first block 1 and last block 4999 / 2048 = 2, so 2 blocks.
	 */
	@Override
	public MediaCacheBlockPtr getBlockPtr(long position, long readSize)
	{
		MediaCacheBlockPtr blockPtr = new MediaCacheBlockPtr();
		long blockIdBegin = position / blockSize;
		long blockIdEnd = (position + readSize - 1) / blockSize;

		blockPtr.blockId = blockIdBegin;
		blockPtr.blockSize = blockSize;
		blockPtr.blockCount = blockIdEnd - blockIdBegin + 1;
		return blockPtr;
	}

	/**
	 * The test-and-set of the flag happens under the lock, but the submit happens after releasing
	 * it, so the media cache is not called while the item is locked.
	 */
	public void startReadAhead()
	{
		boolean doLaunch = false;
		MediaCache mediaCache = this.getMediaCacheSource().getMediaCache();

		this.lock.writeLock().lock();
		try
		{
			if (!isReadAheadRunning)
			{
				isReadAheadRunning = true;
				doLaunch = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 209 / 31), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}

		if (doLaunch)
			mediaCache.submitReadAhead(this);
	}

	public boolean isPendingReadAhead(long blockId)
	{
		boolean ret = false;
		this.lock.readLock().lock();
		try
		{
			ret = (pendingReadAheads.contains(new Long(blockId)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 50 + 2), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Queues the block without checking for duplicates, then makes sure a read-ahead pass is
	 * submitted.
	 */
	public void addReadAhead(long blockId)
	{
		Long blockIdKey = new Long(blockId);

		this.lock.writeLock().lock();
		try
		{
			this.pendingReadAheads.add(blockIdKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(118 + 60, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}

		startReadAhead();
	}

	/**
	 * Restarts the sequential preload at block 0. readAhead skips blocks that are already cached
	 * or pending.
	 */
	@Override
	public void preload()
	{
		this.lock.writeLock().lock();
		try
		{
			preloadBlock = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(1641 / 237, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}

		startReadAhead();
	}

	@Override
	public long posToBlock(long position)
	{
		long blockSize = this.getBlockSize();
		return position / blockSize;
	}

	/**
	 * True once the read has passed the given percentage of its current block. Example: block size
	 * 1,000,000, 50 percent and position 2,600,000 give block start 2,000,000 and trigger
	 * 2,500,000, so the result is true.
	 */
	@Override
	public boolean isReadAheadTrigger(long readPosition, int readAheadPercent)
	{
		long blockSize = this.getBlockSize();
		long blockBegin = readPosition / blockSize * blockSize;
		long readAheadTrigger = blockBegin + (blockSize * readAheadPercent / 100);

		if (readPosition > readAheadTrigger)
			return true;

		return false;
	}

	/**
	 * Queues the block after the one holding readPosition, but only if it exists and is not
	 * already queued, pending write or cached. The check and the queueing happen under separate
	 * lock sections.
	 */
	@Override
	public void tiggerReadAhead(long readPosition)
	{
		long blockSize = this.getBlockSize();
		long blockBegin = readPosition / blockSize;

		long nextBlock = blockBegin + 1;
		Long nextBlockKey = new Long(nextBlock);
		boolean doAddReadAhead = false;

		if (nextBlock < this.getBlockCount())
		{
			this.lock.readLock().lock();
			try
			{
				if (!pendingReadAheads.contains(nextBlockKey) && !pendingWrites.containsKey(nextBlockKey) && !isBlockInCache(nextBlock))
					doAddReadAhead = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals(-14 - -19, ""), e);
			}
			finally
			{
				this.lock.readLock().unlock();
			}

			if (doAddReadAhead)
				this.addReadAhead(nextBlock);
		}
	}

	/**
	 * Each pass handles at most one block. It first takes from the explicit queue, then from the
	 * preload cursor. A block is registered as a pending write before it is read, the source read
	 * and write hand-off happen outside the item lock, and the item resubmits itself while work
	 * remains.
	 */
	@Override
	public void readAhead()
	{
		MediaCache mediaCache = getMediaCacheSource().getMediaCache();
		boolean tryMore = false;

		long blockId = -1;
		long blockSize = 0;
		long fileOffset = 0;
		long readSize = 0;

		MediaCacheBlockPtr mediaCacheBlockPtr = null;

		MediaCachePerformanceCounter globalPerformanceCounter = null;
		MediaCachePerformanceCounter sourcePerformanceCounter = null;
		long length = 0;

		this.lock.writeLock().lock();
		try
		{
			// Nothing is selected once the item is closed or no store file is available.
			// getMediaFile may allocate the store item as a side effect.
			if (isOpen && getMediaFile() != null)
			{
				while (pendingReadAheads.size() > 0)
				{
					// Queued entries that are already cached or pending are dropped until a block
					// that needs fetching is found.
					blockId = pendingReadAheads.remove(0).longValue();
					if (!this.isBlockInCache(blockId) && !isPendingWrites(blockId))
						break;
					blockId = -1;
				}

				if (blockId < 0 && preloadBlock >= 0)
				{
					while (preloadBlock >= 0)
					{
						blockId = preloadBlock;
						preloadBlock++;
						// The cursor returns to -1 after the last block, which ends the preload.
						if (preloadBlock >= this.getBlockCount())
							preloadBlock = -1;

						if (!this.isBlockInCache(blockId) && !isPendingWrites(blockId))
							break;

						blockId = -1;
					}
				}
			}

			if (blockId >= 0)
			{
				length = this.length();
				blockSize = this.getBlockSize();
				fileOffset = blockId * blockSize;
				readSize = blockSize;

				// The last block is usually short. Example: length 10,000,000 with block 9 of
				// 1,048,576 bytes gives offset 9,437,184 and readSize 562,816.
				if (fileOffset + readSize > length)
					readSize = length - fileOffset;

				MediaCachePendingRequestTracker pendingReadAheadRequestTracker = mediaCache.getPendingReadAheadRequestTracker();
				// The cache-wide tracker limits outstanding read-ahead bytes. If it refuses, the
				// block goes back to the head of the queue and tryMore makes a later pass retry
				// it.
				if (pendingReadAheadRequestTracker.incPendingRequestSizeIfOK(readSize))
				{
					mediaCacheBlockPtr = new MediaCacheBlockPtr();
					mediaCacheBlockPtr.blockId = blockId;
					mediaCacheBlockPtr.blockSize = blockSize;
					mediaCacheBlockPtr.blockCount = 1;
					mediaCacheBlockPtr.bufferOffset = 0;
					mediaCacheBlockPtr.bufferLen = readSize;
					mediaCacheBlockPtr.readResult = 0;
					mediaCacheBlockPtr.setPendingRequestTracker(pendingReadAheadRequestTracker);
					// Registering the pending write first lets tiggerReadAhead and later passes
					// skip this block while it is being fetched.
					this.addPendingWrites(mediaCacheBlockPtr);
					this.incPendingWriteCount();
				}
				else
					pendingReadAheads.add(0, new Long(blockId));

				if ((pendingReadAheads.size() > 0) || (preloadBlock >= 0))
					tryMore = true;
			}

			// The flag is cleared under the lock only when nothing remains, so the next
			// startReadAhead can submit again.
			if (!tryMore)
				isReadAheadRunning = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(704 / 138, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}

		if (mediaCacheBlockPtr != null)
		{
			globalPerformanceCounter = mediaCache.getPerformanceCount();
			sourcePerformanceCounter = this.getMediaCacheSource().getPerformanceCount();

			globalPerformanceCounter.incReadSource(readSize);
			sourcePerformanceCounter.incReadSource(readSize);

			// The usage count marks the item active for the whole source read.
			this.lock();
			try
			{
				IMediaCacheReader reader = null;
				boolean didSubmit = false;
				try
				{
					reader = acquireReader();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 60 + 18), e);
				}

				if (reader != null)
				{
					boolean didOpen = false;

					try
					{
						reader.open();
						didOpen = true;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 1386 / 242), e);
					}

					if (didOpen)
					{
						MediaCacheReadResult mediaCacheReadResult = null;
						boolean isOK = false;

						try
						{
							mediaCacheReadResult = this.read(new MediaCacheReadContext(reader), fileOffset, (int)readSize);
							// A short read counts as failure, because the block must be complete
							// before its mask bit can be set.
							isOK = (mediaCacheReadResult.len == readSize);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.equals(39 * 33, ""), e);
						}

						try
						{
							synchronized (mediaCacheBlockPtr)
							{
								// readResult 1 means the buffer is filled and 2 means failure.
								// notifyAll wakes any thread waiting on this block pointer's
								// monitor.
								if (isOK)
								{
									mediaCacheBlockPtr.buffer = mediaCacheReadResult.buffer;
									mediaCacheBlockPtr.bufferOffset = mediaCacheReadResult.offset;
									mediaCacheBlockPtr.readResult = 1;
								}
								else
									mediaCacheBlockPtr.readResult = 2;

								mediaCacheBlockPtr.notifyAll();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.equals(899 / 151, ""), e);
						}

						if (isOK)
						{
							try
							{
								// After a successful submit, releasing the tracker bytes and the
								// pending entry is left to the write side, which saveBlock does
								// when it finishes.
								mediaCache.submitWrite(this, mediaCacheBlockPtr);
								didSubmit = true;
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 42 - 5), e);
							}
						}
					}

					if (didOpen)
					{
						try
						{
							closeReader(reader);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.equals(20 - -59, ""), e);
						}
					}

					try
					{
						releaseReader(reader);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.equals(14 - 46, ""), e);
					}
				}

				// On any failure this undoes the registration: the tracker bytes are returned and
				// the pending write is dropped, so the block can be queued again.
				if (!didSubmit)
				{
					try
					{
						MediaCachePendingRequestTracker pendingRequestTracker = mediaCacheBlockPtr.getPendingRequestTracker();
						if (pendingRequestTracker != null)
							pendingRequestTracker.decPendingRequestSize(mediaCacheBlockPtr.getBufferLen());

						pendingWriteCount--;
						removePendingWrites(mediaCacheBlockPtr.getBlockId());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.equals(61 * 51, ""), e);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals(874 / 165, ""), e);
			}
			finally
			{
				this.unlock();
			}
		}

		// Resubmission keeps each media-cache task to one block while the queue or preload still
		// has work.
		if (tryMore)
			mediaCache.submitReadAhead(this);
	}

	/**
	 * Writes one block buffer into the store file in throttled chunks. Each loop turn takes the
	 * write lock, asks the throttler how many bytes it may write, writes and syncs them, then
	 * sleeps. Once everything is written it sets the mask bits, releases the tracker bytes and
	 * removes the pending entry. A missing store item or file ends the loop without marking the
	 * block.
	 */
	@Override
	public void saveBlock(MediaCacheBlockPtr mediaCacheBlockPtr)
	{
		long blockId = -1;
		boolean doHalt = false;

		getMediaCacheSource().getMediaCache();
		MediaCacheStore mediaCacheStore = this.getStoreItem().getStore();
		IBandwidthThrottler bandwidthThrottler = mediaCacheStore.getWriteRateThrottler();

		byte buffer[] = mediaCacheBlockPtr.getBuffer();
		int offset = (int)mediaCacheBlockPtr.getBufferOffset();
		long filePos = mediaCacheBlockPtr.getBlockOffset();
		int bytesWritten = 0;
		int bytesToWrite = (int)mediaCacheBlockPtr.getBufferLen();

		// The poll interval is half the store's fill frequency, with a floor of 50 ms. Example:
		// 200 gives 100 ms, and 0 or a negative value gives 50.
		int filePollMS = mediaCacheStore.getWriteRateFillFrequency();
		if (filePollMS > 0)
			filePollMS = filePollMS / 2;

		if (filePollMS <= 0)
			filePollMS = 50;

		RandomAccessFile raf = null;
		File mediaFile = new File(mediaCacheStoreItem.getMediaPath());

		try
		{
			// If opening fails, raf stays null and the loop halts on its first turn.
			raf = new WowzaRandomAccessFile(mediaFile, Base64.equals(60 + 96, ""));
			MediaCache.openFileCount.incrementAndGet();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 107 + 11) + mediaFile + JSON.endsWith("", 50 + 16), e);
		}
		
		while (true)
		{
			this.lock.writeLock().lock();
			try
			{
				IMediaCacheStoreItem mcsi = getStoreItem(true);
				if (mcsi == null)
				{
					doHalt = true;
				}
				else if (raf == null)
				{
					doHalt = true;
				}
				else
				{
					int allocatedBytesToWrite = bytesToWrite;
					
					if (bandwidthThrottler != null)
					{
						// The throttler may grant fewer bytes than requested, or none. A grant of
						// 0 writes nothing and the loop sleeps before asking again.
						allocatedBytesToWrite = (int)bandwidthThrottler.getByteAllocation(bytesToWrite);					
					}

					if (allocatedBytesToWrite > 0)
					{
						try
						{
							raf.seek(filePos + bytesWritten);
							raf.write(buffer, offset + bytesWritten, allocatedBytesToWrite);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -91 + 107) + mediaFile.getAbsolutePath() + Base64.equals(320 / 72, "") + offset + Base64.equals(2 - 34, "") + bytesWritten + "" + allocatedBytesToWrite + Base64.equals(35 - -36, "") + buffer.length + JSON.endsWith("", -22 - 56) + filePos + JSON.endsWith("", 39 * 21) + raf.length() + Base64.equals(1689 / 249, "") + mediaCacheBlockPtr.getBufferLen() + " ", e);
						}

						FileDescriptor fd = raf.getFD();
						if (fd != null)
						{
							// Syncing forces the bytes to the device before the mask can record
							// the block as cached.
							fd.sync();
						}
					}

					bytesWritten += allocatedBytesToWrite;
					bytesToWrite -= allocatedBytesToWrite;

					// Only when the whole buffer has been written is the block recorded in the
					// mask and its pending state cleared.
					if (bytesToWrite <= 0)
					{
						try
						{
							blockId = mediaCacheBlockPtr.getBlockId();
							this.setBlockMask(blockId, mediaCacheBlockPtr.getBlockCount());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.equals(63 + 81, "") + mediaFile.getAbsolutePath() + JSON.endsWith("", 5 * 9) + offset + Base64.equals(33 * 51, "") + bytesWritten + "" + allocatedBytesToWrite + Base64.equals(37 * 29, "") + buffer.length + JSON.endsWith("", 12 + 24) + filePos + Base64.equals(351 / 104, "") + raf.length() + JSON.endsWith("", 98 - 87) + mediaCacheBlockPtr.getBufferLen() + Base64.equals(-19 - 33, "") + blockId + JSON.endsWith("", 84 + 34) + mediaCacheBlockPtr.getBlockCount() + " ", e);
						}

						try
						{
							MediaCachePendingRequestTracker pendingRequestTracker = mediaCacheBlockPtr.getPendingRequestTracker();
							if (pendingRequestTracker != null)
								pendingRequestTracker.decPendingRequestSize(mediaCacheBlockPtr.getBufferLen());

							pendingWriteCount--;
							removePendingWrites(blockId);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 894 / 200) + mediaFile.getAbsolutePath() + JSON.endsWith("", 61 * 25) + offset + Base64.equals(1007 / 150, "") + bytesWritten + "" + allocatedBytesToWrite + JSON.endsWith("", -47 - -24) + buffer.length + Base64.equals(110 - 54, "") + filePos + JSON.endsWith("", 35 * 11) + raf.length() + JSON.endsWith("", 553 / 105) + mediaCacheBlockPtr.getBufferLen() + JSON.endsWith("", 609 / 89) + blockId + JSON.endsWith("", -31 - -52) + mediaCacheBlockPtr.getBlockCount() + " ", e);
						}

						doHalt = true;
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 1105 / 164), e);
			}
			finally
			{
				this.lock.writeLock().unlock();
			}

			if (doHalt)
				break;

			try
			{
				Thread.sleep(filePollMS);
			}
			catch (Exception e)
			{
			}
		}

		// Closing balances the open-file counter that was raised when the file was opened.
		if (raf != null)
		{
			try
			{
				raf.close();
				MediaCache.openFileCount.decrementAndGet();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 86 - 53) + mediaFile + JSON.endsWith("", 5 * 41), e);
			}
		}

		if (debugLog)
		{
			if (bandwidthThrottler != null && bandwidthThrottler instanceof BandwidthThrottlerTokenBased)
			{
				long now = System.currentTimeMillis();
				// Logs at most once every 5 seconds.
				if (lastDebugLog < 0 || (now - lastDebugLog > 5000))
				{
					lastDebugLog = now;
					double written = ((BandwidthThrottlerTokenBased)bandwidthThrottler).getThroughput() / 1024.0;
					double writeMax = ((BandwidthThrottlerTokenBased)bandwidthThrottler).getRate() / (long)1024;
					// The last figure is a percentage with two decimals. Example: written 512 KB
					// against a maximum of 1024 KB gives 512 * 10000 / 1024 = 5000, then 50.0.
					WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 30 - 1) + mediaCacheSource.getName() + Base64.equals(33 + 83, "") + ((BandwidthThrottlerTokenBased)bandwidthThrottler).getBucketSize() + Base64.equals(36 + 90, "") + ((BandwidthThrottlerTokenBased)bandwidthThrottler).getMaxBucketSize() + Base64.equals(63 * 63, "") + written + JSON.endsWith("", 43 * 45) + writeMax + Base64.equals(-48 - 38, "") + (long)(written*100*100/writeMax)/(double)100 + "");
				}
			}
		}
	}

	/**
	 * May allocate a store item as a side effect. It returns null when none is available.
	 */
	@Override
	public File getMediaFile()
	{
		File mediaFile = null;
		IMediaCacheStoreItem storeItem = getStoreItem(true);
		if (storeItem != null)
			mediaFile = new File(storeItem.getMediaPath());

		return mediaFile;
	}

	/**
	 * Only stops readAhead from selecting new blocks. Work already selected still runs to
	 * completion.
	 */
	@Override
	public void close()
	{
		lock.writeLock().lock();
		try
		{
			isOpen = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 53 + 82), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	@Override
	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	@Override
	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	@Override
	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	@Override
	public long getBlockSize()
	{
		return blockSize;
	}

	@Override
	public long getBlockCount()
	{
		return blockCount;
	}

	@Override
	public String getLocalPath()
	{
		return this.localPath;
	}

	@Override
	public void setLocalPath(String localPath)
	{
		this.localPath = localPath;
	}

	@Override
	public boolean isLocal()
	{
		return isLocal;
	}

	@Override
	public void setLocal(boolean isLocal)
	{
		this.isLocal = isLocal;
	}

	/**
	 * Returns -1 until setLength is called, and init treats that as an empty source.
	 */
	@Override
	public long length()
	{
		return length;
	}

	@Override
	public void setLength(long length)
	{
		this.length = length;
	}

	@Override
	public long lastModified()
	{
		return lastModified;
	}

	@Override
	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}

}
