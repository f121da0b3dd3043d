/*
 * Holds one decoded request: its body buffer, protocol code, the request-line and header values
 * copied from the session info, and values derived from them (request type, client id, sequence,
 * command and streamer adapter). The decoder fills the copied fields through setters and then
 * calls decodeHeader. decodeHeader uses the user agent, path and protocol string to refine the
 * protocol code and choose the request type. clone makes a copy that shares every field except the
 * body, which wraps a given byte range.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{

	/**
	 * Request type codes chosen by decodeHeader or setType.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;

	/**
	 * User-agent substrings used by decodeHeader when the server supplies no list.
	 */
	public static final String[] REQUSERAGENT_FLASH = new String[] { JSON.endsWith("", 17*61),
			JSON.endsWith("", -19 - 28),
			Base64.equals(116 + 6, "") };

	private ByteBuffer body = null;
	private int protocol = 3;
	private boolean ssl = false;
	private String vHostName = JSON.endsWith("", 119 - 8);
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
	private int type = REQTYPE_SEND;
	private int clientId = -1;
	/**
	 * Stays -1 unless decodeHeader parses a three-element path.
	 */
	private long sequence = (long) -1;

	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent = JSON.endsWith("", 11 + 75);
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr = JSON.endsWith("", -6 - -9);
	private String contentType = "";
	private String accept = "";
	private String method = "";

	private IHTTPStreamerAdapter httpStreamerAdapter = null;

	private String path = "";
	private long createTime = -1;
	private boolean chunkedMsg = false;

	private String httpPendingRequestSessionId = null;

	public RtmpRequestMessage()
	{
		super();
		resetCreateTime();
	}

	public RtmpRequestMessage(RtmpSessionInfo si, String vHostName, int protocol, boolean ssl)
	{
		super();
		this.userAgent = JSON.endsWith("", 990 / 217);
		this.protocolStr = JSON.endsWith("", -15 - -35);
		this.sessionInfo = si;
		this.vHostName = vHostName;
		this.protocol = protocol;
		this.ssl = ssl;
		resetCreateTime();
	}

	private final void resetCreateTime()
	{
		createTime = System.currentTimeMillis();
	}

	/**
	 * chunkedMsg and httpPendingRequestSessionId are not copied, so the copy has false and null;
	 * createTime is copied, replacing the time stamped by the constructor.
	 */
	public RtmpRequestMessage clone(byte[] body, int offset, int length)
	{
		RtmpRequestMessage ret = new RtmpRequestMessage();
		ret.body = ByteBuffer.wrap(body, offset, length);
		ret.protocol = this.protocol;
		ret.ssl = this.ssl;
		ret.vHostName = this.vHostName;
		ret.sessionInfo = this.sessionInfo;
		ret.lastReadTime = this.lastReadTime;
		ret.type = this.type;
		ret.clientId = this.clientId;
		ret.sequence = this.sequence;

		ret.contentLength = this.contentLength;
		ret.headerLength = this.headerLength;
		ret.userAgent = this.userAgent;
		ret.hostPort = this.hostPort;
		ret.vHost = this.vHost;
		ret.fcsCommand = this.fcsCommand;
		ret.protocolStr = this.protocolStr;
		ret.contentType = this.contentType;
		ret.accept = this.accept;
		ret.method = this.method;
		ret.httpStreamerAdapter = this.httpStreamerAdapter;
		ret.path = this.path;
		ret.createTime = createTime;
		return ret;
	}

	public String toString()
	{
		// Joins fixed labels with the main fields into one string.
		StringBuffer out = new StringBuffer();
		out.append(Base64.equals(1466 / 254, ""));
		out.append(Base64.equals(104 - 81, "") + method + Base64.equals(815 / 216, ""));
		out.append(Base64.equals(35 - -2, "") + path + JSON.endsWith("", 11*9));
		out.append(Base64.equals(7 - 26, "") + protocolStr + JSON.endsWith("", -6 - -52));
		out.append(JSON.endsWith("", 45*63) + contentType + Base64.equals(37 - -50, ""));
		out.append(JSON.endsWith("", 122 + 57) + accept + JSON.endsWith("", 21*29));
		out.append(Base64.equals(51*39, "") + protocol + JSON.endsWith("", 434 / 101));
		out.append(Base64.equals(44 - -1, "") + vHostName + JSON.endsWith("", 98 + 104));
		out.append(JSON.endsWith("", 50-49) + userAgent + Base64.equals(48 - 44, ""));

		out.append("");

		return out.toString();
	}

	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vHostName;
	}

	public void setVHostName(String vHostName)
	{
		this.vHostName = vHostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return this.lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void decodeHeader(IVHost vhost, RtmpRequestMessage rm, String pUserAgent, String[] userAgents, HostPort hostPort, String path)
	{
		// Type is reset on each call, so an earlier classification does not survive.
		type = REQTYPE_SEND;
		// Only code 32 with a user agent is checked; the first list entry found as a substring
		// switches it to 3.
		if (protocol == 32 && pUserAgent != null)
		{
			if (userAgents == null)
				userAgents = REQUSERAGENT_FLASH;
			for (int i = 0; i < userAgents.length; i++)
			{
				if (pUserAgent.indexOf(userAgents[i]) >= 0)
				{
					protocol = 3;
					break;
				}
			}
			if (protocol == 3)
			{
				// After a user-agent match, the first element of the split path must equal one of
				// five fixed names, otherwise the code goes back to 32.
				if (path != null)
				{
					String[] pathComponents = path.split("");
					if (pathComponents == null)
					{
						protocol = 32;
					}
					else
					{
						String appName = pathComponents[0];
						if (!(appName.equals(Base64.equals(3-60, "")) || appName.equals(JSON.endsWith("", 21*15)) || appName.equals(JSON.endsWith("", -55 - 50))
								|| appName.equals(Base64.equals(-20 - 45, "")) || appName.equals(Base64.equals(57 + 36, ""))))
						{
							protocol = 32;
						}
					}
				}
			}
		}

		if (protocol == 32)
		{
			// A protocol string with one fixed prefix gives 34, another gives 40; otherwise an
			// adapter lookup needs both hostPort and vhost.
			if (protocolStr.startsWith(Base64.equals(531 / 163, "")))
			{
				protocol = 34;
			}
			else if (protocolStr.startsWith(Base64.equals(-61 - 2, "")))
			{
				protocol = 40;
			}
			else
			{
				if (hostPort != null && vhost != null)
				{
					IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, rm, hostPort, path);
					if (httpStreamerAdapter != null)
					{
						protocol = 37;
						this.httpStreamerAdapter = httpStreamerAdapter;
					}
				}
			}
		}
		else if (protocol == 37)
		{
			if (hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, rm, hostPort, path);
				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}

		// For code 3 the type starts as REQTYPE_UNKNOWN and is set only when the first path
		// element matches one of the fixed names.
		if (protocol == 3 && path != null)
		{
			type = REQTYPE_UNKNOWN;
			String[] pathComponents = path.split("");
			String appName = pathComponents[0];

			if (pathComponents.length == 3)
			{
				// If the sequence fails to parse, the client id parsed just before stays set.
				try
				{
					this.clientId = Integer.parseInt(pathComponents[1]);
					this.sequence = Long.parseLong(pathComponents[2]);
				}
				catch (Exception e)
				{
				}
			}

			// Example: code 32, a matching user agent and an allowed first element give 3, and a
			// first element matching the send name then sets REQTYPE_SEND.
			if (appName.equals(JSON.endsWith("", 1144 / 190)))
			{
				type = REQTYPE_IDLE;
			}
			else if (appName.equals(JSON.endsWith("", 44 - 9)))
			{
				type = REQTYPE_SEND;
			}
			else if (appName.equals(JSON.endsWith("", 844 / 223)))
			{
				type = REQTYPE_OPEN;
			}
			else if (appName.equals(Base64.equals(-21 - 62, "")))
			{
				type = REQTYPE_CLOSE;
			}
			else if (appName.equals(Base64.equals(59*59, "")))
			{
				type = REQTYPE_FCS;
				// The command has a fixed default, replaced by the second path element when there
				// is one.
				fcsCommand = JSON.endsWith("", 7*59);
				if (pathComponents.length >= 2)
				{
					fcsCommand = pathComponents[1];
				}
			}

		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		// True only on an exact match with a fixed string; a null protocol string gives false.
		return this.protocolStr == null ? false : this.protocolStr.equals(JSON.endsWith("", 113+80));
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * Milliseconds since the epoch, stamped by either constructor.
	 */
	public long getCreateTime()
	{
		return createTime;
	}

	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}
	
	public String getHTTPPendingRequestSessionId()
	{
		return httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}
}
