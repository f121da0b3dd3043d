package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A position in an MP3 stream: the file offset of a frame header and the number of samples
 * played before it.
 */
public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	/**
	 * A file position of -1 marks the position invalid until a real frame offset is set.
	 */
	private long filePos = -1;
	private long sample = 0;

	public MP3StreamPosition()
	{
	}

	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public long getSample()
	{
		return sample;
	}

	/**
	 * Only the file offset decides validity; the sample count is not checked.
	 */
	public boolean isValid()
	{
		return filePos >= 0;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}
}
