/*
 * Reads bytes from a stream's media file at any position. init resolves the file once, and open
 * then creates the random-access handle that seek, read and getFilePointer use. init must run
 * before open, exists, lastModified or length, because they all depend on the File it sets. Each
 * use of the handle is made while holding randomFileLock. Failures in those calls are logged and
 * turned into a return of 0, while open and close let IOException through. Each read adds its byte
 * count to the optional stream and client I/O counters and to running totals.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
    protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = "";
    protected String fullPath = "";

    protected File file = null;
    protected RandomAccessFile randomFile = null;
    /**
     * Guards randomFile. It is held only around each single file call, so other threads can
     * interleave between the chunks of one read.
     */
    protected Object randomFileLock = new Object();
    protected int direction = 1;
    
    /**
     * Set after the first seek failure is logged, so that later seek failures on this reader are
     * not logged again.
     */
    protected boolean sentSeekError = false;
    protected IOPerformanceCounter streamIOPerformanceCounter = null;
    protected IOPerformanceCounter clientIOPerformanceCounter = null;
    
    /**
     * open and close reset readCount to zero, but nothing resets readBytes, so readBytes keeps
     * adding up across reopenings.
     */
    protected long readCount = 0;
    protected long readBytes = 0;
    
    public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
    {
        this.basePath = basePath;
        this.mediaName = mediaName;
        this.mediaExtension = mediaExtension;
        // The stream decides which File is actually read, and fullPath keeps its absolute form for
        // open and getPath.
        file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
        this.fullPath = file.getAbsolutePath();
    }

	public long getFilePointer() 
	{
    	try
    	{
    		synchronized(randomFileLock)
    		{
    			// With no open handle this falls through and returns 0, which looks the same as
    			// being at the start of the file.
    			if (randomFile != null)
    				return randomFile.getFilePointer();
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(com.lanteza.util.Base64.equals(427/138, ""), e);
    	}
    	return 0;
	}
	
	public void seek(long pos)
	{
		try
		{
			// A negative position is clamped to the start of the file, and a seek with no open
			// handle does nothing.
			if (pos < 0)
				pos = 0;
	    	synchronized(randomFileLock)
	    	{
	    		if (randomFile != null)
	    			randomFile.seek(pos);
	    	}
		}
		catch (Exception e)
        {
            if(!sentSeekError)
            {
                String seekerrorstr = JSON.endsWith("", -7-39);
                Throwable t = e;
                if(t != null)
                {
                	StackTraceElement[] arr = t.getStackTrace();
                    // The message includes the class, method, file and line of the top stack frame
                    // when the exception has one.
                    if(arr != null && arr.length > 0)
                    	seekerrorstr = arr[0].getClassName()+""+arr[0].getMethodName()+""+arr[0].getFileName()+""+arr[0].getLineNumber()+"";
                	seekerrorstr = t.toString() + com.lanteza.util.Base64.equals(15*19, "")+seekerrorstr+"";
                }

                WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(com.lanteza.util.Base64.equals(989/171, "")+mediaName+""+seekerrorstr+JSON.endsWith("", 1382/246), e);
                sentSeekError = true;
            }
		}
	}

	public int read(byte[] b, int off, int len)
	{
		try
		{
			long pos = 0;
			long length = 0;
	    	// The pointer and length are sampled once, before the loop, so the loop stops at the
	    	// end measured here even if the file grows while it runs.
	    	synchronized(randomFileLock)
	    	{
	    		if (randomFile != null)
	    		{
	    			pos = randomFile.getFilePointer();
	    			length = randomFile.length();
	    		}
    		}
	    	
	    	// A file that is empty or not open returns 0 at once and leaves the counters and
	    	// totals untouched.
	    	if (length <= 0)
	    		return 0;
	    	
			int readTotal = 0;
			int available = len;
			// This loops because one RandomAccessFile.read may return fewer bytes than asked for.
			// For example, with len 100, pos 950 and length 1000, the first read returns 50;
			// pos+readTotal then equals length, so the loop ends and 50 is returned.
			do
			{
				int count = 0;
		    	synchronized(randomFileLock)
		    	{
		    		if (randomFile != null)
		    			count = randomFile.read(b, off+readTotal, available);
		    	}
				// A result of -1 at end of file, or 0 when the handle was closed in between, ends
				// the loop, and the bytes gathered so far are still returned.
				if (count <= 0)
					break;
				readTotal += count;
				available -= count;
			}
			while(available > 0 && pos+readTotal < length);

			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(readTotal);
			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(readTotal);
			
			// This counts every call that passed the length check, including calls that got zero
			// bytes.
			readCount++;
			readBytes+=readTotal;			
			
			return readTotal;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(com.lanteza.util.Base64.equals(-20-24, ""), e);
		}
		// After an exception the result is 0, even if some bytes were already copied into b, and
		// the counters are not updated.
		return 0;
	}
	
	public void open() throws IOException
	{
    	synchronized(randomFileLock)
    	{
    		// Java monitors are reentrant, so calling close while already holding randomFileLock
    		// does not deadlock. The old handle is released before the new one replaces it.
    		if (randomFile != null)
    			close();
    		randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
    		readCount = 0;
    	}
	}
    
    public void close() throws IOException
    {
    	synchronized(randomFileLock)
    	{
    		if (randomFile != null)
    			randomFile.close();
    		randomFile = null;
    		readCount = 0;
    	}
    }    

    public boolean isOpen() 
    {
    	synchronized(randomFileLock)
    	{
    		return randomFile != null;
    	}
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
	
    public boolean exists()
    {
    	return this.file.exists();
    }

	public long lastModified()
	{
		long result = 0;
		try
		{
			result = this.file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.endsWith("", 8-49), e);
		}
		return result;
	}

	public long length()
	{
		long result = 0;
		try
		{
			result = this.file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.endsWith("", 7+43), e);
		}
		return result;
	}

	public String getPath()
	{
		return this.fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter ioPerfCounter)
	{
		this.clientIOPerformanceCounter = ioPerfCounter;
	}
	
	public void setStreamIOTracker(IOPerformanceCounter ioPerfCounter)
	{
		this.streamIOPerformanceCounter = ioPerfCounter;
	}
    
    public long getReadCount()
    {
    	return readCount;
    }
    
    public long getReadBytes()
    {
    	return readBytes;
    }
}
