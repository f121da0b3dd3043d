package com.lanteza.io;

/**
 * One block of a file held in memory: where it starts in the file, its buffer, and how many bytes of it are valid.
 */
public class FileChunk
{
	private byte[] buffer = null;
	private long pos = 0;
	private int length = 0;
	private int bufferSize = 0;

	public FileChunk(long pos, int bufferSize)
	{
		this.pos = pos;
		this.bufferSize = bufferSize;
	}

	public void allocate()
	{
		// The buffer is reused when its size still matches bufferSize. Either way length goes back
		// to 0, so bytes left from earlier use no longer count as valid.
		if (buffer == null || buffer.length != bufferSize)
			buffer = new byte[bufferSize];
		length = 0;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getLength()
	{
		return length;
	}

	public long getPos()
	{
		return pos;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}
}
