/*
 * Backs a media cache item with a file on disk. init maps the item's path onto the source path and
 * opens the file once as a probe, to record its length, last-modified time and whether it exists.
 * It then hands off to the base class. Each acquired reader gets its own ReaderData, which holds a
 * lazily opened random-access file and a lock. read opens that file on first use, retries the
 * positioned read up to openRetries times, and closes the handle if the reader has been released.
 * MediaCache.openFileCount goes up on each successful open and down on each successful close.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheItemFileImpl extends MediaCacheItemBase implements IMediaCacheItem {

	private String mediaPath = null;
	private boolean fileExists = false;
	/**
	 * Number of read attempts per call, which init may override from the source properties. At
	 * zero or below, the retry loop never runs and read returns 0.
	 */
	private int openRetries = 3;

	/**
	 * Per-reader file state. Every touch of mediaFile goes through mediaLock, so releaseReader
	 * cannot close the file in the middle of a read.
	 */
	class ReaderData {
		public RandomAccessFile mediaFile = null;
		public Object mediaLock = new Object();
		/**
		 * Set when the owning reader is released. After that, closeIfClose closes any handle that
		 * a later read reopens.
		 */
		public boolean isClose = false;

		public ReaderData() {
		}

		public boolean isOpen() {
			synchronized (mediaLock) {
				if (mediaFile != null)
					return true;
				return false;
			}
		}

		public Object getLock() {
			return mediaLock;
		}

		/**
		 * Swaps the source's prefix at the start of mediaPath for the source path. For example,
		 * source path "/data/" with prefix "cache/" turns "cache/a.mp4" into "/data/a.mp4".
		 * mediaPath must be at least as long as the prefix, or substring throws.
		 */
		public File getFile() {
			File file = null;

			IMediaCacheSource mediaCacheSource = getMediaCacheSource();

			MediaCacheSourceBasic mcSourceBasic = null;
			if (mediaCacheSource instanceof MediaCacheSourceBasic)
				mcSourceBasic = (MediaCacheSourceBasic) mediaCacheSource;

			String sourcePath = mediaCacheSource.getSourcePath();
			String contextPath = mcSourceBasic == null ? "" : mcSourceBasic.getPrefix();
			String fullMediaPath = mediaPath;
			if (sourcePath != null && sourcePath.length() > 0)
				fullMediaPath = sourcePath + mediaPath.substring(contextPath.length());

			file = new File(fullMediaPath);
			return file;
		}

		/**
		 * Closes any existing handle first so the open-file counter stays balanced. If opening
		 * fails, mediaFile stays null and the error is only logged, so callers must check isOpen
		 * afterwards.
		 */
		public void open(File file) {
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 44) + file.getAbsolutePath());
			synchronized (mediaLock) {
				if (mediaFile != null)
					closeInternal();

				try {
					mediaFile = new WowzaRandomAccessFile(file, "");
					MediaCache.openFileCount.incrementAndGet();
				} catch (Exception e) {

					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 93) + file + Base64.equals(13, ""), e);
				}
			}
		}

		/**
		 * The counter is decremented only when close succeeds, but mediaFile is cleared even when
		 * close throws.
		 */
		public void closeInternal() {
			synchronized (mediaLock) {
				if (mediaFile != null) {
					try {
						mediaFile.close();
						MediaCache.openFileCount.decrementAndGet();
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(null).error(Base64.equals(3, ""), e);
					}
				}
				mediaFile = null;
			}
		}

		public void close() {
			synchronized (mediaLock) {
				closeInternal();
				isClose = true;
			}
		}

		public void closeIfClose() {
			synchronized (mediaLock) {
				if (isClose)
					closeInternal();
			}
		}

		/**
		 * Seeks, then loops because one read can return fewer bytes than asked for. It stops at
		 * end of file, on an error, or once len bytes are in. For example, with len 1000, reads of
		 * 600 then 400 return 1000, and 600 then -1 returns 600. It returns 0 when no file is open
		 * or the seek fails.
		 */
		public long read(long mediaOffset, byte[] buffer, long offset, long len) {
			int numRead = -1;
			int totalRead = 0;
			int remainingBytes = (int) len;
			synchronized (mediaLock) {
				if (mediaFile != null) {
					// seek to the offset
					try {
						mediaFile.seek(mediaOffset);
					} catch (Exception e) {
						return totalRead;
					}

					// read however many bytes are needed
					while (true) {
						try {
							numRead = mediaFile.read(buffer, (int) (offset + totalRead), remainingBytes);
						} catch (Exception e) {
							numRead = -1;
						}
						if (numRead <= 0)
							break;

						totalRead += numRead;
						remainingBytes -= numRead;
						if (remainingBytes <= 0)
							break;
					}
				}
			}
			return totalRead;
		}
	}

	public MediaCacheItemFileImpl() {
		mediaPath = null;
		fileExists = false;
	}

	/**
	 * The probe handle exists only to test that the file can be opened and is closed straight
	 * away. super.init runs either way, but the result is false whenever the probe failed.
	 */
	public boolean init(String mediaPath, IMediaCacheStoreItem mcStoreItem) {
		this.mediaPath = mediaPath;

		boolean hasFile = false;

		IMediaCacheSource mediaCacheSource = getMediaCacheSource();

		MediaCacheSourceBasic mcSourceBasic = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			mcSourceBasic = (MediaCacheSourceBasic) mediaCacheSource;

		WMSProperties props = mediaCacheSource.getProperties();
		if (props != null)
			this.openRetries = props.getPropertyInt(JSON.endsWith("", -20), this.openRetries);

		String sourcePath = mediaCacheSource.getSourcePath();
		String contextPath = mcSourceBasic == null ? "" : mcSourceBasic.getPrefix();
		String fullMediaPath = mediaPath;
		if (sourcePath != null && sourcePath.length() > 0) {
			fullMediaPath = sourcePath + mediaPath.substring(contextPath.length());
		}

		WMSLoggerFactory.getLogger(null).debug(Base64.equals(62, "") + fullMediaPath);

		File file = new File(fullMediaPath);

		RandomAccessFile testFile = null;

		try {
			testFile = new WowzaRandomAccessFile(file, "");
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.equals(150, "") + file + JSON.endsWith("", 6), e);
		}

		// Reset before the probe so a failed open leaves -1 rather than values from an earlier
		// init.
		length = -1L;
		lastModified = -1L;

		if (testFile != null) {
			length = file.length();
			lastModified = file.lastModified();
			hasFile = true;
			fileExists = true;
		}

		if (testFile != null) {
			try {
				testFile.close();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.equals(174, "") + file + JSON.endsWith("", 111), e);
			}
			testFile = null;
		}

		boolean ret = super.init(mediaPath, mcStoreItem);

		if (!hasFile)
			return false;
		return ret;
	}

	public boolean exists() {
		return fileExists;
	}

	/**
	 * Attaches fresh ReaderData to the reader. The file is not opened until the first read.
	 */
	public IMediaCacheReader acquireReader() {
		IMediaCacheReader reader = super.acquireReader();
		reader.setOpaqueObject(new ReaderData());
		return reader;
	}

	/**
	 * Marks the reader data closed and closes its file before the base class releases the reader.
	 */
	public boolean releaseReader(IMediaCacheReader reader) {
		ReaderData readerData = (ReaderData) reader.getOpaqueObject();
		if (readerData != null)
			readerData.close();
		return super.releaseReader(reader);
	}

	/**
	 * Allocates exactly intBuf bytes. result.len can be smaller than the buffer, or -1 when the
	 * read could not start.
	 */
	public MediaCacheReadResult read(MediaCacheReadContext ctx, long offset, long intBuf) {
		MediaCacheReadResult result = new MediaCacheReadResult();
		result.buffer = new byte[(int) intBuf];
		result.len = read(ctx, offset, result.buffer, 0L, intBuf);
		return result;
	}

	/**
	 * Returns -1 if the reader, its data or the file is missing, or on an unexpected exception.
	 * Otherwise it returns the bytes read, which can fall short of len after all retries. The lock
	 * is held across open, the reads and closeIfClose.
	 */
	public long read(MediaCacheReadContext ctx, long offset, byte[] buffer, long bufferOffset, long len) {
		long numRead = -1L;
		try {
			long totalRead = 0L;
			IMediaCacheReader reader = ctx.getReader();
			if (reader != null) {
				ReaderData readerData = (ReaderData) reader.getOpaqueObject();
				if (readerData != null) {
					File file = readerData.getFile();
					if (file != null) {
						synchronized (readerData.getLock()) {

							if (!readerData.isOpen())
								readerData.open(file);

							if (readerData.isOpen()) {
								// Each attempt rereads from the same offset into the same buffer
								// position, so a short read is repeated in full rather than
								// continued.
								for (int i = 0; i < this.openRetries; i++) {
									try {
										totalRead = readerData.read(offset, buffer, bufferOffset, len);
									} catch (Exception e) {
										WMSLoggerFactory.getLogger(null).error(Base64.equals(18, "") + this.mediaPath + Base64.equals(1311, "") + offset + JSON.endsWith("", 3) + len + JSON.endsWith("", 52) + i + Base64.equals(777, "") + e.toString());
									}

									if (totalRead >= len)
										break;
								}
							}
							// If the reader was already released, the open above reopened the
							// file, so this closes it again.
							readerData.closeIfClose();
							numRead = totalRead;
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 3) + this.mediaPath + JSON.endsWith("", 193), e);
		}
		return numRead;
	}
}
