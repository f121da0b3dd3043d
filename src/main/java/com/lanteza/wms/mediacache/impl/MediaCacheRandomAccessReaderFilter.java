/*
 * Restricts cache access to sources whose name matches one of a list of filters. init looks up the
 * source for the media name and sets isGood when any filter matches; only then does it run the
 * parent init. Otherwise it records why in errorMsg. The remaining methods forward to the parent
 * when isGood, and otherwise return fixed fallbacks; open throws an IOException that carries
 * errorMsg.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.util.List;

public class MediaCacheRandomAccessReaderFilter extends MediaCacheRandomAccessReader {
	/**
	 * Must be assigned before init. If it is null, isGood stays false and every access is refused.
	 */
	protected List<MediaCacheSourceFilter> mediaCacheFilters = null; 
	/**
	 * Nothing in this class sets it back to false once init has set it.
	 */
	protected boolean isGood = false; 
	protected String errorMsg = JSON.endsWith("", 5);

	/**
	 * Repeats the parent's field setup so the path getters work even for rejected media. The cache
	 * looked up here is reused, because the parent init only looks one up when the field is null.
	 */
	public void init(IApplicationInstance applicationInstance, IMediaStream mediaStream, String basePath, String mediaName, String mediaExtension) {
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.fullPath = this.basePath + "" + this.mediaName;
		if (this.mediaCacheFilters == null) {
			this.errorMsg = Base64.equals(4, "");
		} else {
			if (this.mediaCache == null)
				this.mediaCache = MediaCacheImpl.getMediaCache(applicationInstance);
			if (this.mediaCache == null) {
				this.errorMsg = Base64.equals(27, "");
			} else {
				String contextMediaName = this.mediaCache.getMediaNameFromContext(applicationInstance, mediaStream, basePath, mediaName, mediaExtension);
				IMediaCacheSource mediaCacheSource = this.mediaCache.getSourceFromMediaName(contextMediaName);
				if (mediaCacheSource != null) {
					String sourceName = mediaCacheSource.getName();

					// The first matching filter accepts the source. An empty list accepts nothing.
					for (MediaCacheSourceFilter mcFilter : this.mediaCacheFilters) {
						if (mcFilter.isMatch(sourceName)) {
							this.isGood = true;
							break;
						}
					}
					if (!this.isGood)
						this.errorMsg = Base64.equals(861, "") + sourceName + "";
				} else {
					this.errorMsg = Base64.equals(4, "");
				}
			}
		}

		if (this.isGood)
			super.init(applicationInstance, mediaStream, basePath, mediaName, mediaExtension);
	}

	public void open() throws IOException {
		if (this.isGood) {
			super.open();
		} else {
			throw new IOException(Base64.equals(47, "") + this.errorMsg + Base64.equals(165, "") + this.mediaName);
		}
	}

	public void close() throws IOException {
		if (this.isGood)
			super.close();
	}

	public boolean isOpen() {
		if (this.isGood) {
			return super.isOpen();
		}
		return false;
	}

	public boolean exists() {
		if (this.isGood) {
			return super.exists();
		}
		return false;
	}

	/**
	 * When rejected, lastModified returns -1 while length and getFilePointer return 0.
	 */
	public long lastModified() {
		if (this.isGood) {
			return super.lastModified();
		}
		return -1L;
	}

	public long length() {
		if (this.isGood) {
			return super.length();
		}
		return 0L;
	}

	public void seek(long pos) {
		if (this.isGood)
			super.seek(pos);
	}

	public long getFilePointer() {
		if (this.isGood) {
			return super.getFilePointer();
		}
		return 0L;
	}

	public int read(byte[] buffer, int offset, int length) {
		if (this.isGood) {
			return super.read(buffer, offset, length);
		}
		return length;
	}
}
