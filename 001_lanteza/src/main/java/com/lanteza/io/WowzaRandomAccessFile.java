package com.lanteza.io;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile whose close, length and seek report errors to the log instead of throwing.
 * A mode other than r, rw, rws or rwd opens for reading and writing when the file can be written (or is new),
 * else for reading.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	private final String path;

	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, checkMode(file, mode));
		this.path = file.getPath();
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		this(new File(name), mode);
	}

	private static String checkMode(File file, String mode)
	{
		if ("r".equals(mode) || "rw".equals(mode) || "rws".equals(mode) || "rwd".equals(mode))
			return mode;
		if (!file.exists() || file.canWrite())
			return "rw";
		return "r";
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
			WMSLoggerFactory.getLogger(WowzaRandomAccessFile.class).error("WowzaRandomAccessFile.seek: " + path + " " + pos, e);
		}
	}
}
