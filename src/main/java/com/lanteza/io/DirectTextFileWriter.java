/*
 * Writes characters to a text file under basePath by mediaName through one FileWriter held under
 * fileLock. setAppend must be called before open to take effect, because the flag is read only
 * when the FileWriter is created: true keeps the existing content and adds to it, false truncates
 * the file. The whole-array and whole-String write methods route to the ranged forms, which log
 * failures instead of throwing and drop text while nothing is open. Text the FileWriter still
 * holds is pushed to the file when close runs.
 */
package com.lanteza.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
    private static final Class<DirectTextFileWriter> logClass = DirectTextFileWriter.class;
    
    protected IApplicationInstance appInstance = null;
    protected IMediaStream stream = null;
    protected String basePath;
    protected String mediaName;
    protected File file = null;
    protected String fullPath;

    protected Object fileLock = new Object();
    protected FileWriter fileWriter = null;    
    /**
     * Read only by open; changing it while a writer is open affects only the next open.
     */
    protected boolean append = false;
		
    public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
    {
        this.appInstance = appInstance;
        this.stream = stream;
        this.basePath = basePath;
        this.mediaName = mediaName;
        // The location comes straight from basePath and mediaName, not from the stream.
        file = new File(basePath, mediaName);
        this.fullPath = file.getAbsolutePath();
    }

	public void open() throws IOException
	{
    	synchronized(fileLock)
    	{
    		// Reopening closes the old writer first. With append false, every open truncates the
    		// file again.
    		if (fileWriter != null)
    			close();
   			fileWriter = new FileWriter(this.file.getAbsolutePath(), this.append);
    	}
	}
    
	public void close() throws IOException
    {
    	synchronized(fileLock)
    	{
    		if (fileWriter != null)
    			fileWriter.close();
    		fileWriter = null;
    	}
    }

    public boolean isOpen() 
    {
    	synchronized(fileLock)
    	{
    		return fileWriter != null;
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
			// A missing file yields 0 here as well.
			result = this.file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.equals(43-(-54), ""), e);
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
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.equals(61*43, ""), e);
		}
		return result;
	}

	public String getPath()
	{
		return this.fullPath;
	}

	public void write(byte[] b, int off, int len)
	{
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void write(char[] cbuf) throws IOException
	{
		// A null array fails with a NullPointerException right here, before the logging try in the
		// ranged write, so it reaches the caller.
		write(cbuf, 0, cbuf.length);
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{
	    	synchronized(fileLock)
	    	{
	    		// Text written before open or after close is silently dropped.
	    		if (fileWriter != null)
	    			fileWriter.write(cbuf, off, len);
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 21*45), e);
		}
	}

	public void write(String str) throws IOException
	{
		// Like the array form, a null String fails here rather than being logged.
		write(str, 0, str.length());
	}

	public void write(String str, int off, int len) throws IOException
	{
		try
		{
	    	synchronized(fileLock)
	    	{
	    		// Failures such as an out-of-range off or len are caught below and only logged.
	    		if (fileWriter != null)
	    			fileWriter.write(str, off, len);
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.equals(55+24, ""), e);
		}
	}
}
