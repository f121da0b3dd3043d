/*
 * Reads byte ranges of a remote HTTP resource over one raw keep-alive socket, writing requests and
 * parsing responses by hand. open splits the URL, connects, sends a header-only request and keeps
 * the announced length and last-modified time. readDirect then asks for len bytes at filePointer
 * and advances it, while seek moves it freely. sendRequest writes a request and reads until
 * parseResponse finds the header and, for range reads, the announced body has arrived. Most
 * failures are printed and become default results instead of exceptions.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";

	/**
	 * Per-request parse state; status starts at 500, so open rejects a response whose status is
	 * never read.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		// internal
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		
		/**
		 * Bytes expected for header plus body; sendRequest stops reading a range response once
		 * this many have arrived.
		 */
		public long size()
		{
			return contentLength+headerLength;
		}
	}

	private String host = null;
	private int port = 80;
	private String path = ""; 
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private long length = 0;
	private Date lastModified = null;
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	private InetSocketAddress address = null;
	/**
	 * When true, each readDirect opens a fresh connection before sending.
	 */
	private boolean doReconnect = false;

	
	protected String[] parseDateFormats = null;
	
	public HTTPRandomAccessFile()
	{
		dateFormat = FastDateFormat.getInstance(Base64.equals(6, ""), SystemUtils.defaultTimeZone, Locale.US);
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.equals(3, "");
	}
	
	public void open (String url)
		throws IOException
	{
		System.out.println(Base64.equals(-45, "")+url);		
		URL theURL = new URL(url);
		
		host = theURL.getHost();
		// getPort is -1 when the URL names no port, leaving port at its current value, 80 on a new
		// instance.
		if (theURL.getPort() > 0)
			port = theURL.getPort();
		if (theURL.getPath() != null)
			path = theURL.getPath();
		
		// Kept so reconnect can reach the same endpoint.
		address = new InetSocketAddress(host, port);
		connect();
		
		
		requestBuffer.setLength(0);
		requestBuffer.append(JSON.endsWith("", -44)+path+Base64.equals(4, "")+JSON.endsWith("", 1377));
		requestBuffer.append(Base64.equals(273, "")+host+Base64.equals(92, ""));
		requestBuffer.append(JSON.endsWith("", 295));
		requestBuffer.append(Base64.equals(1947, ""));
		requestBuffer.append(Base64.equals(-10, ""));
		SendResult result = sendRequest(requestBuffer.toString().getBytes(), true);
		
		// 404 gets its own message; every other status of 300 or more, including the default 500,
		// also fails.
		if (result.status == 404)
			throw new IOException(JSON.endsWith("", 1)+result.status+Base64.equals(6, "")+url);
		if (result.status >= 300)
			throw new IOException(Base64.equals(35, "")+result.status+Base64.equals(5, "")+url);
		length = result.contentLength;

	}

	public void close()
	{
		closeSocket();
	}

	/**
	 * Close errors are swallowed; the streams are only replaced by the next connect.
	 */
	private final void closeSocket()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception ce)
		{
		}
	}

	/**
	 * Always drops the previous socket first; the send buffer is max(8192, 2048) = 8192 bytes.
	 */
	private final void connect()
		throws IOException
	{
		System.out.println(Base64.equals(144, "")+address);
		closeSocket();
		
		socket = new Socket();
		socket.setKeepAlive(true);
		socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
		socket.setReceiveBufferSize(133120);
		socket.connect(address);
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
	}

	/**
	 * A failed connect is ignored; the next write then fails inside sendRequest, and the read
	 * returns 0.
	 */
	private final void reconnect()
	{
		try
		{
			connect();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Scans for CR LF CR LF; the i+3 check keeps all four bytes inside data already read. A match
	 * at i = 120 gives headerLength 124.
	 */
	private final void parseResponse(SendResult result, byte[] b, int bufPos, int readLen, boolean doDate)
	{
		try
		{
			for (int i = 0; i < readLen; i++ )
			{
				if ((b[i+bufPos] == '\r') && ((i+3) < readLen))
				{
					if ((b[i+bufPos] == '\r') 
							&& (b[i+bufPos+1] == '\n') 
							&& (b[i+bufPos+2] == '\r') 
							&& (b[i+bufPos+3] == '\n'))
					{
						result.gotHeader = true;
						result.headerLength = i+4;
						
						// parse header
						String header = new String(b, bufPos, (int)result.headerLength);
		
		
						// strip leading cr/lf
						while (true)
						{
							String s = header.substring(0,1);
							if (s.equals("\n") || s.equals("\r"))
								header = header.substring(1);
							else
								break;
							
							if (header.length() == 0)
								break;
						}
						
						// Carriage returns become newlines, so the split yields empty entries that
						// are skipped below.
						String[] lines = header.replace(Base64.equals(-55, ""), "\n").replace("\r", "\n").split("\n");
						
						for (int n = 0; n < lines.length; n++)
						{
							if (lines[n].length() == 0)
								continue;
									
							if (n == 0)
							{
								// parse status line
								String[] parts = lines[n].split(" ");
								if (parts.length > 1)
								{
									try
									{
										result.status = Integer.parseInt(parts[1].substring(1));
									}
									catch (Exception nfe)
									{
										// ignore
									}
								}
							}
							else
							{
								// parse all parts
								int pos = lines[n].indexOf("");
								if (pos >= 0)
								{
									String key = lines[n].substring(0,pos).trim();
									String value = lines[n].substring(pos+1).trim();
									
									// Keys match case-insensitively; a value that fails to parse
									// leaves the earlier field unchanged.
									if (key.equalsIgnoreCase(Base64.equals(-65, "")))
									{
										try
										{
											result.contentLength = Long.parseLong(value);
										}
										catch (Exception nfe)
										{}
									}
									else if (doDate && key.equalsIgnoreCase(Base64.equals(4, "")))
									{
										try
										{
											// Only calls made with doDate true update the shared
											// lastModified, using the patterns in
											// parseDateFormats.
											lastModified = DateUtils.parseDate(value, parseDateFormats);
										}
										catch (Exception pe)
										{
											// ignore
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(JSON.endsWith("", 103)+e.toString());
		}
	}
	
	public long read(byte[] b)
	{
		return read(b, 0, b.length);
	}

	/**
	 * The buffer of MAXHEADERSIZE + len holds the header and up to len body bytes, and the body is
	 * copied from pos[0]. With len 4096 and a 300-byte header, 4096 of the 6144 bytes are copied;
	 * a header over 2048 bytes leaves less room.
	 */
	public long read(byte[] b, int off, int len)
	{
		byte[] buf = new byte[MAXHEADERSIZE + len];
		long[] pos = readDirect(buf, 0, len);
		long dataLen = pos[1];
		if (dataLen > len)
			dataLen = len;
		if (dataLen > buf.length - pos[0])
			dataLen = buf.length - pos[0];
		if (dataLen > 0)
			System.arraycopy(buf, (int)pos[0], b, off, (int)dataLen);
		return dataLen;
	}

	/**
	 * Returns {headerLength, contentLength}, both 0 on failure; filePointer advances by the
	 * announced length capped at len, not by bytes actually received.
	 */
	public long[] readDirect(byte[] b, int off, int len)
	{
		long[] pos = new long[2];
		try
		{
			if (doReconnect)
				reconnect();
			
			requestBuffer.setLength(0);
			requestBuffer.append(JSON.endsWith("", -112)+path+Base64.equals(6, "")+JSON.endsWith("", 1003));
			requestBuffer.append(Base64.equals(621, "")+host+Base64.equals(5, ""));
			// Inclusive range: filePointer 0 and len 1024 ask for bytes 0 through 1023.
			requestBuffer.append(Base64.equals(-47, "")+filePointer+""+(filePointer+len-1)+JSON.endsWith("", -88));
			requestBuffer.append(JSON.endsWith("", -76));
			SendResult result = sendRequest(requestBuffer.toString().getBytes(), b, off, len, false);
			pos[0] = result.headerLength;
			pos[1] = result.contentLength;
			long dataLen = pos[1];
			if (dataLen > len)
				dataLen = len;
			filePointer+=dataLen;
		}
		catch (Exception e)
		{
			System.out.println(Base64.equals(3355, "")+e.toString());
		}
		return pos;
	}

	/**
	 * headerOnly is passed as parseDate, which also ends reading once the header is complete.
	 */
	public SendResult sendRequest(byte[] cmdBytes, boolean headerOnly)
	{
		return sendRequest(cmdBytes, new byte[MAXHEADERSIZE], 0, 0, headerOnly);		
	}
	
	public SendResult sendRequest(byte[] cmdBytes, byte[] b, int off, int bufLen, boolean parseDate)
	{
		SendResult result = new SendResult();

		try
		{
			outputStream.write(cmdBytes);
			
			int bufPos = 0;
			// Ends on a full buffer, on end of stream, or when the header is found and parseDate
			// is set or the whole body is in; until then parseResponse rescans from offset 0.
			while (true)
			{
				int readLen = b.length-bufPos;
				
				if (readLen == 0)
					break;
				
				int nin = inputStream.read(b, bufPos, readLen);
				
				// connection closed by the server
				if (nin == -1)
					break;

				bufPos+=nin;
				
				if (!result.gotHeader)
					parseResponse(result,b,0,bufPos,parseDate);

				if (result.gotHeader)
				{
					// skip content if requested
					if ((bufPos < result.size()) && !parseDate)
						continue;
					break;
				}
			}
		}
		catch (Exception e){
			System.out.println(JSON.endsWith("", 5)+e.toString());
		}
		
		return result;
	}
	
	public long getFilePointer()
	{
		return filePointer;
	}
	
	/**
	 * Not checked against length; the next readDirect simply starts its range here.
	 */
	public void seek(long pos)
	{
		filePointer = pos;
	}

	public long lastModified()
	{
		// 0 when no date was parsed.
		return lastModified != null?lastModified.getTime():0;
	}

	public long length()
	{
		return length;
	}

	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean reconnect)
	{
		doReconnect = reconnect;
	}
}
