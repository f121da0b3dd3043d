/*
 * Holds the identity and position that readers share: init stores the application instance, stream
 * and name parts, seek and getFilePointer only set and read the stored position, and getPath joins
 * the base path and name.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

/**
 * Common part of readers: the item's identity (base path, name, extension), the read position and direction.
 * Subclasses open, read and close the item.
 */
public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected long pos = 0;
	protected int direction = DIRECTION_FORWARD;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// init rewinds the position to 0 but leaves the direction as it was.
		this.pos = 0;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		this.pos = pos;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getPath()
	{
		// An empty or null base path yields the name alone, and a null name yields the base path;
		// otherwise "content" and "a.mp4" give "content/a.mp4" where the separator is '/'. The
		// extension is never added.
		if (basePath == null || basePath.length() == 0)
			return mediaName;
		if (mediaName == null)
			return basePath;
		return basePath + File.separator + mediaName;
	}
}
