/*
 * Reads a file at the item's local path directly, with no block cache. open() opens the file if it
 * exists, read() seeks to the inherited pos and loops until len bytes are read or the file ends,
 * and close() releases the handle. MediaCache.openFileCount is kept in step with every open and
 * close.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderLocal extends MediaCacheReaderBase implements IMediaCacheReader
{
	protected RandomAccessFile filePtr = null;
	protected File file = null;
	
	public void open()
	{
		try
		{
			// A handle left from an earlier open is closed first so the open-file counter stays
			// balanced.
			if (filePtr != null)
				close();
			String path = this.getMediaCacheItem().getLocalPath();
			file = new File(path);
			if(file.exists())
			{
				filePtr = new WowzaRandomAccessFile(file, "");
				MediaCache.openFileCount.incrementAndGet();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(-12, ""), ex);
			file = null;
			filePtr = null;
		}
	}

	public void close()
	{
		try
		{
			if (filePtr != null)
			{
				filePtr.close();
				MediaCache.openFileCount.decrementAndGet();
			}
			filePtr = null;
			file = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(90, ""), ex);
		}
	}
	
	/**
	 * Returns 0 once close or a failed open has cleared file.
	 */
	public long length()
	{
		return file==null?0:file.length();
	}

	public long lastModified()
	{
		return file==null?0:file.lastModified();
	}
	
	/**
	 * Returns 0 when no handle is open. Reading stops at end of file or when len is met; an
	 * exception keeps the bytes read so far, and pos and the cache-read counters advance by that
	 * count.
	 */
	public int read(byte[] b, int offset, int len)
	{
		int xferred = 0;
		
		if (filePtr != null)
		{
			IMediaCacheSource mediaCacheSource = mediaCacheItem.getMediaCacheSource();
			MediaCache mediaCache = mediaCacheSource.getMediaCache();
			MediaCachePerformanceCounter parentPerfCounter = mediaCache.getPerformanceCount();
			MediaCachePerformanceCounter perfCounter = mediaCacheItem.getMediaCacheSource().getPerformanceCount();
	
	
			int exfres = 0;
			int xferlen = len;
			try
			{
				filePtr.seek(pos);
				for(;;)
				{
					int readLen = filePtr.read(b, offset+exfres, xferlen);
					if (readLen < 0)
						break;
					exfres += readLen;
					xferlen -= readLen;
					if (xferlen <= 0)
						break;
				}
			}
			catch (Exception ex)
			{
				// keep whatever was read before the failure
			}
	
			pos += exfres;
			
			xferred += exfres;

			parentPerfCounter.incReadCache(xferred);
			perfCounter.incReadCache(xferred);
		}
		
		return xferred;
	}
}
