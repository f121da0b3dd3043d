/*
 * Writes bytes to a stream's media file at any position. init asks the stream for the file's write
 * location, and open creates the random-access handle that seek, write and getFilePointer share
 * under randomFileLock. seek, write and getFilePointer log their failures instead of throwing, so
 * a caller learns of a failed write only from the log. exists, lastModified and length ask the
 * File directly, so they work whether or not the handle is open.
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

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{   
    private static final Class<DirectRandomAccessWriter> logClass = DirectRandomAccessWriter.class;
    
    protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = "";
    protected String fullPath = "";
    
    protected File file = null;
    protected RandomAccessFile randomFile = null;
    /**
     * Every use of randomFile goes through this lock, which makes open, close, seek and write
     * mutually exclusive across threads.
     */
    protected Object randomFileLock = new Object();
    protected int direction = 1;
    
    /**
     * Limits seek failure logging to the first occurrence for this writer.
     */
    protected boolean sentSeekError = false;
    protected IOPerformanceCounter streamIOPerformanceCounter = null;
    protected IOPerformanceCounter clientIOPerformanceCounter = null;

    public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
    {
        this.basePath = basePath;
        this.mediaName = mediaName;
        this.mediaExtension = mediaExtension;
        // The stream picks the target File for writing, which may differ from the one a reader of
        // the same name gets.
        file = stream.getStreamFileForWrite(mediaName, mediaExtension, stream.getQueryStr());
        this.fullPath = file.getAbsolutePath();
    }
    
	public long getFilePointer() 
	{
    	try
    	{
    		synchronized(randomFileLock)
    		{
    			if (randomFile != null)
    				return randomFile.getFilePointer();
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 391/61), e);
    	}
    	return 0;
	}
	
	public void seek(long pos)
	{
		try
		{
			// Negative positions become 0; a seek with no open handle is ignored.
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
                WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 41-(-62))+mediaName+JSON.endsWith("", 6-49), e);
                sentSeekError = true;
            }
		}
	}
	
	public void write(byte[] b, int off, int len)
	{
		try
		{
	    	// When no handle is open, the bytes are discarded without an error. Otherwise they go
	    	// to the current file pointer, so a preceding seek decides where they land.
	    	synchronized(randomFileLock)
	    	{
	    		if (randomFile != null)
	    			randomFile.write(b, off, len);
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.equals(-12-28, ""), e);
		}
	}
	
	public void open() throws IOException
	{
    	synchronized(randomFileLock)
    	{
    		// Reopening first closes the current handle through the same reentrant lock, so at
    		// most one handle exists per writer.
    		if (randomFile != null)
    			close();
    		randomFile = new WowzaRandomAccessFile(new File(fullPath), com.lanteza.util.Base64.equals(921/199, ""));
    	}
	}
    
    public void close() throws IOException
    {
    	synchronized(randomFileLock)
    	{
    		if (randomFile != null)
    			randomFile.close();
    		// Clearing the field makes isOpen report false and turns later writes into no-ops
    		// until open is called again.
    		randomFile = null;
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
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.equals(4-40, ""), e);
		}
		return result;
	}

	public long length()
	{
		long result = 0;
		try
		{
			// This reports the size on disk through the File, not through the open handle.
			result = this.file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.equals(-54-22, ""), e);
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
}
