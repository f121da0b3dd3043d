/*
 * Opens a RandomAccessFile and overrides close, length and seek to catch their IOException and log
 * it with the file's path, so callers need no try block for these three calls.
 */
package com.lanteza.io;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile whose close, length and seek report errors to the log instead of throwing.
 * The caller's mode is handed to RandomAccessFile unchanged.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	private final String path;

	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
		this.path = file.getPath();
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		// Goes through the File constructor, so path always holds File.getPath of the given name.
		this(new File(name), mode);
	}

	@Override
	public void close()
	{
		try
		{
			super.close();
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(WowzaRandomAccessFile.class).error("WowzaRandomAccessFile.close: " + path, e);
		}
	}

	@Override
	public long length()
	{
		try
		{
			return super.length();
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(WowzaRandomAccessFile.class).error("WowzaRandomAccessFile.length: " + path, e);
		}
		// Reached only after a logged failure, so a result of 0 can mean either an empty file or
		// an error.
		return 0;
	}

	@Override
	public void seek(long pos)
	{
		try
		{
			super.seek(pos);
		}
		catch (IOException e)
		{
			// The log line carries the requested position as well as the path.
			WMSLoggerFactory.getLogger(WowzaRandomAccessFile.class).error("WowzaRandomAccessFile.seek: " + path + " " + pos, e);
		}
	}
}
