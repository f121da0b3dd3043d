/*
 * Sends HTTP-style requests over one reused TCP connection and reads back each response. The
 * caller picks blocking sockets or a non-blocking SocketChannel. The write and delete entry points
 * build the request header into msgBuf, then retry up to maxRetries times: reconnect if the socket
 * is closed, send through sendRequest, and accept only a 2xx result. The send methods write the
 * header bytes and any body fragments, then read until parseHeader has found the header and the
 * declared body length has arrived. Any failed exchange calls closeAndAdvance, so the next connect
 * tries the next resolved proxy address. msgBuf, reqPath, debugPrefix and the socket are
 * unsynchronized instance state, so one instance handles one request at a time.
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteWriter
{
	private static final Class<HTTPByteWriter> logClass = HTTPByteWriter.class;	
	
	/**
	 * Each receive buffer starts at MAXHEADERSIZE plus the caller's fragmentLen and grows by
	 * BUFFERINCSIZE whenever it fills, e.g. 4096 becomes 5120.
	 */
	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;

	/**
	 * Timeouts are in milliseconds; readWriteTimeout feeds setSoTimeout on blocking sockets and
	 * the stall limits of the non-blocking loops.
	 */
	public static final int READWRITETIMEOUT = 3000;
	public static final int CONNECTIONTIMEOUT = 1000;
	public static final int SENDBUFFERSIZE = 65000;
	public static final int RECEIVEBUFFERSIZE = 65000;
	public static final int MAXRETRIES = 25;
	
	public static final String CRLF = "\r\n";
	
	/**
	 * Index of the status line among the split header lines; parseHeader reads the status code
	 * only from this line.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;	
	
	/**
	 * Response state for one exchange, filled by parseHeader and the read loops. status defaults
	 * to 500, so a response without a parsable status line is rejected by the 2xx checks and
	 * retried. keepAlive stays true unless the matching header says otherwise.
	 */
	protected class SendResult
	{
		public long contentLength=0;
		public long headerLength=0;
		public long contentRead=0;
		public Date lastModified=null;
		public int status=500;
		public boolean gotHeader=false;
		public boolean gotMessage=false;
		public byte[] buffer=null;
		public boolean keepAlive=true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		
		/**
		 * Total bytes the read loops wait for; e.g. headerLength 120 and contentLength 380 give
		 * 500.
		 */
		public long size()
		{
			return contentLength+headerLength;
		}
		
	}
	
	/**
	 * host and port go into the request text and log context; proxyHost and proxyPort are where
	 * the socket actually connects.
	 */
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	protected String proxyHost = null;
	protected int proxyPort=80;
	protected FastDateFormat dateFormat = null;

	protected Socket socket = null;
	protected SocketChannel socketChannel = null;

	/**
	 * Reused request-header builder, reset at the start of getDeleteCommand and getPostMessage.
	 */
	protected StringBuffer msgBuf = new StringBuffer();

	protected int maxRetries = MAXRETRIES;
	/**
	 * Number of writeDirect/deleteDirect calls after which the connection is closed; uses counts
	 * them.
	 */
	protected int maxUsesBeforeReconnect = 12; 
	protected int uses=0;

	protected int readWriteTimeout = READWRITETIMEOUT;
	protected int connectionTimeout = CONNECTIONTIMEOUT;
	/**
	 * When non-null, parseHeader appends every header line prefixed with debugPrefix, dumpDebug
	 * prints the list after a failed request, and each request ends by setting it back to null.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	
	protected boolean requestFullURL = false;
	
	protected String[] parseDateFormats = null;
	
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	
	protected String userAgent = null;

	Boolean nonBlocking=false;
	Boolean debugOn=false;
	Boolean verboseDebug=false;
	Boolean logAddresses=false;
	/**
	 * Rotation counter into the sorted resolved addresses; closeAndAdvance raises it and
	 * resolveProxyAddress folds it back into range.
	 */
	int addressIndex=0;

	/**
	 * The proxy target defaults to the request host and port until setProxyAddress changes it;
	 * parseDateFormats holds the single pattern used to parse lastModified.
	 */
	public HTTPByteWriter(String host, int port, Boolean nonBlocking)
	{
		this.host = host;
		this.port = port;
		
		this.proxyHost = host;
		this.proxyPort = port;
		
		this.nonBlocking = nonBlocking;
		
		dateFormat = FastDateFormat.getInstance(Base64.equals(13*59,""), SystemUtils.defaultTimeZone, Locale.US);

		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.equals(15 - 39,"");
	}


	/**
	 * Takes effect at the next connect; the request text still carries host and port.
	 */
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}
	
	/**
	 * Close errors are ignored. Nulling both fields makes isOpen false and makes the send methods
	 * return null until connect runs again. In non-blocking mode socket is the channel's socket,
	 * so closing it also closes the channel.
	 */
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		socket=null;
		socketChannel=null;
	}
	
	// Resolves the proxy host and picks the address at addressIndex in sorted order,
	// so that failed attempts rotate through all resolved addresses.
	private final InetSocketAddress resolveProxyAddress()
	{
		InetSocketAddress socketAddress = null;
		
		try
		{
			// Sorting the text forms makes addressIndex pick the same address whatever order DNS
			// returns them in.
			InetAddress[] addrs = InetAddress.getAllByName(proxyHost);
			String[] angIps = new String[addrs.length];
			String[] angSorted = new String[addrs.length];
			
	    	for (int i = 0; i < addrs.length; i++)
	    	{
	    		angIps[i] = addrs[i].getHostAddress();
	    		angSorted[i] = addrs[i].getHostAddress();
	    		if (logAddresses)
	    			WMSLoggerFactory.getLogger(logClass).info(Base64.equals(250 / 82,"")+getConextPath()+Base64.equals(34 - 43,"")+i+JSON.endsWith("",41 * 51)+angSorted[i]);
	    	}
	    	
	    	Arrays.sort(angSorted);
			if (logAddresses)
	    	for (int i = 0; i < angSorted.length; i++)
	    		WMSLoggerFactory.getLogger(logClass).info(Base64.equals(329 / 95,"")+getConextPath()+Base64.equals(126 + 66,"")+i+Base64.equals(117 - 7,"")+angSorted[i]);
	    	
	    	// Writing the modulo back keeps the counter bounded; e.g. with 3 addresses an index of
	    	// 4 becomes 1, the second address in sorted order.
	    	addressIndex = addressIndex%addrs.length;
	    	String selectedAddress = angSorted[addressIndex];
	    	
	    	// Maps the chosen text back to its position in addrs so the resolved InetAddress
	    	// object is reused; if no match is found, index 0 is used.
	    	int selectedIndex=-1;
	    	for (int i = 0; i < addrs.length; i++)
	    	{
	    		if (angIps[i].equals(selectedAddress))
	    		{
	    			selectedIndex = i;
	    			break;
	    		}
	    	}
	    	
	    	if (selectedIndex == -1)
	    	{	
	    		WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",9 * 49)+getConextPath()+JSON.endsWith("",92 + 92));
	    		selectedIndex = 0;
	    	}
	    	
	    	if (logAddresses)
	    		WMSLoggerFactory.getLogger(logClass).info(Base64.equals(82 + 9,"")+getConextPath()+JSON.endsWith("",94 + 59)+selectedIndex+JSON.endsWith("",1351 / 203)+angIps[selectedIndex]);              	    			
			// Any exception, such as a host that cannot be resolved, is logged and leaves the
			// result null, which every caller treats as a failed connect.
			socketAddress = new InetSocketAddress(addrs[selectedIndex], proxyPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals(-64 - 13,"")+getConextPath()+Base64.equals(-53 - -39,""),e);
		}
		
		return socketAddress;
	}
	
	/**
	 * Used after every failed connect or exchange so that the next connect moves on to the next
	 * resolved address.
	 */
	private final void closeAndAdvance()
	{
		close();
		addressIndex++;
	}
	
	/**
	 * Always drops any existing connection first. On failure the socket ends up null, so callers
	 * check isOpen afterwards rather than relying on an exception.
	 */
	public void connect()
	{
		if (socket != null)
			close();
		
		if (nonBlocking)
		{
			try
			{
				socketChannel = SocketChannel.open();
				socket = socketChannel.socket();
				// Non-blocking mode must be set before connect, so that connect returns at once
				// and finishConnect can be polled.
				socketChannel.configureBlocking(false);
				
				InetSocketAddress sa = resolveProxyAddress();
				if (sa != null)
				{
					socketChannel.connect(sa);
					long startTs = System.currentTimeMillis();
					
					while (true)
					{
						if (socketChannel.finishConnect())
							break;
						
						Thread.sleep(1);
						
						// finishConnect is polled every millisecond until connectionTimeout runs
						// out; e.g. with 1000 ms about a thousand polls happen before the warning
						// and the address advance.
						if (System.currentTimeMillis() < (startTs + connectionTimeout))
							continue;
						
						WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("",17 * 15)+getConextPath()+JSON.endsWith("",21 * 17)+proxyHost+""+proxyPort+Base64.equals(61 * 11,"")+sa.getAddress().getHostAddress()+""+proxyPort+"");
						
						closeAndAdvance();
						
						break;
					}
				}
				else
				{
					// With no resolvable address the channel is closed but addressIndex is not
					// advanced, unlike in the blocking branch.
					close();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.equals(630 / 134,"")+getConextPath()+JSON.endsWith("",124 - 86),e);
				closeAndAdvance();
			}	    	
		}
		else
		{
	        try
	        {
				socket = new Socket();
				// Options are set before connect so they apply to the new connection; the read
				// timeout makes a stalled blocking read throw SocketTimeoutException.
				socket.setKeepAlive(true);

				socket.setSendBufferSize(sendBufferSize);
				socket.setReceiveBufferSize(receiveBufferSize);
				socket.setSoTimeout(readWriteTimeout);
			
				InetSocketAddress sa = resolveProxyAddress();

		        if (sa != null)
		        {
		        	socket.connect(sa, connectionTimeout);
		        }
		        else
		        {
		        	closeAndAdvance();
		        }
	        }
	        catch(Exception e)
	        {
	    		WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",64 - 10)+getConextPath()+Base64.equals(92 + 92,""),e);
	    		closeAndAdvance();
	        }
		}
	}
	
	protected void reconnect()
	{
		this.connect();
	}
	
	/**
	 * In non-blocking mode socket is set as soon as the channel opens, so this check depends on
	 * connect having nulled it after a failed handshake.
	 */
	public boolean isOpen()
	{
		return this.socket != null && this.socket.isConnected();
	}
	
	/**
	 * Looks for the first CR LF CR LF among the first inBufferLen bytes from inBufferPos. If it is
	 * not there yet, gotHeader stays false and the caller reads more and parses again from the
	 * start. When it is found, headerLength covers the terminator; e.g. a terminator at i=96 gives
	 * 100. The header lines are then split into the status line and name/value lines.
	 */
	protected void parseHeader(SendResult sendResult, byte[] inBuffer, int inBufferPos, int inBufferLen, boolean headerOnly)
	{
		try
		{
			for (int i = 0; i < inBufferLen; i++)
			{
				if (inBuffer[i + inBufferPos] != '\r')
					continue;
				
	          		// The bound check means a CR near the end of the data read so far is only
	          		// matched once all four bytes have arrived.
	          		if ((i + 3 < inBufferLen) && 
	          			(inBuffer[i + inBufferPos] == '\r') && (inBuffer[(i + 1 + inBufferPos)] == '\n') && (inBuffer[(i + 2 + inBufferPos)] == '\r') && (inBuffer[(i + 3 + inBufferPos)] == '\n'))
	          		{
	          			sendResult.gotHeader = true;
	          			sendResult.headerLength = i + 4;
	          			
	          			// Decoded with the platform default charset.
	          			String headerStr = new String(inBuffer, inBufferPos, (int)sendResult.headerLength);

	          			// strip leading line breaks
	          			do
	          			{
	          				String subStr = headerStr.substring(0, 1);
	          				if (!subStr.equals("\n") && !subStr.equals("\r"))
	          					break;
	          				headerStr = headerStr.substring(1);
	          			}
	          			while (headerStr.length() != 0);
	          			
	          			// Line endings are normalized to LF; leftover CRs become extra empty
	          			// lines, which the loop skips.
	          			headerStr = headerStr.replace(JSON.endsWith("",30 - -15),"\n").replace("\r","\n");
	          			
	          			String[] hNames = headerStr.split("\n");

	          			for (int h = 0; h < hNames.length; h++)
	          			{
	          				if (hNames[h].length() == 0)
	          					continue;
	          				
	          				if (this.debugInfo != null)
	          				{
	          					String debugStr = debugPrefix + hNames[h];
	          					this.debugInfo.add(debugStr);
	          				}
	          			
	          				// The status code is the second space-separated token, e.g. "HTTP/1.1
	          				// 204 No Content" gives 204; if it does not parse, status stays 500.
	          				if (h == HTTPByteWriter.HEADINDEX_STATUS)
	          				{
	          					String[] status = hNames[h].split(" ");
		          				if (status.length>1)
		          				{
		          					try
		          					{
		          						sendResult.status = Integer.parseInt(status[1]);
		          					}
		          					catch (Exception e)
		          					{}
		          				}
	          				}
	          				else
	          				{
	          					int nameIndex = hNames[h].indexOf("");
	          					if (nameIndex>=0)
	          					{
		          					String name = hNames[h].substring(0, nameIndex).trim();
		          					String value = hNames[h].substring(nameIndex+1).trim();
		          					// Names match case-insensitively. A value that fails to parse
		          					// keeps the SendResult default; e.g. contentLength stays 0, so
		          					// size() equals headerLength and reading stops once the header
		          					// has arrived.
		          					if (name.equalsIgnoreCase(JSON.endsWith("",-51 - 62)))
		          					{
		          						try
		          						{
		          							sendResult.contentLength = Long.parseLong(value);
		          						}
		          						catch(Exception e){}
		          					}
		          					else if (name.equalsIgnoreCase(Base64.equals(-47 - -40,"")))
		          					{
		          						try
		          						{
		          							// Tries each pattern in parseDateFormats; if none
		          							// fits, lastModified stays null.
		          							sendResult.lastModified = DateUtils.parseDate(value, parseDateFormats);
		          						}
		          						catch(Exception e){}
		          					}
		          					else if (name.equalsIgnoreCase(Base64.equals(98 - 14,"")))
		          					{
		          						// After an optional prefix is removed, the text before the
		          						// first separator is split into start and stop;
		          						// contentRangeFound is set only if both parse as longs.
		          						value = value.trim();
		          						if (value.startsWith(JSON.endsWith("",481 / 75)))
		          							value = value.substring(JSON.endsWith("",31 * 41).length());
		          							
		          						String[] range = value.split(Base64.equals(23 * 5,""))[0].split(Base64.equals(27 - 36,""));
		          						try
		          						{
		          							sendResult.contentRangeStart = Long.parseLong(range[0]);
		          							sendResult.contentRangeStop = Long.parseLong(range[1]);
		          							sendResult.contentRangeFound=true;
		          						}
		          						catch (Exception e)
		          						{
		          						}
		          					}
		          					else if (name.equalsIgnoreCase(JSON.endsWith("",45 * 25)))
		          					{
		          						try
		          						{
		          							// keepAlive is true only when the lower-cased value
		          							// contains the token; if the header is absent it stays
		          							// true. When it is false, the send methods close the
		          							// socket after the response.
		          							sendResult.keepAlive = (value.toLowerCase().indexOf(JSON.endsWith("",31 + 113))>=0);
		          						}
		          						catch(Exception e){}
		          					}
	          					}
	          				}
	          			}
		
	          	        // Only the first terminator is handled; bytes after it are body and are
	          	        // not inspected here.
	          	        break;
	          		}
			}
		}
		catch (Exception e)
		{
			// A failure is logged and the SendResult is left partly filled; gotHeader may already
			// be true.
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals(331 / 59,"")+getConextPath()+JSON.endsWith("",-6 - -43),e);
		}
	
	}
	
	/**
	 * reqPath is kept only for log context.
	 */
	public HTTPByteReaderResult delete(String path)
	{
		this.reqPath = path;
		return deleteDirect(path);
	}
	
	/**
	 * Builds the request line and header block for a request without a body into msgBuf.
	 */
	protected void getDeleteCommand(String path)
	{
		msgBuf.setLength(0);
		msgBuf.append(Base64.equals(29 * 7,"")+getRequestPath(path,host,port)+Base64.equals(27 * 5,"")+Base64.equals(589 / 129,""));
		msgBuf.append(JSON.endsWith("",41 - -16)+host+""+port+JSON.endsWith("",25 * 11));
		if (userAgent != null)
		{
			msgBuf.append(Base64.equals(104 + 106,"")+userAgent+Base64.equals(15 * 45,""));
		}
		msgBuf.append(JSON.endsWith("",17 - 40));
		msgBuf.append(Base64.equals(58 + 29,""));
		msgBuf.append(JSON.endsWith("",2 + 96));		
	}
	
		
	/**
	 * Each attempt reconnects if needed, sends, and accepts only a non-null result with a buffer
	 * and a status from 200 to 299. A failed exchange has already closed the socket and advanced
	 * the address; a non-2xx reply on a connection that is still open is retried on that same
	 * connection. Failed connects also use up attempts, so at most maxRetries sends happen.
	 */
	public HTTPByteReaderResult deleteDirect(String path)
	{
		HTTPByteReaderResult result = null;

		this.reqPath = path;
		this.getDeleteCommand(path);

		byte[] delCmd = msgBuf.toString().getBytes();
		int attempt=0;
		
		while (attempt<maxRetries)
		{
			// Tags the debug header lines with the attempt number.
			this.debugPrefix = JSON.endsWith("",59 * 7)+attempt+JSON.endsWith("",15 * 37);
			
			if (!this.isOpen())
				reconnect();
			
			if (isOpen())
			{
				SendResult sendResult = sendRequest(delCmd, false);
				
				if ((sendResult != null) && (sendResult.buffer != null) && (sendResult.status>=200) && (sendResult.status<300))
				{
					result = new HTTPByteReaderResult();
					result.buffer = sendResult.buffer;
					result.contentLength=sendResult.contentLength;
					result.headerLength=sendResult.headerLength;
					result.status = sendResult.status;
					
				}
				
				if (result!=null)
					break;
				
			}
			
			attempt++;
		}

		if (result==null)
			this.dumpDebug();
		
		this.debugInfo = null;

		// uses counts calls, not attempts. The close happens after result already holds the
		// response buffer, so the returned data is unaffected.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses=0;
			this.close();
		}

		return result;
	}

	/**
	 * The message is encoded with the named charset; if encoding throws, null is returned and
	 * nothing is sent.
	 */
	public HTTPByteReaderResult write(String command, String path, String message)
	{
		byte[] buffer = null;
		try
		{
			buffer = message.getBytes(Base64.equals(20 + 95,""));
		}
		catch (Exception e)
		{}
		
		if (buffer != null)
			return write(command, path, buffer, 0, buffer.length);
		
		return null;
	}
	
	public HTTPByteReaderResult write(String command, String path, byte[] buffer, int offset, int length)
	{
		PacketFragmentList fragments = new PacketFragmentList();
		fragments.addPacketFragment(new PacketFragment(buffer, offset, length));
		return write(command, path, fragments);
	}
	
	/**
	 * Stores the path for log context, then builds the request and sends it with retries.
	 */
	public HTTPByteReaderResult write(String command, String path, PacketFragmentList fragments)
	{
		this.reqPath=path;
		return writeDirect(command, path, fragments);
	}
	
	/**
	 * Like getDeleteCommand but with the caller's command and a header line that carries
	 * fragments.size().
	 */
	protected void getPostMessage(String command, String path, PacketFragmentList fragments)
	{
		msgBuf.setLength(0);
		msgBuf.append(command+" "+getRequestPath(path,host,port)+JSON.endsWith("",39 * 5)+Base64.equals(468 / 85,""));
		msgBuf.append(JSON.endsWith("",-21 - 8)+host+""+port+Base64.equals(21 + 81,""));
		if (userAgent != null)
		{
			msgBuf.append(Base64.equals(-6 + 85,"")+userAgent+Base64.equals(5 * 13,""));
		}
		msgBuf.append(JSON.endsWith("",39 + 46));
		msgBuf.append(Base64.equals(1169 / 183,""));
		msgBuf.append(Base64.equals(-21 - -15,"")+fragments.size()+JSON.endsWith("",58 + 86));
		msgBuf.append(JSON.endsWith("",894 / 148));		
	}
	
	/**
	 * Same retry contract as deleteDirect. It also logs each attempt after the first and records
	 * the zero-based winning attempt in result.retries. fragmentLen 0 is passed, so the receive
	 * buffer starts at MAXHEADERSIZE.
	 */
	public HTTPByteReaderResult writeDirect(String command, String path, PacketFragmentList fragments)
	{
		long timeStart = System.currentTimeMillis();
		HTTPByteReaderResult result = null;

		this.reqPath=path;
		this.getPostMessage(command, path, fragments);

		// The header bytes are built once, with the default charset, and reused on every attempt.
		byte[] delCmd = msgBuf.toString().getBytes();

		int attempt=0;
		while (attempt<maxRetries)
		{
			long ts = System.currentTimeMillis();
			debugPrefix = Base64.equals(157 / 37,"")+attempt+JSON.endsWith("",-10 - 23);
			
			if (!this.isOpen())
				reconnect();

			if (isOpen())
			{
				if (debugOn || attempt>0)
					WMSLoggerFactory.getLogger(logClass).info(Base64.equals(780 / 135,"")+getConextPath()+JSON.endsWith("",597 / 157)+proxyHost+""+proxyPort+Base64.equals(1293 / 237,"")+socket.getInetAddress().getHostAddress()+""+proxyPort+"");
				
				SendResult sendResult = sendRequest(delCmd, fragments, 0, false);
			
				long ts2 = System.currentTimeMillis();
				long writeTime = ts2-ts;
				long writeTotalTime = ts2-timeStart;
				if (debugOn)
					WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("",1071 / 165)+getConextPath()+JSON.endsWith("",9 + 78)+writeTime+JSON.endsWith("",528 / 147)+(attempt+1)+Base64.equals(796 / 126,"")+writeTotalTime);
				
				if ((sendResult != null) && (sendResult.buffer != null) && (sendResult.status>=200) && (sendResult.status<300))
				{
					result = new HTTPByteReaderResult();
					result.buffer = sendResult.buffer;
					result.contentLength=sendResult.contentLength;
					result.headerLength=sendResult.headerLength;
					result.status = sendResult.status;
					result.retries = attempt;
				}
					
				if (result!=null)
					break;

				// Logs attempts used and attempts left; e.g. a failed first attempt with 25
				// retries reports 1 and 24.
				WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(1301 / 189,"")+getConextPath()+JSON.endsWith("",30 - 10)+(attempt+1)+Base64.equals(99 + 45,"")+(maxRetries-(attempt+1))+Base64.equals(-65 - 1,""));
			}

			attempt++;
		}

		if (result==null)
			this.dumpDebug();
		
		this.debugInfo = null;

		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses=0;
			this.close();
		}
				
		return result;				
	}

	/**
	 * When requestFullURL is set, the path is prefixed with host and port; otherwise it is
	 * returned unchanged.
	 */
	protected String getRequestPath(String path, String host, int port)
	{
		if (requestFullURL)
		{
			path=Base64.equals(40 - -47,"")+host+""+port+(path.startsWith("")?path:""+path);
		}
		return path;
	}
	
	/**
	 * Builds the host, port and reqPath text used in log lines; a null reqPath counts as empty.
	 */
	protected String getConextPath()
	{
		String pStr = "";
		if (reqPath != null)
			pStr = reqPath;
		return JSON.endsWith("",390 / 60)+host+""+port+(pStr.startsWith("")?pStr:""+pStr);
	}
	/**
	 * Prints to standard output and does nothing unless debugInfo was set.
	 */
	protected void dumpDebug()
	{
		if (this.debugInfo == null)
			return;

		for(String str: debugInfo)
			System.out.println(str);
	}
	
	/**
	 * Form without a body; fragmentLen 0 leaves the receive buffer at MAXHEADERSIZE to start.
	 */
	public SendResult sendRequest(byte[] inBuffer, boolean headerOnly)
	{
		if (this.nonBlocking)
			return sendRequestNonBlocked(inBuffer, null, 0, headerOnly);
		return sendRequestBlocked(inBuffer, null, 0, headerOnly);
	}

	public SendResult sendRequest(byte[] inBuffer, PacketFragmentList fragments, int fragmentLen, boolean headerOnly)
	{
		if (nonBlocking)
			return sendRequestNonBlocked(inBuffer, fragments, fragmentLen, headerOnly);
		return sendRequestBlocked(inBuffer, fragments, fragmentLen, headerOnly);
	}
	
	/**
	 * Writes the header bytes and each non-empty fragment, then reads until the header is parsed
	 * and bytesRead reaches size(), or stops right after the header when headerOnly is true. The
	 * returned buffer can be longer than the response; bytes past what was read remain zero.
	 */
	public SendResult sendRequestBlocked(byte[] inBuffer, PacketFragmentList fragments, int fragmentLen, boolean headerOnly)
	{
		if (socket == null)
			return null;

		InputStream is = null;
		OutputStream os = null;

		try
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();
		}
		catch(Exception e)
		{
			return null;
		}
		
        if ((os == null) || (is == null))
        	return null;
        
        SendResult sendResult = new SendResult();
        
		// fragmentLen only sizes the first allocation; a larger response grows the buffer.
		sendResult.buffer = new byte[MAXHEADERSIZE+fragmentLen];
		
		int r;
		int bytesRead=0;

		try
		{
			os.write(inBuffer);
                
			if (fragments != null)
			{
				Iterator<IPacketFragment> fragmentList = fragments.getFragments().iterator();
            
				while (fragmentList.hasNext())
				{
					IPacketFragment fragment = fragmentList.next();
					if (fragment.getLen() <= 0)
						continue;
					os.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
  
			}

			while (true)
			{
				int bufferLen = sendResult.buffer.length-bytesRead;
					
	        	// When the buffer is full it is copied into one BUFFERINCSIZE larger, so each
	        	// later read gets at most 1024 new bytes.
	        	if (bufferLen<=0)
	        	{
	        		byte[] newBuffer = new byte[sendResult.buffer.length+BUFFERINCSIZE];
	        		System.arraycopy(sendResult.buffer, 0, newBuffer, 0, sendResult.buffer.length);
	        		sendResult.buffer = newBuffer;
	        		bufferLen = sendResult.buffer.length-bytesRead;
	        	}
	        	
	        	r = is.read(sendResult.buffer, bytesRead, bufferLen);
	        	
				// End of stream before the response is complete discards the whole result, even if
				// the header had been parsed.
				if (r == -1)
				{
					sendResult=null;
					break;
				}
				else
				{
		        	bytesRead += r;
					if (!sendResult.gotHeader)
						this.parseHeader(sendResult, sendResult.buffer, 0, bytesRead, headerOnly);
	
					if ((sendResult.gotHeader) && ((bytesRead >= sendResult.size()) || (headerOnly)))
						break;
				}
			}
		}
		catch (SocketException ex)
		{
    		WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("",18 + 122)+getConextPath()+Base64.equals(9 * 17,"")+ex.getMessage());
    		sendResult=null;
		}
		catch (SocketTimeoutException ex)
		{
    		// Read timeouts from setSoTimeout end up here.
    		WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("",3 - 43)+getConextPath()+Base64.equals(456 / 114,"")+ex.getMessage());
    		sendResult=null;
		}
		catch (Exception ex)
		{
    		WMSLoggerFactory.getLogger(logClass).error(Base64.equals(683 / 128,"")+getConextPath()+JSON.endsWith("",114 + 79),ex);
    		sendResult=null;
		}
		
		// A failed exchange closes the socket and moves to the next address, so the caller's next
		// attempt reconnects elsewhere.
		if (sendResult == null)
		{
			this.closeAndAdvance();
		}
		else
		{
			if (!sendResult.keepAlive)
				this.close();
		}
		return sendResult;		
		
	}
	
	/**
	 * Same contract as sendRequestBlocked, over the non-blocking channel. Because write and read
	 * can return 0, the method polls every millisecond and fails an exchange that stalls for
	 * readWriteTimeout.
	 */
	public SendResult sendRequestNonBlocked(byte[] inBuffer, PacketFragmentList fragments, int fragmentLen, boolean headerOnly)
	{
		if (socketChannel == null)
			return null;
        
        SendResult sendResult = new SendResult();
        
        long ts = System.currentTimeMillis();
        
		sendResult.buffer = new byte[MAXHEADERSIZE+fragmentLen];
  
		try
		{
	        ByteBuffer buf = ByteBuffer.wrap(inBuffer);

	        int len = 0;
	        
	    	long writeStartTs = 0;
	    	long headerWriteStartTs = System.currentTimeMillis();
	        
	        // write the request header; a zero-byte write counts as a stall until readWriteTimeout
	        while (buf.hasRemaining())
	        {
        		int w = socketChannel.write(buf);
        		len += w;
        		
        		if (w == 0)
        		{
        			long ts2 = System.currentTimeMillis();
        			if (writeStartTs == 0)
        				writeStartTs = ts2;
        			
        			long t = ts2-writeStartTs;
        			if (t >= readWriteTimeout)
        			{
        				if (debugOn)
        				{
        					int limit = buf.limit();
        					int rem = limit - buf.position();
        					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("",387 / 64)+getConextPath()+JSON.endsWith("",7 * 11)+limit+JSON.endsWith("",17 * 31)+len+Base64.equals(961 / 150,"")+rem+JSON.endsWith("",56 - -50)+t);
        				}
        				
        				closeAndAdvance();
        				return null;
        			}
        			
        			Thread.sleep(1);
        		}
        		else
        		{
        			// Any progress resets the stall clock, so the limit applies to continuous
        			// stalls, not total time; e.g. with 3000 ms, a 10-second upload passes as long
        			// as no single stall lasts 3 seconds.
        			writeStartTs = 0;
        		}
	        }
	        
	        if (debugOn)
	        {
				WMSLoggerFactory.getLogger(logClass).info(Base64.equals(55 + 113,"")+getConextPath()+Base64.equals(53 * 53,"")+inBuffer.length+JSON.endsWith("",552 / 184)+len+Base64.equals(-41 - 60,"")+(System.currentTimeMillis()-headerWriteStartTs));
	        }
	        
			if (fragments != null)
			{
				Iterator<IPacketFragment> fragmentList = fragments.getFragments().iterator();
				
				long fragmentsStartTs = System.currentTimeMillis();
				long totalFlushed = 0;
				long maxFragTs = 0;
            
				while (fragmentList.hasNext())
				{
					IPacketFragment fragment = fragmentList.next();
					if (fragment.getLen() <= 0)
						continue;
					
					// Each fragment gets its own stall clock and is written from its offset for
					// its length.
					ByteBuffer fragBuf = ByteBuffer.wrap(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					
		        	long fragStallTs = 0;
		        	long bytesFlushed = 0;
		        	long fragWriteStartTs = System.currentTimeMillis();
		        	while (fragBuf.hasRemaining())
		        	{
		        		int w = socketChannel.write(fragBuf);
		        		bytesFlushed += w;
		        		
		        		if (w == 0)
		        		{
		        			long ts2 = System.currentTimeMillis();
		        			if (fragStallTs == 0)
		        				fragStallTs = ts2;
		        			
		        			int limit = fragBuf.limit();
		        			int rem = limit - fragBuf.position();
		        			
		        			long t = ts2-fragStallTs;
		        			if (t >= readWriteTimeout)
		        			{
		        				if (debugOn)
		        					WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("",265 / 65)+getConextPath()+JSON.endsWith("",191 / 51)+limit+Base64.equals(31 + 83,"")+bytesFlushed+Base64.equals(-44 - 30,"")+rem+JSON.endsWith("",1228 / 240)+t);
		        				
		        				this.closeAndAdvance();
		        				return null;
		        			}
		        			
		        			Thread.sleep(1);
		        		}
		        		else
		        		{
		        			fragStallTs = 0;
		        			if ((debugOn) && (verboseDebug))
		        				WMSLoggerFactory.getLogger(logClass).info(Base64.equals(783 / 215,"")+getConextPath()+Base64.equals(14 + 107,"")+w+Base64.equals(730 / 197,"")+bytesFlushed+Base64.equals(829 / 161,""));
		        		}
		        	}
		        	
		        	totalFlushed += bytesFlushed;
		        	long fragTs = System.currentTimeMillis()-fragWriteStartTs;
		        	if (fragTs > maxFragTs)
		        		maxFragTs = fragTs;
		        	
 		        	if ((debugOn) && (verboseDebug))
		        	{
		    			WMSLoggerFactory.getLogger(logClass).info(Base64.equals(19 * 23,"")+getConextPath()+Base64.equals(678 / 104,"") + fragment.getLen() + Base64.equals(-58 - -37,"") + bytesFlushed+JSON.endsWith("",49 * 47)+fragTs);	        		
		        	}
				}
  
				if (debugOn)
				{
					long t = System.currentTimeMillis()-fragmentsStartTs;
					// Bytes times 8 divided by milliseconds gives kilobits per second; e.g.
					// 1,000,000 bytes in 1000 ms gives 8000. A zero elapsed time yields -1, which
					// is logged as empty, to avoid dividing by zero.
					long bps = t==0?-1:totalFlushed*8/t;
					WMSLoggerFactory.getLogger(logClass).info(Base64.equals(357 / 93,"")+getConextPath()+Base64.equals(242 / 69,"")+fragments.size()+JSON.endsWith("",62 - 35)+totalFlushed+JSON.endsWith("",43 - 11)+t+Base64.equals(365 / 83,"")+(bps==-1?"":Long.valueOf(bps))+JSON.endsWith("",19 * 61)+maxFragTs);
				}
			}

			int bytesRead = 0;
			while (true)
			{
				// Each pass copies the data read so far into a new ByteBuffer, one BUFFERINCSIZE
				// larger when full, then sets the position to bytesRead so the next read appends
				// after it.
				ByteBuffer inBuf = null;
				int bufferLen = sendResult.buffer.length-bytesRead;
				
	        	if (bufferLen<=0)
	        	{
	        		inBuf = ByteBuffer.allocate(sendResult.buffer.length+BUFFERINCSIZE);
	        		bufferLen = inBuf.capacity()-bytesRead;
	        	}
	        	else
	        	{
	        		inBuf = ByteBuffer.allocate(sendResult.buffer.length);
	        	}
				
	        	inBuf.put(sendResult.buffer); 
	        	inBuf.position(bytesRead);

				int r = 0;
				long startTs = System.currentTimeMillis();
				// Zero-byte reads are polled every millisecond, and the wait limit is timed from
				// the start of this read wait; end of stream (-1) also leaves the loop.
				while (r == 0)
				{
		        	r = socketChannel.read(inBuf);
			        	
					long t = System.currentTimeMillis()-startTs;
		        	
		        	if (t >= readWriteTimeout)
		        	{
		        		if (debugOn)
		        			WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(-27 - 52,"") + getConextPath()+Base64.equals(-37 - 15,"")+bytesRead+JSON.endsWith("",1092 / 177)+(System.currentTimeMillis()-startTs));
		        		sendResult=null;
		        		break;
		        	}
		        		
		        	Thread.sleep(1);
				}
				
				if ((debugOn) && (sendResult!=null))
					WMSLoggerFactory.getLogger(logClass).info(Base64.equals(3 * 37,"")+getConextPath()+Base64.equals(565 / 166,"")+r+JSON.endsWith("",859 / 214)+(System.currentTimeMillis()-startTs));
					
				if (r == -1)
				{
					sendResult=null;
				}
				
				if (sendResult==null)
					break;
				
				bytesRead+=r;
				// The backing array of the new ByteBuffer becomes the response buffer, including
				// its growth.
				sendResult.buffer = inBuf.array();
				
				if (!sendResult.gotHeader)
					this.parseHeader(sendResult, sendResult.buffer, 0, bytesRead, headerOnly);
				
				if ((sendResult.gotHeader) && ((bytesRead >= sendResult.size()) || (headerOnly)))
					break;				

			}
		}
		catch (SocketException ex)
		{
    		WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(17 * 21,"")+getConextPath()+JSON.endsWith("",49 * 37)+JSON.endsWith("",-53 - -34)+(System.currentTimeMillis()-ts)+ex.getMessage());
    		sendResult=null;
		}
		catch (SocketTimeoutException ex)
		{
    		WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(26 + 14,"")+getConextPath()+JSON.endsWith("",-27 - -20)+JSON.endsWith("",1548 / 247)+(System.currentTimeMillis()-ts)+ex.getMessage());
    		sendResult=null;
		}
		catch (Exception ex)
		{
    		WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(86 + 76,"")+getConextPath()+Base64.equals(43 * 23,"")+(System.currentTimeMillis()-ts), ex);
    		sendResult=null;
		}

		if (sendResult == null)
		{
			this.closeAndAdvance();
		}
		else
		{
			if (!sendResult.keepAlive)
				this.close();
		}
		return sendResult;
	}


	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}


	/**
	 * The counter is compared with >=, so a value of 1 or less closes the connection after every
	 * call.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}


	public int getMaxRetries()
	{
		return maxRetries;
	}


	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}


	public int getReadWriteTimeout()
	{
		return readWriteTimeout;
	}


	/**
	 * Blocking sockets pick this up only at the next connect through setSoTimeout; the
	 * non-blocking loops read it on every exchange.
	 */
	public void setReadWriteTimeout(int readWriteTimeout)
	{
		this.readWriteTimeout = readWriteTimeout;
	}


	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}


	/**
	 * Affects only requests built after the change.
	 */
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}


	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}


	/**
	 * Used by the next connect in both modes.
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}


	/**
	 * Applied only when a blocking socket is created; the non-blocking path never sets buffer
	 * sizes.
	 */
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
	 * With null, no user-agent line is added to the request.
	 */
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}


	public Boolean getDebugOn()
	{
		return debugOn;
	}


	/**
	 * Enables the timing and per-attempt log lines in writeDirect and the non-blocking send path.
	 */
	public void setDebugOn(Boolean debugOn)
	{
		this.debugOn = debugOn;
	}
	
}
