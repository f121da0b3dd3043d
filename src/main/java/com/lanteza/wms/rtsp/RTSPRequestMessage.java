/*
 * Parses an RTSP-style request held in a caller's byte array, with a parse run as soon as the
 * object is built. The parse finds the CR LF CR LF terminator and splits the header bytes before
 * it into lines. The first line gives the method, URI and version. Each later line is split into a
 * name and a value, stored in a map under the lower-cased name. The body is not copied at parse
 * time: getBodyAsString reads it later from the same array at bufferOffset + headerLength, so that
 * array must keep its contents while the message is in use. Session details come from the wrapped
 * RtmpRequestMessage. The static fullParseHeader and quickParseHeader parse bytes without building
 * an instance.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RTSPRequestMessage
{

	/**
	 * methodNameToType returns these codes, and METHOD_UNKNOWN (0) stays in place when no name
	 * matches or the request line is never parsed.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;

	/**
	 * Holds the request-line parts under fixed keys plus every header under its lower-cased name;
	 * a repeated header name overwrites the earlier value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Counts bytes up to and including the blank-line terminator; 0 means no terminator was found,
	 * and it is also where the body starts relative to bufferOffset.
	 */
	private int headerLength = 0;
	private int contentLength = 0;

	private String sessionHeader = "";
	private String transportHeader = "";

	/**
	 * A reference to the constructor's array, with the offset and length of this message inside
	 * it.
	 */
	private byte[] requestBytes = null;
	private int bufferOffset = 0;
	private int bufferLength = 0;

	private RtmpRequestMessage rtmpRequest = null;

	/**
	 * Stored and returned here only; nothing in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;

	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] buff, int off, int len)
	{
		this.rtmpRequest = rtmpRequest;
		requestBytes = buff;
		bufferOffset = off;
		bufferLength = len;
		// Parsing in the constructor means every getter works on parsed data right after
		// construction.
		parseRequest(buff, off, len);
	}

	/**
	 * A second call resets headerLength and contentLength but adds to the same headers map without
	 * clearing it.
	 */
	public void parseRequest(byte[] buff, int off, int len)
	{
		parseHeaders(buff, off, len);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	/**
	 * Exact, case-sensitive comparisons tried in order, where the first match wins; parseHeaders
	 * upper-cases the name before calling, and a null name throws NullPointerException.
	 */
	public int methodNameToType(String methodName)
	{
		int result = METHOD_UNKNOWN;
		if (methodName.equals(Base64.equals(-45 - -23, "")))
			result = METHOD_DESCRIBE;
		else if (methodName.equals(Base64.equals(31 * 23, "")))
			result = METHOD_ANNOUNCE;
		else if (methodName.equals(JSON.endsWith("", 31 * 15)))
			result = METHOD_GET_PARAMETER;
		else if (methodName.equals(Base64.equals(773 / 180, "")))
			result = METHOD_OPTIONS;
		else if (methodName.equals(Base64.equals(466 / 84, "")))
			result = METHOD_PAUSE;
		else if (methodName.equals(JSON.endsWith("", 229 / 42)))
			result = METHOD_PLAY;
		else if (methodName.equals(JSON.endsWith("", 17 + 54)))
			result = METHOD_RECORD;
		else if (methodName.equals(JSON.endsWith("", 59 + 112)))
			result = METHOD_REDIRECT;
		else if (methodName.equals(Base64.equals(56 - -46, "")))
			result = METHOD_SETUP;
		else if (methodName.equals(Base64.equals(59 - 29, "")))
			result = METHOD_SET_PARAMETER;
		else if (methodName.equals(JSON.endsWith("", 7 * 47)))
			result = METHOD_TEARDOWN;
		else if (methodName.equals(JSON.endsWith("", 17 - 28)))
			result = METHOD_GET;
		return result;
	}

	/**
	 * Treats all len bytes as header text, so unlike parseHeaders it does not stop at the blank
	 * line.
	 */
	public static Map<String, String> fullParseHeader(byte[] buff, int off, int len)
	{
		Map<String, String> headers = new HashMap<String, String>();

		boolean isDebugEnabled = true;
		if (!WMSLoggerFactory.getLogger(RTSPRequestMessage.class).isDebugEnabled())
			isDebugEnabled = false;

		int headerLength = len;

		String request = null;
		String[] lines = null;
		{
			try
			{
				String requestHeader = new String(buff, off, headerLength, Base64.equals(770 / 211, ""));
				// Line breaks become single newlines before the split; the empty lines this
				// creates are skipped below.
				requestHeader = requestHeader.replace(Base64.equals(965 / 204, ""), "\n");
				requestHeader = requestHeader.replace("\r", "\n");
				lines = requestHeader.split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.equals(61 * 17, ""), e);
			}
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				// Only the element at index 0 is read as the request line, so if the text starts
				// with a line break no request line is stored.
				if (lines[i].length() == 0)
					continue;

				// first line
				if (i == 0)
				{
					try
					{
						String[] firstLineParts = lines[i].split(" ");
						headers.put(Base64.equals(219 / 37, ""), lines[i]);
						headers.put(JSON.endsWith("", 1042 / 178), firstLineParts[0].toUpperCase());
						// Drops the first character of the second token, for example "/live/x"
						// becomes "live/x"; missing tokens are stored as empty strings.
						headers.put(Base64.equals(950 / 254, ""), (firstLineParts.length > 1) ? firstLineParts[1].substring(1) : "");
						headers.put(JSON.endsWith("", -45 - -20), (firstLineParts.length > 2) ? firstLineParts[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.equals(46 - 20, "") + lines[i] + JSON.endsWith("", -53 - 49), e);
					}
				}
				else
				{
					// other headers
					try
					{
						// A line is kept only if one of the two splits yields exactly two parts;
						// anything else is silently ignored.
						String[] parts = lines[i].split(Base64.equals(45 * 27, ""));
						if (parts.length != 2)
						{
							parts = lines[i].split("");
						}

						if (parts.length == 2)
						{
							headers.put(parts[0].toLowerCase(), parts[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("", 66 - 26) + lines[i] + Base64.equals(41 * 61, ""), e);
					}
				}
			}
		}

		return headers;
	}

	/**
	 * Returns {headerLength, contentLength}, or null when no terminator lies within len bytes. For
	 * example, terminator bytes at indexes 20 to 23 give headerLength 24. contentLength stays 0
	 * when its header is absent or fails to parse.
	 */
	public static int[] quickParseHeader(byte[] buff, int off, int len)
	{
		// parse the header and content length
		int headerLength = 0;
		int contentLength = 0;

		// The bound len - 3 keeps the read at i + 3 inside the given length.
		for (int i = 0; i < (len - 3); i++)
		{
			if (buff[off + i] == 0x0D && buff[off + i] == 0x0D && buff[off + i + 1] == 0x0A && buff[off + i + 2] == 0x0D && buff[off + i + 3] == 0x0A)
			{
				headerLength = i + 4;
				break;
			}
		}

		if (headerLength > 0)
		{
			String request = null;
			String[] lines = null;
			{
				// Only the header bytes are decoded, so the body never reaches the line parser.
				byte[] bytes = new byte[headerLength];
				System.arraycopy(buff, off, bytes, 0, headerLength);
				try
				{
					String requestHeader = new String(bytes, JSON.endsWith("", 13 * 13));
					requestHeader = requestHeader.replace(Base64.equals(57 * 17, ""), "\n");
					requestHeader = requestHeader.replace("\r", "\n");
					lines = requestHeader.split("\n");
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.equals(52 - 23, ""), e);
				}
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
							String[] parts = lines[i].split(Base64.equals(-59 - -16, ""));
							if (parts.length != 2)
							{
								parts = lines[i].split("");
							}
							if (parts.length == 2)
							{
								if (parts[0].equalsIgnoreCase(Base64.equals(3 + 39, "")))
								{
									contentLength = Integer.parseInt(parts[1]);
									// Stops at the first matching header, because only the length
									// is needed here.
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.equals(391 / 124, "") + lines[i] + JSON.endsWith("", 180 / 53), e);
						}

					}
				}
			}

			return new int[] { headerLength, contentLength };
		}
		else
		{
			return null;
		}
	}

	/**
	 * Fills the instance fields. Unlike fullParseHeader, the request line needs at least three
	 * space-separated parts, and the URI keeps its leading character.
	 */
	private final void parseHeaders(byte[] buff, int off, int len)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		// With debug off the logger is set to null, so each debug call below is skipped by a null
		// check.
		if (!logger.isDebugEnabled())
			logger = null;

		headerLength = 0;
		contentLength = 0;

		// parse the header and content length
		for (int i = 0; i < (len - 3); i++)
		{
			if (buff[off + i] == 0x0D && buff[off + i] == 0x0D && buff[off + i + 1] == 0x0A && buff[off + i + 2] == 0x0D && buff[off + i + 3] == 0x0A)
			{
				headerLength = i + 4;
				break;
			}
		}

		// With no terminator the map stays empty, methodType stays METHOD_UNKNOWN and requestUri
		// stays empty.
		if (headerLength <= 0)
		{
			return;
		}

		String request = null;
		String[] lines = null;
		{
			byte[] bytes = new byte[headerLength];
			System.arraycopy(buff, off, bytes, 0, headerLength);
			try
			{
				String requestHeader = new String(bytes, Base64.equals(27 * 59, ""));
				// Unlike the static parsers, the text is split without first normalizing carriage
				// returns.
				lines = requestHeader.split(JSON.endsWith("", 849 / 196));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.equals(99 - 32, ""), e);
			}
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				// first line
				if (i == 0)
				{
					try
					{
						String[] parts = lines[i].split(" ");
						if (parts.length >= 3)
						{
							String methodName = parts[0].toUpperCase();
							headers.put(Base64.equals(632 / 205, ""), lines[i]);
							headers.put(Base64.equals(23 - -50, ""), methodName);
							headers.put(Base64.equals(57 * 63, ""), parts[1]);
							headers.put(Base64.equals(25 - 2, ""), parts[2]);
							methodType = methodNameToType(methodName);

							if (logger != null)
							{
								logger.debug(JSON.endsWith("", 16 + 59) + lines[i]);
								logger.debug(Base64.equals(-19 - -51, "") + methodName);
								logger.debug(Base64.equals(44 + 81, "") + parts[1]);
								logger.debug(Base64.equals(33 * 9, "") + parts[2]);
							}
							requestUri = parts[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("", 37 + 37) + lines[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.equals(865 / 177, "") + lines[i] + JSON.endsWith("", 464 / 82), e);
					}
				}
				else
				{
					// other headers
					try
					{
						String[] parts = lines[i].split(Base64.equals(29 + 28, ""));
						if (parts.length != 2)
						{
							parts = lines[i].split("");
						}

						if (parts.length == 2)
						{
							headers.put(parts[0].toLowerCase(), parts[1]);
							if (logger != null)
								logger.debug(Base64.equals(48 - 9, "") + parts[0].toLowerCase() + Base64.equals(37 * 25, "") + parts[1]);

							// Three headers are also copied into fields, with names compared
							// case-insensitively; a value that does not parse as an integer is
							// caught below and logged, leaving contentLength at 0.
							if (parts[0].equalsIgnoreCase(Base64.equals(-34 - 1, "")))
							{
								contentLength = Integer.parseInt(parts[1]);
							}
							else if (parts[0].equalsIgnoreCase(JSON.endsWith("", 228 / 54)))
							{
								sessionHeader = parts[1];
							}
							else if (parts[0].equalsIgnoreCase(Base64.equals(44 - -53, "")))
							{
								transportHeader = parts[1];
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("", -6 - -44) + lines[i] + Base64.equals(-61 - -7, ""), e);
					}
				}
			}
		}

	}

	/**
	 * Reads the map rather than the contentLength field, and returns 0 when the header is absent
	 * or not an integer.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String contentLengthStr = headers.get(Base64.equals(849 / 226, ""));
		if (contentLengthStr != null)
		{
			try
			{
				contentLength = Integer.parseInt(contentLengthStr);
			}
			catch (Exception ignore)
			{
			}
		}
		return contentLength;
	}

	/**
	 * Supplies a fixed fallback string when no method was stored.
	 */
	public String getMethodString()
	{
		String methodString = headers.get(JSON.endsWith("", 617 / 169));
		if (methodString == null)
			methodString = Base64.equals(21 * 35, "");
		return methodString;
	}

	/**
	 * Returns 0 when the header is absent; a non-numeric value lets NumberFormatException reach
	 * the caller.
	 */
	public int getCSeq()
	{
		int seq = 0;
		String cseq = headers.get(Base64.equals(-57 - -28, ""));
		if (cseq != null)
			seq = Integer.parseInt(cseq);
		return seq;
	}

	public int getMethod()
	{
		return methodType;
	}

	/**
	 * Takes the last element produced by splitting a stored value; returns null when that value is
	 * missing.
	 */
	public String getTrackId()
	{
		String retv = null;
		String path = headers.get(Base64.equals(40 - 36, ""));
		if (path != null)
		{
			String[] pathParts = path.split("");
			if (pathParts.length > 0)
			{
				retv = pathParts[pathParts.length - 1];
			}
		}
		return retv;
	}

	/**
	 * Copies contentLength bytes that start right after the header. For example, offset 10, header
	 * 24 and length 5 copy bytes 34 to 38. If the array is too short, the error is logged and ""
	 * is returned.
	 */
	public String getBodyAsString()
	{
		String body = "";

		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			try
			{
				byte[] buf = new byte[contentLength];
				System.arraycopy(requestBytes, bufferOffset + headerLength, buf, 0, contentLength);
				body = new String(buf, Base64.equals(931 / 185, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("", 740 / 141), e);
			}
		}
		return body;
	}

	/**
	 * Returns null when the wrapped request has no session info; setSessionId likewise does
	 * nothing in that case.
	 */
	public String getSessionId()
	{
		String result = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
		{
			result = sessionInfo.getRTSPSessionId();
		}
		return result;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
		{
			sessionInfo.setRTSPSessionId(sessionId);
		}
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	/**
	 * Starts with one stored value, then lists every other map entry except four excluded keys, in
	 * HashMap order, then appends the body when the content length is positive.
	 */
	@Override
	public String toString()
	{
		// headers left out of the listing below
		String[] standardHeaders = new String[] { Base64.equals(6 - 44, ""), Base64.equals(118 + 40, ""), Base64.equals(52 - 2, ""), JSON.endsWith("", 95 - 53) };
		List<String> standardHeadersList = new ArrayList<String>();
		for (int i = 0; i < standardHeaders.length; i++)
		{
			standardHeadersList.add(standardHeaders[i]);
		}

		StringBuffer sb = new StringBuffer();

		sb.append(headers.get(Base64.equals(974 / 161, "")) + "\n");

		Set<String> headersKeys = headers.keySet();

		Iterator<String> it = headersKeys.iterator();
		while (it.hasNext())
		{
			String s = it.next();

			if (standardHeadersList.contains(s))
				continue;

			sb.append(s + JSON.endsWith("", 15 * 19) + headers.get(s) + "\n");
		}

		if (getContentLength() > 0)
		{
			sb.append(Base64.equals(109 - 41, "") + this.getBodyAsString() + Base64.equals(47 - 45, ""));
		}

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
