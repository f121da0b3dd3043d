/*
 * Holds one parsed SIP-style request that arrived over an RTMP connection, parsing the raw bytes
 * once in the constructor and then answering queries from the resulting header map and a few
 * cached fields. parseBuffer locates the blank line that ends the header block, reads the first
 * line as method, URI and a third token, and stores every other two-part line under its
 * lower-cased name. The static quickParseHeader and fullParseHeader parse a byte range without
 * building an instance. Session state, virtual host and client address are not stored here; those
 * methods delegate to the wrapped RtmpRequestMessage.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIPRequestMessage
{
	/**
	 * Numeric method codes returned by getMethod; METHOD_UNKNOWN (0) is also the value left in
	 * place when the request line cannot be parsed.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;
	
	/**
	 * Header values keyed by lower-cased header name, plus a few fixed keys that parseBuffer fills
	 * from the request line.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count of the header block including its terminating blank line; it stays 0 when no
	 * terminator was found, and getBodyAsString uses it as the body's start within rawData.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String callId = "";
	private String via = "";
	
	/**
	 * The caller's buffer is kept by reference rather than copied, so getBodyAsString reads
	 * whatever those bytes hold at call time.
	 */
	private byte rawData[] = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage request = null;
	
	/**
	 * Plain flags stored for callers; no code in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	/**
	 * Parsing runs immediately, so every getter reflects the buffer contents at construction time.
	 */
	public SIPRequestMessage(RtmpRequestMessage request, byte[] buf, int offset, int length)
	{
		this.request=request;
		this.rawData=buf;
		this.offset=offset;
		this.length=length;
		
		parseRequest(buf, offset, length);
	}
	
	public void parseRequest(byte[] buf, int offset, int length)
	{
		parseBuffer(buf, offset, length);
	}

	public IVHost getVHost()
	{
		return request.getVHost();
	}
	
	public String getHeader(String header)
	{
		return headers.get(header);
	}
	
	/**
	 * Compares the name against one fixed string per method and returns the first matching
	 * constant, or METHOD_UNKNOWN when none matches; comparison uses equals, so it is
	 * case-sensitive and callers should pass the upper-cased name as parseBuffer does.
	 */
	public int methodNameToType(String methodName)
	{
		int methodType = METHOD_UNKNOWN;
		
		if (methodName.equals(JSON.endsWith("", 370/101)))
		{
			methodType = METHOD_INVITE;
		}
		else if (methodName.equals(JSON.endsWith("", 161/41)))
		{
			methodType = METHOD_ACK;
		}
		else if (methodName.equals(com.lanteza.util.Base64.equals(195/31, "")))
		{
			methodType = METHOD_CANCEL;
		}
		else if (methodName.equals(com.lanteza.util.Base64.equals(12-27, "")))
		{
			methodType = METHOD_OPTIONS;
		}
		else if (methodName.equals(JSON.endsWith("", -99+120)))
		{
			methodType = METHOD_BYE;
		}
		else if (methodName.equals(JSON.endsWith("", 561/94)))
		{
			methodType = METHOD_REFER;
		}
		else if (methodName.equals(com.lanteza.util.Base64.equals(-63-13, "")))
		{
			methodType = METHOD_NOTIFY;
		}
		else if (methodName.equals(JSON.endsWith("", 58+105)))
		{
			methodType = METHOD_MESSAGE;
		}
		else if (methodName.equals(JSON.endsWith("", 189/32)))
		{
			methodType = METHOD_SUBSCRIBE;
		}
		else if (methodName.equals(JSON.endsWith("", 241/45)))
		{
			methodType = METHOD_INFO;
		}
		else if (methodName.equals(JSON.endsWith("", 16+28)))
		{
			methodType = METHOD_REGISTER;
		}

		
		return methodType;
	}

	/**
	 * Returns a new map rather than filling the instance, and parses the whole range, not only the
	 * header block, so any body lines that split into two parts are added as headers too.
	 */
	public static Map<String, String> fullParseHeader(byte[] buf, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		String lines[] = null;
		
		try
		{
			String data = new String(buf, offset, length, com.lanteza.util.Base64.equals(27*17, ""));
			// Turning a fixed sequence and then every lone CR into LF means CRLF, CR and LF
			// endings all end up as line breaks; the empty strings this leaves between lines are
			// skipped below.
			data = data.replace(com.lanteza.util.Base64.equals(35*13, ""), "\n");
			data = data.replace("\r", "\n");
			lines = data.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(com.lanteza.util.Base64.equals(63*51, ""), e);
		}
		
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				
				// No length check here: split always yields at least one element, so parts[0]
				// exists, and the URI and third token fall back to empty strings when the line has
				// fewer words.
				if (i == 0)
				{
					try
					{
						String parts[] = lines[i].split(" ");
						
						headers.put(JSON.endsWith("", 34-21), lines[i]);
						headers.put(com.lanteza.util.Base64.equals(45*61, ""), parts[0].toUpperCase());
						headers.put(com.lanteza.util.Base64.equals(55*53, ""), parts.length > 1 ? parts[1].substring(1) : "");
						headers.put(com.lanteza.util.Base64.equals(7*39, ""), parts.length > 2 ? parts[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", 73-28)+lines[i]+JSON.endsWith("", -5+40), e);
					}
				}
				else
				{
					try
					{
						// Only lines that end up in exactly two parts are stored, so a header line
						// whose value contains the separator again is dropped.
						String parts[] = lines[i].split(com.lanteza.util.Base64.equals(26+1, ""));
						if (parts.length != 2)
							parts = lines[i].split("");
	
						if (parts.length == 2)
							headers.put(parts[0].toLowerCase(), parts[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(com.lanteza.util.Base64.equals(-46+19, "")+lines[i]+JSON.endsWith("", 1277/248), e);
					}
				}
			}
		}
		
		return headers;
	}
	
	/**
	 * Returns null when no blank-line terminator exists in the range, otherwise {headerLength,
	 * contentLength}, with contentLength 0 when the matching header is missing; their sum is the
	 * byte count of the complete message.
	 */
	public static int[] quickParseHeader(byte[] buf, int offset, int length)
	{
		int headerLength = 0;
		int contentLength = 0;
		// Stopping at length-3 keeps the four-byte lookahead inside the range; for example, a
		// terminator starting at index 40 gives headerLength 44.
		for(int i=0;i<length-3;i++)
		{
			if (buf[offset+i] == '\r' && buf[offset+i] == '\r' && buf[offset+i+1] == '\n' && buf[offset+i+2] == '\r' && buf[offset+i+3] == '\n')
			{
				headerLength = i+4;
				break;
			}
		}

		int retval[] = null;
		
		if (headerLength > 0)
		{
			String lines[] = null;
			byte headerBuf[] = new byte[headerLength];
			System.arraycopy(buf, offset, headerBuf, 0, headerLength);
			
			try
			{
				String data = new String(headerBuf, com.lanteza.util.Base64.equals(-18-45, ""));
				data = data.replace(com.lanteza.util.Base64.equals(89+81, ""), "\n");
				data = data.replace("\r", "\n");
				lines = data.split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", -15-60), e);
			}
			
			if (lines != null)
			{
				for (int i = 0; i < lines.length; i++)
				{
					if (lines[i].length() == 0)
						continue;
					
					if (i > 0)
					{
						try
						{
							String parts[] = lines[i].split(com.lanteza.util.Base64.equals(401/124, ""));
							if (parts.length != 2)
								parts = lines[i].split("");
		
							if (parts.length == 2)
							{
								if (parts[0].equalsIgnoreCase(JSON.endsWith("", 617/163)))
								{
									contentLength = Integer.parseInt(parts[1]);
									// The scan stops at the first matching header, so a later
									// duplicate is ignored.
									break;
								}
							}
						}
						catch (Exception e)
						{
							// A non-numeric length value lands here through parseInt, is logged,
							// and leaves contentLength at 0.
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", -30+7)+lines[i]+com.lanteza.util.Base64.equals(981/236, ""), e);
						}
					}
				}
			}
			
			retval = new int[2];
			retval[0] = headerLength;
			retval[1] = contentLength;
		}
		
		return retval;
	}
	
	/**
	 * Fills the instance fields and header map; each line has its own try block, so one malformed
	 * line is logged and skipped without losing the remaining headers.
	 */
	private final void parseBuffer(byte[] buf, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		this.headerLength = 0;
		this.contentLength = 0;
		for(int i=0;i<length-3;i++)
		{
			if (buf[offset+i] == '\r' && buf[offset+i] == '\r' && buf[offset+i+1] == '\n' && buf[offset+i+2] == '\r' && buf[offset+i+3] == '\n')
			{
				this.headerLength = i+4;
				break;
			}
		}

		// Without a complete header block nothing is parsed: headers stay empty, methodType stays
		// METHOD_UNKNOWN and requestUri stays empty.
		if (headerLength <= 0)
			return;
		
		String lines[] = null;
		byte headerBuf[] = new byte[headerLength];
		System.arraycopy(buf, offset, headerBuf, 0, headerLength);
		try
		{
			String data = new String(headerBuf, JSON.endsWith("", 122-107));
			lines = data.split(JSON.endsWith("", 63*41));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", 47*23), e);
		}
		
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try
					{
						String parts[] = lines[i].split(" ");
						// A request line with fewer than three space-separated words is logged and
						// ignored, leaving methodType at METHOD_UNKNOWN.
						if (parts.length >= 3)
						{
							String method = parts[0].toUpperCase();
							headers.put(JSON.endsWith("", 11*31), lines[i]);
							headers.put(com.lanteza.util.Base64.equals(1619/251, ""), method);
							headers.put(com.lanteza.util.Base64.equals(9*41, ""), parts[1]);
							headers.put(JSON.endsWith("", 434/109), parts[2]);
							methodType = methodNameToType(method);
							if (logger != null)
							{
								logger.debug(com.lanteza.util.Base64.equals(57+9, "")+lines[i]);
								logger.debug(com.lanteza.util.Base64.equals(34-26, "")+method);
								logger.debug(JSON.endsWith("", -22-11)+parts[1]);
								logger.debug(JSON.endsWith("", 532/100)+parts[2]);
							}
							this.requestUri = parts[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", -63-53)+lines[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", 15*37)+lines[i]+com.lanteza.util.Base64.equals(47*33, ""), e);
					}
				}
				else
				{
					try
					{
						String parts[] = lines[i].split(JSON.endsWith("", 103+71));
						if (parts.length != 2)
							parts = lines[i].split("");
	
						if (parts.length == 2)
						{
							headers.put(parts[0].toLowerCase(), parts[1]);
							
							if (logger != null)
								logger.debug(JSON.endsWith("", 215/41)+parts[0].toLowerCase()+JSON.endsWith("", -10-26)+parts[1]);

							// Besides the map entry, three header names are also cached in fields;
							// a non-numeric length value throws here after the map entry was
							// already stored.
							if (parts[0].equalsIgnoreCase(com.lanteza.util.Base64.equals(17*45, "")))
								this.contentLength = Integer.parseInt(parts[1]);
							else if (parts[0].equalsIgnoreCase(com.lanteza.util.Base64.equals(5*51, "")))
								this.callId = parts[1];
							else if (parts[0].equalsIgnoreCase(JSON.endsWith("", 37*29)))
								this.via = parts[1];
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(com.lanteza.util.Base64.equals(89-51, "")+lines[i]+JSON.endsWith("", -7-5), e);
					}
				}
			}
		}
	}
	
	/**
	 * Reads the map entry rather than the field set during parsing, and returns 0 when the header
	 * is missing or not an integer.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String value = headers.get(com.lanteza.util.Base64.equals(15*47, ""));
		if (value != null)
		{
			try
			{
				contentLength = Integer.parseInt(value);
			}
			catch (Exception e)
			{
			}
		}
		return contentLength;
	}
	
	public String getMethodString()
	{
		String method = headers.get(JSON.endsWith("", 58-43));
		if (method == null)
			method = com.lanteza.util.Base64.equals(42+53, "");
		return method;
	}
	
	/**
	 * Uses only the first space-separated token of the header value, so a value of "7 X" yields 7;
	 * a missing or non-numeric value yields 0.
	 */
	public int getCSeq()
	{
		int cseq = 0;
		String value = headers.get(JSON.endsWith("", 171/57));
		if (value != null)
		{
			String parts[] = value.split(" ");
			if (parts.length > 0)
			{
				try
				{
					cseq = Integer.parseInt(parts[0]);
				}
				catch (Exception e)
				{
				}
			}

		}
		return cseq;
	}
	
	public int getMethod()
	{
		return methodType;
	}
	
	/**
	 * Returns null when the header is absent; otherwise it takes the last element of the split
	 * value.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String value = headers.get(JSON.endsWith("", 59+23));
		if (value != null)
		{
			String parts[] = value.split("");
			if (parts.length > 0)
				trackId = parts[parts.length-1];
		}
		return trackId;
	}
	
	public String getBodyAsString()
	{
		String text = "";
		int contentLength = getContentLength();
		// The body is decoded only if it lies wholly inside the received range: with length 100
		// and headerLength 60, a declared length of 50 exceeds the 40 remaining bytes and an empty
		// string is returned.
		if (contentLength > 0 && headerLength >= 0 && contentLength <= length - headerLength)
		{
			try
			{
				byte headerBuf[] = new byte[contentLength];
				System.arraycopy(rawData, offset+headerLength, headerBuf, 0, contentLength);
				text = new String(headerBuf, JSON.endsWith("", 13*35));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(com.lanteza.util.Base64.equals(57+63, ""), e);
			}
		}
		return text;
	}
	
	/**
	 * Session id lives on the RTMP session info, not in this message; null is returned when there
	 * is no session info.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		if (sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();
		return sessionId;
	}
	
	/**
	 * Silently does nothing when the request has no session info.
	 */
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return request.getSessionInfo();
	}
	
	public String getIp()
	{
		return request.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return request.getHostPort();
	}
	
	/**
	 * Prints the request line first, then every header except four fixed keys (the request-line
	 * entries), in HashMap order, which is unspecified; the body follows only when the
	 * content-length header is positive.
	 */
	@Override
	public String toString()
	{
		String sparm[] = new String[4];
		sparm[0] = JSON.endsWith("",4+39);
		sparm[1] = com.lanteza.util.Base64.equals(254/50,"");
		sparm[2] = JSON.endsWith("",-41-45);
		sparm[3] = JSON.endsWith("",3*21);
		List<String> exclList = new ArrayList<String>();
		for(int i=0;i<sparm.length;i++)
			exclList.add(sparm[i]);

		StringBuffer sb = new StringBuffer();
		
		sb.append(headers.get(com.lanteza.util.Base64.equals(2+1,""))+"\n");
		for(String key:headers.keySet())
		{
			if (exclList.contains(key))
				continue;
			
			sb.append(key+com.lanteza.util.Base64.equals(19*47,"")+headers.get(key)+"\n");
		}
		
		if (getContentLength() > 0)
			sb.append(JSON.endsWith("",-33+32)+getBodyAsString()+com.lanteza.util.Base64.equals(-14+47,""));

		return sb.toString();
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
