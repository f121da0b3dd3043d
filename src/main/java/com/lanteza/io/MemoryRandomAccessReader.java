/*
 * Serves reads from a window of a byte array that starts at offset and is len bytes long, behind
 * the random-access reader interface. position is relative to offset and open resets it to 0. init
 * only records the naming and stream details returned by the path getters. The setters can swap
 * the window at any time.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class MemoryRandomAccessReader implements IRandomAccessReader
{
	private byte buffer[] = null;
	private int position = 0;
	private int offset = 0;
	private int len = 0;

	private IApplicationInstance appInstance = null;
	private IMediaStream stream = null;
	private String basePath = null;
	private String mediaName = null;
	private String mediaExtension = null;
	
	private boolean open = false;
	
	private int direction = 0;
	
	public MemoryRandomAccessReader()
	{
		
	}
	
	public MemoryRandomAccessReader(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public void open() throws IOException
	{
		open = true;
		position = 0;
	}

	public void close() throws IOException
	{
		open = false;
	}

	public boolean isOpen()
	{
		return open;
	}

	public long getFilePointer()
	{
		return position;
	}

	public void seek(long pos)
	{
		// The position is cast to int, so it must fit within the array range.
		position = (int)pos;
	}

	/**
	 * Reads all or nothing: it copies only if len bytes remain past position, and otherwise
	 * returns 0 and leaves position unchanged. Example: with len 100 and position 90, a request
	 * for 20 returns 0, while a request for 10 copies offset+90 through offset+99 and moves
	 * position to 100. The open flag is not checked.
	 */
	public int read(byte buf[], int pos, int len)
	{
		if(len <= (this.len-position))
		{
			System.arraycopy(buffer, offset+position, buf, pos, len);
			position += len;
			return len;
		}
		
		return 0;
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

	/**
	 * A memory window always reports itself as present, with no modification time.
	 */
	public boolean exists()
	{
		return true;
	}

	public long lastModified()
	{
		return 0;
	}

	/**
	 * This is the window length len, not the size of the whole array.
	 */
	public long length()
	{
		return this.len;
	}

	/**
	 * The parts are joined with a slash as given, so a null part appears as the text null.
	 */
	public String getPath()
	{
		return basePath+"/"+mediaName;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}
}
