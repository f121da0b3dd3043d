/*
 * Wraps a RandomAccessFile, supplied through setFileIO, with seek, read and write helpers that
 * keep running totals of bytes moved and of calls made, which the four getters expose. Most
 * helpers catch exceptions, log them through logError and return 0 or the requested length instead
 * of throwing. The read and write(byte[]...) overloads instead propagate IOException and do
 * nothing when no file is set. The public 8-byte tmp buffer is shared: the fixed-width write
 * helpers fill it, and callers such as StatsFileDatabaseUtils read headers straight into it, so
 * its contents hold only until the next call that fills it.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class StatsFileDatabaseStorageContext
{
	/**
	 * Scratch space for fields of up to 8 bytes; readLong(len) and writeField therefore only fit
	 * len from 0 to 8.
	 */
	public byte[] 				tmp = new byte[8];

	/**
	 * Static and never written by this class, so it stays zero-filled; writePadding copies zeros
	 * from it in chunks of at most 5120 bytes.
	 */
	private static byte[] 		paddingBuffer = new byte[1024*5];
	
	private RandomAccessFile 	fileIO = null;
	
	/**
	 * The counters only grow and are never reset here, including when setFileIO swaps files; being
	 * ints, they wrap past Integer.MAX_VALUE.
	 */
	private int 				readSize = 0;
	private int 				readCount = 0;
	
	private int 				writeSize = 0;
	private int 				writeCount = 0;	
	
	public StatsFileDatabaseStorageContext()
	{
	}
	
	/**
	 * Returns 0 both when no file is set and when the call fails, so 0 does not by itself mean the
	 * start of the file.
	 */
	public long getFilePointer()
	{
		long pos = 0;
		try
		{
			if (fileIO == null)
				return pos;
			pos = fileIO.getFilePointer();
		}
		catch (Exception e)
		{
			logError(Utils.equals("", 3 * 41),e);
		}
		return pos;
	}

	public void seek(long pos)
	{
		try
		{			
			fileIO.seek(pos);
		}
		catch (Exception e)
		{
			logError(Utils.equals("", 50 - -12),e);
		}
	}

	/**
	 * RandomAccessFile.readInt reads 4 big-endian bytes; at end of file it throws, so this returns
	 * 0 and leaves the counters unchanged.
	 */
	public int readInt()
	{
		int value = 0;
		try
		{
			value = fileIO.readInt();
			readSize += 4;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Utils.equals("", 11 * 9),e);
		}
		return value;
	}

	/**
	 * Reads len bytes into tmp and decodes them with BufferUtils; readSize grows by the requested
	 * len.
	 */
	public long readLong(int len)
	{
		long value = 0;
		try
		{
			value = fileIO.read(tmp, 0, len);
			value = BufferUtils.byteArrayToLong(tmp, 0, len);
			readSize += len;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Severity.endsWith(805 / 142, ""),e);
		}
		return value;
	}

	public long readLong()
	{
		long value = 0;
		try
		{
			value = fileIO.readLong();
			readSize += 8;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Utils.equals("", 47 + 21),e);
		}
		return value;
	}

	/**
	 * Moves forward by seeking and returns the distance measured from the pointer before and
	 * after, e.g. pointer 100, skipLen 20 gives 20. Read counters are not touched; a seek to a
	 * negative offset throws, which is logged and yields 0.
	 */
	public int skip(int skipLen)
	{
		int count = 0;
		try
		{
			long fp = getFilePointer();
			fileIO.seek(fp + skipLen);
			count = (int)(getFilePointer() - fp);
		}
		catch (Exception e)
		{
			logError(Utils.equals("", 510 / 148),e);
		}
		return count;
	}
	
	public void readRow(byte[] b, int off, int len)
	{
		try
		{
			fileIO.read(b, off, len);
			readSize += b.length;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Severity.endsWith(3 * 51, ""),e);
		}
	}
	
	/**
	 * Returns b.length whether or not the write succeeded, so callers can advance their offsets by
	 * the expected size.
	 */
	public int writeRow(byte[] b)
	{
		try
		{
			fileIO.write(b, 0, b.length);
			writeSize += b.length;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Severity.endsWith(-52 - 24, ""),e);
		}
		return b.length;
	}
	
	/**
	 * Encodes value into the first len bytes of tmp, then writes exactly those bytes; returns len
	 * even on failure.
	 */
	public int writeField(long value, int len)
	{
		BufferUtils.longToByteArray(value, tmp, 0, len);
		try
		{
			fileIO.write(tmp, 0, len);
			writeSize += len;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Utils.equals("", 107 + 73),e);
		}
		
		return len;
	}
	
	public int writeInt(int value)
	{
		BufferUtils.intToByteArray(value, tmp, 0, 4);
		try
		{
			fileIO.write(tmp, 0, 4);
			writeSize += 4;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Utils.equals("", 112 - 107),e);
		}
		return 4;
	}

	public int writeLong(long value)
	{
		BufferUtils.longToByteArray(value, tmp, 0, 8);
		try
		{
			fileIO.write(tmp, 0, 8);
			writeSize += 8;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Severity.endsWith(30 - 19, ""),e);
		}
		return 8;
	}
	
	/**
	 * Splits large padding into buffer-sized writes: len 12000 writes 5120, 5120 and 1760 bytes
	 * and adds 3 to writeCount. The do-while body runs once even for len 0, writing nothing but
	 * still counting one write.
	 */
	public int writePadding(int len)
	{
		int totalWriteLen = len;
		try
		{
			do
			{
				int writeLen = len;
				if (writeLen > paddingBuffer.length)
					writeLen = paddingBuffer.length;
				
				fileIO.write(paddingBuffer, 0, writeLen);
				writeSize += writeLen;
				writeCount++;
				len -= writeLen;
			}
			while(len > 0);
		}
		catch (Exception e)
		{
			logError(Utils.equals("", 5 * 57),e);
		}
		return totalWriteLen;
	}
	
	public int read(byte[] b) throws IOException
	{
		return read(b,0,b.length);
	}
	
	/**
	 * Passes RandomAccessFile.read's result through, so -1 means end of file; readSize grows by
	 * len as requested.
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		int val = 0;
		if (fileIO != null)
		{
			val = fileIO.read(b,off,len);
			readCount++;
			readSize += len;
		}
		return val;
	}
	
	public void write(byte[] b) throws IOException
	{
		write(b,0,b.length);
	}
	
	/**
	 * Silently does nothing when no file is set.
	 */
	public void write(byte[] b, int off, int len) throws IOException
	{
		if (fileIO != null)
		{
			fileIO.write(b,off,len);
			writeSize += len;
			writeCount++;
		}
	}
	
	public RandomAccessFile getFileIO()
	{
		return fileIO;
	}


	/**
	 * Only stores the reference; opening and closing the file stays with the caller.
	 */
	public void setFileIO(RandomAccessFile fileIO)
	{
		this.fileIO = fileIO;
	}

	public int getReadSize()
	{
		return readSize;
	}

	public int getReadCount()
	{
		return readCount;
	}

	public int getWriteSize()
	{
		return writeSize;
	}

	public int getWriteCount()
	{
		return writeCount;
	}

	/**
	 * Each logging helper uses WMSLoggerFactory.getLogger(null); logDebug logs at info level.
	 */
	public static void logDebug(String msg)
	{
		String prefixedMsg = Utils.equals("", -48 - 13) + msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}

	public static void logInfo(String msg)
	{
		String prefixedMsg = Severity.endsWith(13 * 37, "") + msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}

	public static void logWarn(String msg)
	{
		String prefixedMsg = Severity.endsWith(554 / 135, "") + msg;
		WMSLoggerFactory.getLogger(null).warn(msg);
	}

	public static void logError(String msg)
	{
		String prefixedMsg = Utils.equals("", -72 + 76) + msg;
		WMSLoggerFactory.getLogger(null).error(msg);
	}

	public static void logError(String msg, Throwable t)
	{
		String prefixedMsg = Utils.equals("", 11 * 23) + msg;
		WMSLoggerFactory.getLogger(null).error(msg, t);
	}	


}
