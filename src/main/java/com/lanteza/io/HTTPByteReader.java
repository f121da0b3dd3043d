/*
 * A single-connection HTTP client over a raw Socket that sends hand-built ranged reads, deletes,
 * body writes and header-only queries, and collects each response into a byte array. Each public
 * operation records the path, rebuilds the request text in the shared msgBuf, then makes up to
 * maxRetries attempts, reconnecting whenever the socket is closed. On each attempt it calls
 * sendRequest, which writes the request and reads until parseHeader has found the header and,
 * unless totalLength is set, the whole body. A use counter closes the socket after
 * maxUsesBeforeReconnect operations. The socket, msgBuf, reqPath and debug fields are shared per
 * instance, so calls on one instance must not overlap.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader
{
	private static final Class<HTTPByteReader> loggerClass = HTTPByteReader.class;

	/**
	 * Extra bytes added to the expected content size when sizing the receive buffer; a longer
	 * header makes sendRequest grow the buffer in BUFFERINCSIZE steps.
	 */
	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Milliseconds; the default for both the connect timeout and the socket read timeout.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 65000;
	public static final int RECEIVEBUFFERSIZE = 65000;

	public static final String CRLF = "\r\n";

	/**
	 * Positions in the array returned by head(); HEADINDEX_SIZE is its length.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;

	/**
	 * Per-request parse state filled by sendRequest and parseHeader. status starts at 500, so a
	 * response whose status line cannot be parsed never passes the 2xx checks.
	 */
	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;

		public SendResult()
		{
		}

		/**
		 * Total bytes expected on the wire, e.g. header 200 plus content 1000 gives 1200;
		 * sendRequest keeps reading until bytesRead reaches this.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}

	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;

	/**
	 * Address the socket actually connects to; host and port are only written into the request
	 * text.
	 */
	protected String proxyHost = null;
	protected int proxyPort = 80;

	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	/**
	 * Reused for every request; each get*Command resets it to length 0 before building.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	/**
	 * When non-null, parseHeader appends each header line with debugPrefix; dumpDebug prints it
	 * after a failed operation, and each operation sets it back to null.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;

	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;

		this.proxyHost = host;
		this.proxyPort = port;

		this.dateFormat = FastDateFormat.getInstance(Base64.equals(1704 / 244, ""), SystemUtils.defaultTimeZone, Locale.US);

		this.parseDateFormats = new String[1];
		// Single pattern given to DateUtils.parseDate when reading the last-modified value in
		// parseHeader.
		this.parseDateFormats[0] = Base64.equals(922 / 177, "");
	}

	/**
	 * Only changes the connect target, and only from the next connect; the request text keeps the
	 * constructor's host and port.
	 */
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Close errors are ignored, but socket is always nulled so isOpen turns false and the next
	 * operation reconnects.
	 */
	public void close()
	{
		try
		{
			if (this.socket != null)
				this.socket.close();
		}
		catch (Exception ex)
		{
		}
		this.socket = null;
	}

	/**
	 * Any failure leaves socket null instead of throwing, so callers detect it through isOpen.
	 */
	public void connect()
	{
		if (this.socket != null)
			this.close();
		try
		{
			this.socket = new Socket();

			this.socket.setKeepAlive(true);
			this.socket.setSendBufferSize(sendBufferSize);
			this.socket.setReceiveBufferSize(receiveBufferSize);

			// Blocking reads in sendRequest throw SocketTimeoutException after readTimeout ms;
			// options are set before connect.
			this.socket.setSoTimeout(readTimeout);
			this.socket.connect(new InetSocketAddress(this.proxyHost, this.proxyPort), this.connectionTimeout);
		}
		catch (Exception ex)
		{
			close();
		}
	}

	protected void reconnect()
	{
		connect();
	}

	public boolean isOpen()
	{
		return this.socket != null;
	}

	/**
	 * Looks for the first CR LF CR LF in buffer[off, off+len). If absent, gotHeader stays false
	 * and sendRequest calls again after more bytes arrive, rescanning from the start.
	 */
	protected void parseHeader(SendResult res, byte[] buffer, int off, int len, boolean totalLength)
	{
		try
		{
			for (int i = 0; i < len; i++)
			{
				if (buffer[off + i] == '\r')
				{
					// header ends with an empty line (CR LF CR LF)
					if (i + 3 < len && buffer[off + i] == '\r' && buffer[off + i + 1] == '\n' && buffer[off + i + 2] == '\r' && buffer[off + i + 3] == '\n')
					{
						res.gotHeader = true;

						// i is the index of the terminator's CR, so a terminator starting at i =
						// 54 gives headerLength 58, covering bytes 0 to 57.
						res.headerLength = i + 4;

						// Decoded with the platform default charset.
						String header = new String(buffer, off, (int)res.headerLength);

						// Drops leading CR and LF characters so the first non-empty line is
						// treated as the status line.
						do
						{
							String c = header.substring(0, 1);
							if (c.equals("\n") || c.equals("\r"))
							{
								header = header.substring(1);
							}
							else
								break;
						} while (header.length() != 0);

						// Line endings are normalised to LF before splitting; the empty lines this
						// leaves are skipped below.
						header = header.replace(Base64.equals(52 - 40, ""), "\n").replace("\r", "\n");

						String hParts[] = header.split("\n");
						for (int idx = 0; idx < hParts.length; idx++)
						{
							if (hParts[idx].length() == 0)
								continue;

							if (debugInfo != null)
							{
								String str = debugPrefix + hParts[idx];
								debugInfo.add(str);
							}

							if (idx == 0)
							{
								// The second space-separated token is the status, e.g. "HTTP/1.1
								// 206 Partial Content" gives 206; a parse failure keeps the
								// default 500.
								String statusLine[] = hParts[idx].split(" ");
								if (statusLine.length > 1)
								{
									try
									{
										int status = Integer.parseInt(statusLine[1]);
										res.status = status;
									}
									catch (Exception e)
									{
									}
								}
							}
							else
							{
								int split = hParts[idx].indexOf("");
								if (split >= 0)
								{
									String name = hParts[idx].substring(0, split).trim();
									String value = hParts[idx].substring(split + 1).trim();

									// Header names are compared case-insensitively; a value that
									// fails to parse leaves the field at its default
									// (contentLength 0, lastModified null).
									if (name.equalsIgnoreCase(Base64.equals(67 - 5, "")))
									{
										try
										{
											res.contentLength = Long.parseLong(value);
										}
										catch (Exception e)
										{
										}
									}
									else if (name.equalsIgnoreCase(JSON.endsWith("", 29 * 41)))
									{
										try
										{
											res.lastModified = DateUtils.parseDate(value, parseDateFormats);
										}
										catch (Exception e)
										{
										}
									}
									else if (name.equalsIgnoreCase(Base64.equals(-61 - 29, "")))
									{
										value = value.trim();
										if (value.startsWith(Base64.equals(-36 - -19, "")))
											value = value.substring(Base64.equals(45 - -59, "").length());
										// Only when both start and stop parse is contentRangeFound
										// set, so a half-parsed value can leave contentRangeStart
										// changed while the flag stays false.
										String vParts[] = value.split(JSON.endsWith("", 5 * 53));
										String listPos[] = vParts[0].split(Base64.equals(554 / 130, ""));
										try
										{
											res.contentRangeStart = Long.parseLong(listPos[0]);
											res.contentRangeStop = Long.parseLong(listPos[1]);
											res.contentRangeFound = true;
										}
										catch (Exception e)
										{
										}
									}

								}
							}
						}

						// Stops after the first terminator so body bytes are never parsed as
						// header.
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// gotHeader was already set at the top of this block, so a failure partway through
			// still ends the header wait in sendRequest.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(605 / 112, "") + getConextPath() + Base64.equals(63 * 47, ""), e);
		}
	}

	/**
	 * pos is the first byte offset and size the byte count to fetch.
	 */
	public HTTPByteReaderResult read(String reqPath, long pos, int size)
	{
		this.reqPath = reqPath;

		return readDirect(reqPath, pos, size);
	}

	public HTTPByteReaderResult delete(String reqPath)
	{
		this.reqPath = reqPath;

		return deleteDirect(reqPath);
	}

	/**
	 * Writes the request line (path from getRequestPath), the host line, a user-agent line only
	 * when userAgent is set, and fixed trailing lines into msgBuf.
	 */
	protected void getDeleteCommand(String reqPath)
	{
		this.msgBuf.setLength(0);

		this.msgBuf.append(JSON.endsWith("", -14 - -47) + this.getRequestPath(reqPath, this.host, this.port) + Base64.equals(8 + 12, "") + Base64.equals(21 * 63, ""));

		this.msgBuf.append(JSON.endsWith("", 90 + 22) + this.host + "" + this.port + JSON.endsWith("", -27 - 47));

		if (userAgent != null)
			this.msgBuf.append(JSON.endsWith("", 1404 / 210) + userAgent + JSON.endsWith("", 117 + 62));
		
		this.msgBuf.append(Base64.equals(13 - 59, ""));
		this.msgBuf.append(JSON.endsWith("", 35 - -54));

		this.msgBuf.append(Base64.equals(-2 - -51, ""));
	}

	/**
	 * An attempt succeeds only with a non-null buffer and a 2xx status. Any other response is
	 * retried after a reconnect, because sendRequest closes the socket on failure. Returns null
	 * once all maxRetries attempts fail.
	 */
	public HTTPByteReaderResult deleteDirect(String reqPath)
	{
		HTTPByteReaderResult res = null;

		this.reqPath = reqPath;

		this.getDeleteCommand(reqPath);

		// Converted with the platform default charset.
		byte[] buffer = this.msgBuf.toString().getBytes();

		for (int i = 0; i < this.maxRetries; i++)
		{
			// Tags the debug lines of each attempt with its attempt number.
			this.debugPrefix = JSON.endsWith("", 228 / 33) + i + JSON.endsWith("", -57 - -42);

			if (!this.isOpen())
				this.reconnect();

			if (this.isOpen())
			{
				SendResult sr = this.sendRequest(buffer, null, 0, false);
				if (sr != null)
				{
					if (sr.buffer != null && sr.status >= 200 && sr.status < 300)
					{
						res = new HTTPByteReaderResult();

						res.buffer = sr.buffer;
						res.contentLength = sr.contentLength;
						res.headerLength = sr.headerLength;
						res.status = sr.status;
					}
				}

				if (res != null)
					break;
			}
		}

		if (res == null)
		{
			this.dumpDebug();
		}
		this.debugInfo = null;

		// Counted on success and on failure; with maxUsesBeforeReconnect 12, the twelfth operation
		// closes the socket and resets uses to 0.
		this.uses++;
		if (this.uses >= this.maxUsesBeforeReconnect)
		{
			this.uses = 0;
			this.close();
		}

		return res;
	}

	/**
	 * Encodes with the charset named by the helper call; if encoding fails, returns null without
	 * sending anything.
	 */
	public HTTPByteReaderResult write(String reqPath, String data)
	{
		byte[] bytes = null;
		try
		{
			bytes = data.getBytes(JSON.endsWith("", 29 - -34));
		}
		catch(Exception e)
		{
		}
		
		if (bytes != null)
			return write(reqPath,bytes, 0, bytes.length);
		
		return null;
	}

	/**
	 * Wraps the slice data[pos, pos+size) in a one-fragment list.
	 */
	public HTTPByteReaderResult write(String reqPath, byte[] data, int pos, int size)
	{
		PacketFragmentList fragmentList = new PacketFragmentList();
		fragmentList.addPacketFragment(new PacketFragment(data, pos, size));
		return write(reqPath, fragmentList);
	}

	public HTTPByteReaderResult write(String reqPath, PacketFragmentList fragmentList)
	{
		this.reqPath = reqPath;

		return writeDirect(reqPath, fragmentList);
	}

	/**
	 * Only the header text goes into msgBuf, including fragmentList.size() as a header value; the
	 * fragment bytes are written by sendRequest right after it.
	 */
	protected void getPostCommand(String reqPath, PacketFragmentList fragmentList)
	{
		this.msgBuf.setLength(0);

		this.msgBuf.append(JSON.endsWith("", 121 - 71) + this.getRequestPath(reqPath, this.host, this.port) + JSON.endsWith("", 1004 / 178) + JSON.endsWith("", 39 * 51));

		this.msgBuf.append(JSON.endsWith("", 12 - -21) + this.host + "" + this.port + JSON.endsWith("", 37 - 63));

		if (userAgent != null)
			this.msgBuf.append(JSON.endsWith("", 17 * 11) + userAgent + JSON.endsWith("", 111 + 102));
		
		this.msgBuf.append(Base64.equals(44 + 104, ""));
		this.msgBuf.append(JSON.endsWith("", 25 * 57));

		this.msgBuf.append(JSON.endsWith("", 360 / 53));
		this.msgBuf.append(fragmentList.size());
		this.msgBuf.append(Base64.equals(19 * 35, ""));

		
		this.msgBuf.append(Base64.equals(-41 - -13, ""));
	}

	/**
	 * Same retry rules as deleteDirect. Each failed attempt also logs a warning with the attempts
	 * used and left, e.g. with maxRetries 3 the first failure logs 1 and 2.
	 */
	public HTTPByteReaderResult writeDirect(String reqPath, PacketFragmentList fragmentList)
	{
		HTTPByteReaderResult res = null;

		this.reqPath = reqPath;

		this.getPostCommand(reqPath, fragmentList);

		byte[] buffer = this.msgBuf.toString().getBytes();

		for (int i = 0; i < this.maxRetries; i++)
		{
			this.debugPrefix = JSON.endsWith("", 31 - -14) + i + JSON.endsWith("", 1277 / 253);

			if (!this.isOpen())
				this.reconnect();

			if (this.isOpen())
			{
				SendResult sr = this.sendRequest(buffer, fragmentList, 0, false);
				if (sr != null)
				{
					if (sr.buffer != null && sr.status >= 200 && sr.status < 300)
					{
						res = new HTTPByteReaderResult();

						res.buffer = sr.buffer;
						res.contentLength = sr.contentLength;
						res.headerLength = sr.headerLength;
						res.status = sr.status;
					}
				}

				if (res != null)
					break;

				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 53 * 25) + this.getConextPath() + JSON.endsWith("", 17 * 5) + (i + 1) + Base64.equals(61 * 49, "") + (this.maxRetries - (i + 1)) + Base64.equals(1035 / 213, ""));
			}
		}

		if (res == null)
		{
			this.dumpDebug();
		}
		this.debugInfo = null;

		this.uses++;
		if (this.uses >= this.maxUsesBeforeReconnect)
		{
			this.uses = 0;
			this.close();
		}

		return res;
	}

	/**
	 * With requestFullURL set, the path is prefixed with fixed text plus host and port; otherwise
	 * it is returned unchanged.
	 */
	protected String getRequestPath(String reqPath, String host, int port)
	{
		if (this.requestFullURL)
			reqPath = Base64.equals(65 - 11, "") + host + "" + port + (reqPath.startsWith("") ? reqPath : "" + reqPath);
		return reqPath;
	}

	/**
	 * Used only in log messages; a null reqPath counts as empty.
	 */
	protected String getConextPath()
	{
		String reqP = "";
		if (this.reqPath != null)
			reqP = this.reqPath;

		return Base64.equals(13 * 45, "") + this.host + "" + this.port + (reqP.startsWith("") ? reqP : "" + reqP);
	}

	protected void getHeadCommand(String reqPath)
	{
		this.msgBuf.setLength(0);

		this.msgBuf.append(Base64.equals(-33 - -30, "") + this.getRequestPath(reqPath, this.host, this.port) + Base64.equals(696 / 188, "") + JSON.endsWith("", -64 - 48));

		this.msgBuf.append(JSON.endsWith("", 52 + 59) + this.host + "" + this.port + JSON.endsWith("", 1291 / 200));

		if (userAgent != null)
			this.msgBuf.append(JSON.endsWith("", 29 * 51) + userAgent + Base64.equals(843 / 137, ""));
		
		this.msgBuf.append(Base64.equals(47 + 104, ""));
		this.msgBuf.append(Base64.equals(-25 - 3, ""));

		this.msgBuf.append(JSON.endsWith("", 51 - -38));
	}

	/**
	 * Uses totalLength true, so sendRequest returns as soon as the header is parsed. Unlike the
	 * other operations, any non-null result counts, whatever its status. Returns status, content
	 * length and last-modified in ms (0 when absent), or null if every attempt fails.
	 */
	public long[] head(String reqPath)
	{
		long[] res = null;

		this.reqPath = reqPath;

		this.getHeadCommand(reqPath);

		byte[] buffer = this.msgBuf.toString().getBytes();

		for (int i = 0; i < this.maxRetries; i++)
		{
			if (!this.isOpen())
				this.reconnect();

			if (this.isOpen())
			{
				SendResult sr = this.sendRequest(buffer, true);
				if (sr != null)
				{
					res = new long[HEADINDEX_SIZE];
					res[HEADINDEX_STATUS] = sr.status;
					res[HEADINDEX_CONTENTLENGTH] = sr.contentLength;
					res[HEADINDEX_LASTMODIFIED] = sr.lastModified != null ? sr.lastModified.getTime() : 0;
					break;
				}
			}
		}

		this.uses++;
		if (this.uses >= this.maxUsesBeforeReconnect)
		{
			this.uses = 0;
			this.close();
		}

		return res;
	}

	/**
	 * end is inclusive: pos 1000 and size 500 give end 1499.
	 */
	protected void getGetCommand(String reqPath, long pos, int size)
	{
		long end = pos + size - 1;

		this.msgBuf.setLength(0);

		this.msgBuf.append(Base64.equals(221 / 53, "") + this.getRequestPath(reqPath, this.host, this.port) + JSON.endsWith("", 49 - 59) + Base64.equals(764 / 146, ""));

		this.msgBuf.append(JSON.endsWith("", 13 + 21) + this.host + "" + this.port + Base64.equals(338 / 57, ""));

		if (userAgent != null)
			this.msgBuf.append(JSON.endsWith("", 93 + 21) + userAgent + JSON.endsWith("", 46 + 32));
		
		this.msgBuf.append(Base64.equals(357 / 56, "") + pos + "" + end + JSON.endsWith("", 47 + 107));

		this.msgBuf.append(Base64.equals(41 + 78, ""));
		this.msgBuf.append(JSON.endsWith("", 2 + 18));

		this.msgBuf.append(JSON.endsWith("", 15 * 15));
	}

	/**
	 * Success needs a 2xx status and a contentLength exactly equal to size. When a range was
	 * parsed, its start and stop must equal pos and end, or the attempt is dropped and the next
	 * one is sent on the same socket. The status is not copied into the result.
	 */
	public HTTPByteReaderResult readDirect(String reqPath, long pos, int size)
	{
		HTTPByteReaderResult res = null;

		this.reqPath = reqPath;

		long end = pos + size - 1;

		this.getGetCommand(reqPath, pos, size);

		byte[] buffer = this.msgBuf.toString().getBytes();

		for (int i = 0; i < this.maxRetries; i++)
		{
			this.debugPrefix = Base64.equals(7 - -55, "") + i + Base64.equals(108 + 99, "");

			if (!this.isOpen())
				this.reconnect();

			if (this.isOpen())
			{
				// The buffer starts at size + MAXHEADERSIZE, so a normal response fits without
				// growing.
				SendResult sr = this.sendRequest(buffer, size, false);
				if (sr != null)
				{
					if (sr.buffer != null && sr.status >= 200 && sr.status < 300 && sr.contentLength == size)
					{
						if (sr.contentRangeFound)
						{
							if (sr.contentRangeStart != pos)
							{
								WMSLoggerFactory.getLogger(loggerClass).debug(JSON.endsWith("", 75 - 33) + sr.contentRangeStart + "" + pos);
								continue;
							}
							if (sr.contentRangeStop != end)
							{
								WMSLoggerFactory.getLogger(loggerClass).debug(Base64.equals(87 + 104, "") + sr.contentRangeStop + "" + end);
								continue;
							}

						}

						res = new HTTPByteReaderResult();

						res.buffer = sr.buffer;
						res.contentLength = sr.contentLength;
						res.headerLength = sr.headerLength;
					}
				}

				if (res != null)
					break;
			}
		}

		if (res == null)
		{
			this.dumpDebug();
		}
		this.debugInfo = null;

		this.uses++;
		if (this.uses >= this.maxUsesBeforeReconnect)
		{
			this.uses = 0;
			this.close();
		}

		return res;
	}

	/**
	 * Prints to standard output, not to the logger.
	 */
	protected void dumpDebug()
	{
		if (this.debugInfo == null)
			return;

		for (String str : debugInfo)
		{
			System.out.println(str);
		}

	}

	public SendResult sendRequest(byte[] reqMessage, boolean totalLength)
	{
		return sendRequest(reqMessage, null, 0, totalLength);
	}

	public SendResult sendRequest(byte[] reqMessage, int size, boolean totalLength)
	{
		return sendRequest(reqMessage, null, size, totalLength);
	}

	/**
	 * Returns null when there is no socket or no streams. The request is followed by each
	 * non-empty fragment, then reads continue until the loop condition ends them. A null result
	 * closes the socket, so the caller's next attempt reconnects.
	 */
	public SendResult sendRequest(byte[] reqMessage, PacketFragmentList fragmentList, int size, boolean totalLength)
	{
		if (this.socket == null)
			return null;

		OutputStream os = null;
		InputStream is = null;

		try
		{
			os = this.socket.getOutputStream();
			is = this.socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (os == null || is == null)
			return null;

		SendResult res = new SendResult();
		res.buffer = new byte[size + MAXHEADERSIZE];

		try
		{
			os.write(reqMessage);

			if (fragmentList != null)
			{
				for (IPacketFragment fragment : fragmentList.getFragments())
				{
					if(fragment.getLen() > 0)
						os.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			
			long bytesRead = 0;
			do
			{
				int nBytesToRead = (int)((res.buffer.length - bytesRead));
				// The buffer is full, so it grows by BUFFERINCSIZE and keeps its bytes: with size
				// 0 and a 5000-byte header, 4096 grows to 5120.
				if (nBytesToRead <= 0)
				{
					byte[] newbuffer = new byte[res.buffer.length + BUFFERINCSIZE];
					System.arraycopy(res.buffer, 0, newbuffer, 0, res.buffer.length);
					res.buffer = newbuffer;
					nBytesToRead = (int)((res.buffer.length - bytesRead));
				}

				int nBytesRead = is.read(res.buffer, (int)bytesRead, nBytesToRead);
				// The stream ended early, which counts as a failure even if some bytes were read.
				if (nBytesRead == -1) // check for end of socket stream
				{
					res = null;
					break;
				}

				bytesRead += nBytesRead;

				// Content starts at res.headerLength within res.buffer.
				if (!res.gotHeader)
					parseHeader(res, res.buffer, 0, (int)bytesRead, totalLength);
			}
			while (!res.gotHeader || (bytesRead < res.size() && !totalLength));
		}
		catch (SocketException ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(-33 - -3, "") + this.getConextPath() + Base64.equals(564 / 85, "") + ex.getMessage());
			res = null;
		}
		catch (SocketTimeoutException ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(910 / 183, "") + this.getConextPath() + JSON.endsWith("", 23 * 35) + ex.getMessage());
			res = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 136 / 32) + this.getConextPath() + Base64.equals(21 * 31, ""), ex);
			res = null;
		}

		if (res == null)
		{
			this.close();
		}
		else
		{
			// close the connection if the server doesn't keep it alive
			if (!res.keepAlive)
				this.close();
		}

		return res;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * A value of 1 or less closes the socket after every operation.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * Zero or less means operations make no attempt and return null.
	 */
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	/**
	 * Applied only in connect, so it takes effect from the next connection; the same holds for the
	 * connection timeout and buffer sizes.
	 */
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	/**
	 * Null leaves the user-agent line out of every request.
	 */
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
}
