/*
 * Reads characters from a text file found directly under basePath by mediaName, without asking the
 * stream for the location. init builds the File, open creates a FileReader on it, and read and
 * ready pass through to that reader under fileLock. Before open or after close, read returns 0 and
 * ready returns false. Reopening replaces the reader, so reading starts again from the beginning
 * of the file.
 */
package com.lanteza.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
    private static final Class<DirectTextFileReader> logClass = DirectTextFileReader.class;
    
    protected IApplicationInstance appInstance = null;
    protected IMediaStream stream = null;
    protected String basePath;
    protected String mediaName;
    protected File file = null;
    protected String fullPath;

    protected Object fileLock = new Object();
    protected FileReader fileReader = null;    
    
    public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
    {
        this.appInstance = appInstance;
        this.stream = stream;
        this.basePath = basePath;
        this.mediaName = mediaName;
        // Unlike the random-access readers, the path is built here from basePath and mediaName;
        // appInstance and stream are only stored.
        file = new File(basePath, mediaName);
        this.fullPath = file.getAbsolutePath();
    }

	public void open() throws IOException
	{
    	synchronized(fileLock)
    	{
    		// Closing through the same reentrant lock before creating a new FileReader keeps at
    		// most one reader open.
    		if (fileReader != null)
    			close();
   			fileReader = new FileReader(this.file);
    	}
	}
    
	public int read(char[] cbuf, int off, int len) throws IOException
	{
    	synchronized(fileLock)
    	{
    		// Not being open gives 0 here, while end of file gives the -1 that FileReader returns,
    		// so callers can tell the two apart.
    		if (fileReader == null)
    			return 0;
    		return fileReader.read(cbuf, off, len);	
    	}
	}

	public boolean ready() throws IOException
	{
    	synchronized(fileLock)
    	{
    		if (fileReader == null)
    			return false;
    		// True means a read can proceed without blocking. False is also returned when nothing
    		// is open.
    		return fileReader.ready();
    	}
	}

	public void close() throws IOException
    {
    	synchronized(fileLock)
    	{
    		if (fileReader != null)
    			fileReader.close();
    		fileReader = null;
    	}
    }

    public boolean isOpen() 
    {
    	synchronized(fileLock)
    	{
    		return fileReader != null;
    	}
    }	
    
    public String getBasePath()
    {
    	return basePath;
    }

	public String getMediaName()
	{
		return mediaName;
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
			// File.lastModified returns 0 for a missing file, so 0 means either no file or a
			// logged failure.
			result = this.file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 639/182), e);
		}
		return result;
	}

	public long length()
	{
		long result = 0;
		try
		{
			// A missing file also reports length 0.
			result = this.file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 35*13), e);
		}
		return result;
	}

	public String getPath()
	{
		return this.fullPath;
	}
}
