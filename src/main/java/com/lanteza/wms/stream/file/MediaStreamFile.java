package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.MediaStream;

/**
 * Base class of the VOD (file) stream type; its play class is MediaStreamFilePlay.
 * A file stream is only played, so there is no publish buffer to fill or trim.
 */
public class MediaStreamFile extends MediaStream
{
	public MediaStreamFile()
	{
		super();
	}

	/**
	 * No-op: nothing is ever published into a file stream.
	 */
	@Override
	public void publish()
	{
	}

	@Override
	public void trim()
	{
	}
}
