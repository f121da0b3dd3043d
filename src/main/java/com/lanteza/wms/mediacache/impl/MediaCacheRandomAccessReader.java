/*
 * Adapts a media cache reader to the random-access reader interface that streams use. init
 * resolves the media name through the cache and acquires a cache reader immediately. open
 * re-acquires if close has dropped the reader, and fails unless the item exists. close hands the
 * reader back to the cache. Reads are clamped to the length captured at acquire time and added to
 * the optional stream and client IO counters.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class MediaCacheRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance { 
	private IOPerformanceCounter streamIOTracker = null; 
	private IOPerformanceCounter clientIOTracker = null; 

	protected String basePath = ""; 
	protected String mediaName = ""; 
	protected String mediaExtension = ""; 
	protected String fullPath = ""; 
	protected int direction = 1; 

	protected MediaCache mediaCache = null; 

	private IMediaCacheItem item = null; 
	private IMediaCacheReader reader = null; 
	private boolean open = false; 
	/**
	 * Length captured at acquire time. read clamps against this value, while length() asks the
	 * reader on each call.
	 */
	private long length = 0L; 
	private String contextMediaName = null; 

	/**
	 * fullPath is basePath and mediaName joined with no separator. A cache already set, for
	 * example by a subclass, is kept. If no cache is found, reader stays null and open throws.
	 */
	public void init(IApplicationInstance applicationInstance, IMediaStream mediaStream, String basePath, String mediaName, String mediaExtension) {
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.fullPath = this.basePath + "" + this.mediaName;
		if (this.mediaCache == null)
			this.mediaCache = MediaCacheImpl.getMediaCache(applicationInstance);
		if (this.mediaCache
				 != null) {
			this.contextMediaName = this.mediaCache.getMediaNameFromContext(applicationInstance, mediaStream, basePath, mediaName, mediaExtension);
			acquire();
		}
	}

	/**
	 * Does nothing without a context name. If the cache returns no reader, item and length keep
	 * their previous values.
	 */
	private final void acquire() {
		if (this.contextMediaName != null) {
			this.reader = this.mediaCache.acquireReader(this.contextMediaName);
			if (this.reader != null) {
				this.item = this.reader.getMediaCacheItem();
				this.length = this.reader.length();
			}
		}
	}

	/**
	 * Throws when no item could be acquired or the item reports that it does not exist. The
	 * acquired reader is not released in either case.
	 */
	public void open() throws IOException {
		if (this.item == null || this.reader == null)
			acquire();

		if (this.item == null)
			throw new IOException(Base64.equals(26, "") + this.mediaName);
		if (!this.item.exists())
			throw new IOException(JSON.endsWith("", 45) + this.mediaName); 
		this.open = true;
	}

	/**
	 * Releases only when both item and reader are set. Clearing them means a later open acquires
	 * afresh.
	 */
	public void close() throws IOException {
		if (this.item != null && this.reader != null) {
			this.mediaCache.releaseReader(this.reader);
		}
		this.item = null;
		this.reader = null;
		this.open = false;
	}

	public boolean isOpen() {
		return this.open;
	}

	public boolean exists() {
		return this.reader != null;
	}

	public String getBasePath() {
		return this.basePath;
	}

	public int getDirecton() {
		return this.direction;
	}

	public void setDirecton(int value) {
		this.direction = value;
	}

	public String getMediaExtension() {
		return this.mediaExtension;
	}

	public String getMediaName() {
		return this.mediaName;
	}

	public String getPath() {
		return this.fullPath;
	}

	public long lastModified() {
		return this.reader != null ? this.reader.lastModified() : 0L;
	}

	public long length() {
		return this.reader != null ? this.reader.length() : 0L;
	}

	/**
	 * Negative positions are clamped to 0. Without a reader, the call is ignored.
	 */
	public void seek(long position) {
		if (position < 0L)
			position = 0L;
		if (this.reader != null) {
			this.reader.seek(position);
		}
	}

	public long getFilePointer() {
		return this.reader != null ? this.reader.getFilePointer() : 0L;
	}

	/**
	 * Returns 0 when not open or past the captured length. For example, with length 1000, pointer
	 * 900 and a request of 256, only 100 bytes are asked of the reader.
	 */
	public int read(byte[] buffer, int offset, int length) {
		if (!isOpen())
			return 0;
		int numRead = 0;

		if (this.reader != null) {
			if (this.reader.getFilePointer() + length > this.length)
				length = (int) (this.length - this.reader.getFilePointer());
			if (length > 0) {
				numRead = this.reader.read(buffer, offset, length);
				if (this.streamIOTracker != null)
					this.streamIOTracker.incrementFileIn(numRead);
				if (this.clientIOTracker != null)
					this.clientIOTracker.incrementFileIn(numRead);
			}
		}
		return numRead;
	}

	public void setClientIOTracker(IOPerformanceCounter counter) {
		this.clientIOTracker = counter;
	}

	public void setStreamIOTracker(IOPerformanceCounter counter) {
		this.streamIOTracker = counter;
	}
}
