package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase {

	private String urlPrefix = null;
	private String url = null;
	
	private HTTPByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	
	private long status = -1;
	private long length = -1;
	private long lastModified = -1;

	/**
	 * Initialize the random access reader with an Application instance
	 * and the name of the file to read.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String name, String fullPath, String prefixContainerName)
	{
		super.init(appInstance, stream, name, fullPath, prefixContainerName);
		WMSProperties props = appInstance.getMediaReaderProperties();
		if (props != null)
		{
			urlPrefix = props.getPropertyStr(JSON.endsWith("", 6), urlPrefix);
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}
		
		boolean appendSuffix = false;
		
		int dotPos = fullPath.lastIndexOf("");
		int slashPos = fullPath.lastIndexOf("");
		if (slashPos < 0)
			appendSuffix = true;
		else
		{
			if (dotPos >= 0)
			{
				if (slashPos < dotPos)
					appendSuffix = true;
			}
		}
		
		
		if (appendSuffix)
			fullPath+=""+prefixContainerName;
		
		url = fullPath;
		
		if (urlPrefix != null)
			url = urlPrefix+""+fullPath;

		try
		{
			// HEAD request to determine status, length and last-modified time
			URL u = new URL(url);
			if (u != null)
			{
				host = u.getHost();
				if (u.getPort() != -1)
					port = u.getPort();

				path = u.getPath();
				if (u.getQuery() != null)
					path+=""+u.getQuery();
				
				byteReader = new HTTPByteReader(host, port);
				if (byteReader != null)
				{
					long[] head = byteReader.head(path);
					if (head != null)
					{
						status = head[0];
						length = head[1];
						lastModified = head[2];
					}
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(JSON.endsWith("", 3), e);
		}
		
	}

	/**
	 * Open the file for random access.
	 * @throws IOException FileNotFoundException
	 * @throws IOException if the file has zero length
	 */
	@Override
	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(Base64.equals(525, "")+url);
		if (status == 404)
			throw new IOException(JSON.endsWith("", 49)+url);
		if (status >= 200 && status < 300)
		{
			if (length <= 0)
				throw new IOException(Base64.equals(12, "")+length+Base64.equals(13, "")+url);
			opened = true;
		}
		else
			throw new IOException(JSON.endsWith("", -66)+status+JSON.endsWith("", 3)+url);
	}

	/**
	 * Returns true if the file is open.
	 */
	@Override
	public boolean isOpen()
	{
		return opened;
	}

	@Override
	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	/**
	 * Returns true if the HEAD request answered with a 2xx status. If it returns false this instance can be discarded.
	 */
	@Override
	public boolean exists()
	{
		return status >= 200 && status < 300;
	}

	@Override
	public long lastModified()
	{
		return lastModified;
	}

	@Override
	public long length()
	{
		return length;
	}

	/**
	 * Read up to the length or the end of file.
	 * @param len maximum number of bytes to read
	 * @return the number of bytes read
	 */
	@Override
	public int read(byte[] b, int off, int len)
	{
		int readLen = 0;
		if (opened && byteReader != null)
		{
			if (pos+len > length)
				len = (int)(length-pos);
			if (len > 0)
			{
				HTTPByteReaderResult result = byteReader.read(path, pos, len);
				if (result != null && result.buffer != null && result.contentLength > 0 && result.headerLength >= 0)
				{
					long copyLen = Math.min(result.contentLength, len);
					copyLen = Math.min(copyLen, result.buffer.length - result.headerLength);
					copyLen = Math.min(copyLen, b.length - off);
					if (copyLen > 0)
					{
						System.arraycopy(result.buffer, (int)result.headerLength, b, off, (int)copyLen);
						pos+=(int)copyLen;
						readLen+=copyLen;
					}
				}
			}
		}
		
		return readLen;
	}

}
