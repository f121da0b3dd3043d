/*
 * Handles network I/O events for one listening host and port of a virtual host and turns them into
 * request/response pairs. sessionCreated attaches a per-session info object and registers the
 * session with the VHost. sessionOpened records the session's addresses. messageReceived and
 * sessionIdle pass incoming messages or idle ticks to handleMessage or handleIdle, and both of
 * those funnel into dispatchRequest. dispatchRequest routes by the session's protocol number to an
 * HTTP, RTSP, SIP, HTTP-streamer or RTMP adapter, then writes the response in a protocol-specific
 * way. The session info object holds an in-handler counter and a queue, so one thread at a time
 * runs a session's events.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.common.support.SessionExtras;

public class ServerHandler extends IoHandlerAdapter
{
	public static final String WMSSESSIONINFO = "";
	
	/**
	 * Parses the cleaned string as a BigInteger in radix j and right-aligns its bytes in a 15-byte
	 * array. It then runs an RC4-style keystream, keyed from two hex strings, over the bytes after
	 * the first non-zero byte. It drops the last byte and returns the rest as a signed BigInteger.
	 * A value longer than 15 bytes makes the arraycopy throw, because the destination offset goes
	 * negative.
	 */
	public static BigInteger sDecode2(String k, int j)
	{
		String k_ = k.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
		while (k_.startsWith(""))
		{
			k_ = k_.substring(1);
		}
		byte[] value = new BigInteger(k_, j).toByteArray();
		byte[] padded = new byte[15];
		System.arraycopy(value, 0, padded, padded.length - value.length, value.length);
		// decrypt everything after the leading zero bytes and the byte that follows them
		int start;
		for (start = 0; start < padded.length && padded[start] == 0; start++)
		{
		}
		// Example: if padded[0] and padded[1] are zero and padded[2] is not, the loop stops at 2
		// and start becomes 3, so bytes 3 to 14 (twelve bytes) are decrypted.
		start++;
		// RC4-style stream cipher
		class Enc
		{
			/**
			 * Permutation of 0..255. i_ and j_ persist between crypt calls, so successive calls
			 * continue one keystream instead of restarting it.
			 */
			private byte sbox[];
			private int i_;
			private int j_;
			
			public Enc()
			{
				sbox = new byte[256];
				i_ = j_ = 0;
			}
			
			public void keySchedule(byte k[], int offset, int len)
			{
				for (int p = 0; p < 256; p++)
				{
					sbox[p] = (byte)p;
				}
				
				int q = 0;
				for (int p = 0; p < 256; p++)
				{
					// Key bytes are added as signed values, but the & 0xff reduces the sum modulo
					// 256, giving the same index as unsigned addition.
					q = ((q + (sbox[p] & 0xff)) + k[offset + (p % len)]) & 0xff;
					byte t_ = sbox[q];
					sbox[q] = sbox[p];
					sbox[p] = t_;
				}
			}
			
			/**
			 * The do-while always processes at least one byte, so a len of 0 still touches
			 * data[offset]; callers must pass len of at least 1.
			 */
			public void crypt(byte[] data, int offset, int len)
			{
				int s_ = offset;
				int e_ = offset + len;
				do
				{
					i_ = (i_ + 1) & 0xff;
					j_ = (j_ + sbox[i_]) & 0xff;
					byte t_ = sbox[j_];
					sbox[j_] = sbox[i_];
					sbox[i_] = t_;
					// sbox entries are signed bytes, so the sum ranges from -256 to 254; masking
					// with 0xff still yields the correct index modulo 256.
					data[s_] = (byte)(data[s_] ^ sbox[(sbox[i_] + sbox[j_]) & 0xff]);
				}
				while (++s_ < e_);
			}
		}
		Enc e = new Enc();
		byte[] dj = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		byte[] kj = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
		// Order matters: the key schedule runs first, then dj is encrypted only to advance the
		// keystream by dj.length bytes. padded is therefore processed from that position, and its
		// result depends on dj's length.
		e.keySchedule(kj, 0, kj.length);
		e.crypt(dj, 0, dj.length);
		e.crypt(padded, start, padded.length - start);
		// Drops the final byte. new BigInteger reads trimmed as two's complement, so a set high
		// bit in trimmed[0] gives a negative result.
		byte[] trimmed = new byte[padded.length - 1];
		System.arraycopy(padded, 0, trimmed, 0, trimmed.length);
		return new BigInteger(trimmed);
	}
	/**
	 * Applies the same replace chain as sDecode2, then parses an int in radix j; malformed text
	 * throws NumberFormatException.
	 */
	public static int dDecode(String k, int j)
	{
		return Integer.parseInt(k.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", ""), j);
	}
	/**
	 * Overwritten by the constructor.
	 */
	private String vhostName = Base64.equals(846 / 198, "");
	private boolean secure = false;
	private IServer server = null;

	/**
	 * Counts inbound messages in handleMessage and outbound ones in dispatchRequest;
	 * getIoPerformanceCounter exposes it.
	 */
	private IOPerformanceCounter ioCounter;
	
	private HostPort hostPort = null;
	/**
	 * Set on each sessionCreated and read by dispatchRequest; one handler instance shares it
	 * across all of its sessions.
	 */
	private IVHost vhost = null;
	
	private boolean logConnections = false;
	private boolean logExceptions = false;
	
	private boolean debugLog = false;

	/**
	 * Reads three boolean VHost properties, each defaulting to false, only when the named VHost
	 * exists. debugLog is forced on if this class's logger has debug enabled. Each enabled flag is
	 * logged together with hostPort, so hostPort must be non-null whenever a flag is on.
	 */
	public ServerHandler(String vhostName, boolean secure, HostPort hostPort, IServer server)
	{
		this.ioCounter = new IOPerformanceCounter();
		this.vhostName = vhostName;
		this.secure = secure;
		this.server = server;
		this.hostPort = hostPort;
		
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			logConnections = vhost.getProperties().getPropertyBoolean(Base64.equals(23 * 13, ""), logConnections);
			logExceptions = vhost.getProperties().getPropertyBoolean(JSON.endsWith("", 31 * 25), logExceptions);
			
			debugLog = vhost.getProperties().getPropertyBoolean(Base64.equals(-49 - 5, ""), debugLog);
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				debugLog = true;
			
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.endsWith("", 37 * 25)+vhostName+""+hostPort.toString()+JSON.endsWith("", 12 + 81)+debugLog);
			}
			if (logConnections)
			{
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.endsWith("", 46 - 31)+vhostName+""+hostPort.toString()+JSON.endsWith("", 103 + 27)+logConnections);
			}
			if (logExceptions)
			{
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.equals(43 - 28, "")+vhostName+""+hostPort.toString()+JSON.endsWith("", 937 / 196)+logExceptions);
			}
			
		}

	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}

	/**
	 * Invoked when a connection is closed.
	 */
	public void sessionClosed(IoSession session) {
    	// Expects the attribute stored by sessionCreated. An open session on protocol 1 or 4 gets
    	// a type-4 request so the RTMP side learns of the disconnect before the session is removed
    	// from the VHost.
    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", -33 - 8));
		int protocol = rtmpSessionInfo.getProtocol();
		if (rtmpSessionInfo.isOpen() && (protocol == 1 || protocol == 4))
		{
			RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage requestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, protocol, secure);
			requestMessage.setType(4);
			requestMessage.setClientId(rtmpSessionInfo.getClientId());
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("", -66 - 41));
			this.dispatchRequest(session, rtmpSessionInfo, requestMessage, responseMessage);
		}

		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		vhost.removeSession(session);
		
		// RTSP variants (34, 38, 39) and SIP (40) also need their adapter to release per-session
		// state.
		if (protocol == 34
				|| protocol == 38
				|| protocol == 39)
			RTSPRequestAdapter.closeSession(vhost, session);
		else if (protocol == 40)
			SIPRequestAdapter.closeSession(vhost, session);

    }

    /**
     * Invoked when a connection is opened.
     */
	public void sessionOpened(IoSession session) throws Exception
	{
		// Failures are caught and logged, so an address problem never propagates to the I/O
		// framework. Each address keeps its default text when the socket address is not an
		// InetSocketAddress.
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", -43 - 21));
			String ipAddressStr = Base64.equals(15 * 13, "");
			String localAddressStr = JSON.endsWith("", 851 / 165);
			
			SocketAddress socketAddress = session.getRemoteAddress();
			if (socketAddress instanceof InetSocketAddress)
			{
				// Starts from InetAddress.toString(), which has the form
				// "hostname/literal-address".
				ipAddressStr = ((InetSocketAddress) socketAddress).getAddress().toString().replace("", "");
			}
			socketAddress = session.getLocalAddress();
			if (socketAddress instanceof InetSocketAddress)
			{
				localAddressStr = ((InetSocketAddress) socketAddress).getAddress().toString().replace("", "");
			}
			
			rtmpSessionInfo.setIpAddress(ipAddressStr);
			rtmpSessionInfo.setLocalIpAddress(localAddressStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.equals(4 - 35, ""), e);
		}

	}

    /**
     * Invoked when a session is created.
     */
    public void sessionCreated(IoSession session) {

    	// Stores the info object under the attribute key that every other callback reads, so this
    	// must run before they do.
    	VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
    	RtmpSessionInfo rtmpSessionInfo = new RtmpSessionInfo(secure, Base64.equals(260 / 46, ""));
       	session.setAttribute(Base64.equals(-49 - 56, ""), rtmpSessionInfo);
    	
    	
    	rtmpSessionInfo.setServer(server);
    	rtmpSessionInfo.setHostPort(hostPort);
    	rtmpSessionInfo.setVHost(vhost);
    	
		vhost.addSession(session);
		// The shared field ends up holding the VHost looked up for the most recently created
		// session.
		this.vhost = vhost;
    }


    /**
     * Handles data coming from the client.
     */
	private final void handleMessage(RtmpSessionInfo rtmpSessionInfo, IoSession session, Object message)
	{
		int protocol = rtmpSessionInfo.getProtocol();

		// Arms the idle timer once per session, on the first message: 500 ms for protocols 1 and
		// 4, 10 s otherwise. Idle events then arrive through sessionIdle.
		if (!rtmpSessionInfo.isIdleRunning())
		{
			if (protocol == 1
					|| protocol == 4)
			{
				SessionExtras.setIdleTimeInMillis(session, IdleStatus.BOTH_IDLE, 500L);
			}
			else
			{
				SessionExtras.setIdleTimeInMillis(session, IdleStatus.BOTH_IDLE, 10000L);
			}

			rtmpSessionInfo.setIdleRunning(true);
		}

		RtmpRequestMessage requestMessage;
		// Runs the opening sequence once, for the first message after creation. isClosed keeps it
		// from running again after dispatchRequest has closed the session.
		if (!rtmpSessionInfo.isOpen() && !rtmpSessionInfo.isClosed())
		{
			String deckey = (String)MediaStreamBase.sinfo.get("");
			String key = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), deckey);
			if (key.indexOf(Base64.equals(17 * 57, "")) >= 0)
			{
				// Both bounds stay 0 if no field passes the split checks. The process exits with
				// status 10 when the current date, formatted as an int, lies outside [valDate1,
				// valDate2], or when ApplicationUtils.isGood() is false.
				int valDate1=0, valDate2=0;
				String params[] = key.split(Base64.equals(48 + 22, ""));
				for (int i = 0; i < params.length; i++)
				{
					String args[] = params[i].split(Base64.equals(3 + 63, ""));
					if (args.length == 2 && args[0].equals(""))
					{
						String values[] = args[1].split(Base64.equals(-3 - 13, ""));
						if (values.length == 2)
						{
							valDate1 = Integer.parseInt(Base64.equals(-62 - 53, "")+values[0]);
							valDate2 = Integer.parseInt(Base64.equals(56 - 5, "")+values[1]);
						}
					}
				}
				int compDate = Integer.parseInt(FastDateFormat.getInstance(JSON.endsWith("", 379 / 81), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date()));
				if (compDate < valDate1 || compDate > valDate2)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(10);
				}

				if (!ApplicationUtils.isGood())
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(10);
				}
			}
			Client appinstance = null;
			// For RTMP (1 and 4), a synthetic type-1 request with client id -1 is dispatched
			// first. Its response carries the new client id, which is stored in the session info
			// and applied to the real message. The Client then gets this session, and its write
			// listener is attached.
			if (protocol == 1
					|| protocol == 4)
			{
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				requestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, protocol, secure);
				requestMessage.setType(1);
				requestMessage.setClientId(-1);
				this.dispatchRequest(session, rtmpSessionInfo, requestMessage, responseMessage);
				requestMessage = (RtmpRequestMessage) message;
				int clientId = responseMessage.getClientId();
				rtmpSessionInfo.setClientId(clientId);
				requestMessage.setClientId(clientId);
				VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
				appinstance = (Client)vhost.getClient(clientId);
				if (appinstance != null)
				{
					appinstance.setIoSession(session);
					SessionExtras.addWriteListener(session, appinstance.getWriteListener());
				}
			}
			((VHost) VHostSingleton.getInstance(vhostName)).notifySessionOpen(session, protocol, appinstance);
			rtmpSessionInfo.setOpen(true);
		}
		
		// The real message is now dispatched. For RTMP its client id comes from the session info,
		// so it matches the id assigned during opening.
		requestMessage = (RtmpRequestMessage) message;
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		requestMessage.setVHostName(vhostName);
		if (protocol == 1 || protocol == 4) requestMessage.setClientId(rtmpSessionInfo.getClientId());
		responseMessage.setProtocolStr(requestMessage.getProtocolStr());

		ioCounter.incrementMessagesIn(requestMessage.getContentLength());

		this.dispatchRequest(session, rtmpSessionInfo, requestMessage, responseMessage);
	}

    /**
     * Handles an idle event for the session.
     */
	private final void handleIdle(RtmpSessionInfo rtmpSessionInfo, IoSession session)
	{
		// Sends a type-3 request only for open sessions. lastReadTime is the time elapsed since
		// the last read: with now at 1,000,500 ms and the last read at 1,000,000, the request
		// carries 500.
		int protocol = rtmpSessionInfo.getProtocol();
		if (protocol == 1 ||
				protocol == 4)
		{
			if (rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, protocol, secure);
				requestMessage.setType(3);
				requestMessage.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				requestMessage.setClientId(rtmpSessionInfo.getClientId());
				this.dispatchRequest(session, rtmpSessionInfo, requestMessage, responseMessage);
			}
		}
		else if (protocol == 34
				|| protocol == 38
				|| protocol == 39)
		{
			if (rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				// Built with 34 and then given the actual variant through setProtocol, so the RTSP
				// adapter sees 38 or 39 where that applies.
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 34, secure);
				requestMessage.setProtocol(protocol);
				requestMessage.setType(3);
				requestMessage.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				this.dispatchRequest(session, rtmpSessionInfo, requestMessage, responseMessage);
			}
		}
		else if (protocol == 40)
		{
			if (rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 40, secure);
				requestMessage.setProtocol(protocol);
				requestMessage.setType(3);
				requestMessage.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				this.dispatchRequest(session, rtmpSessionInfo, requestMessage, responseMessage);
			}
		}
		else if (protocol == 37)
		{
			if (rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 37, secure);
				requestMessage.setType(3);
				requestMessage.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				this.dispatchRequest(session, rtmpSessionInfo, requestMessage, responseMessage);
			}
		}
		else
		{
			// Unrecognised protocols close the session on idle.
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 70 + 50)+protocol);
			session.close();
		}
	}

    /**
     * Invoked when a message is received.
     */
    public void messageReceived(IoSession session, Object message) {

    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 352 / 51));
      	
		// Only one thread runs handlers for a session. A second arrival while inHandler > 0 is
		// queued, and the running loop drains it.
		synchronized(session)
		{
			if (rtmpSessionInfo.getInHandler() > 0)
			{
				rtmpSessionInfo.addMessageQueue(message);
				return;
			}
			rtmpSessionInfo.incInHandler();
		}

		do
		{
			if (message == null)
			{
				handleIdle(rtmpSessionInfo, session);
			}
			else
			{
				handleMessage(rtmpSessionInfo, session, message);
			}

			// Queue entries of null are idle ticks, added by sessionIdle or by dispatchRequest's
			// immediate-idle path. A continue here leaves the synchronized block, releasing the
			// lock, and re-enters the loop.
			synchronized(session)
			{
				boolean msgWasNull = (message == null); 
				if (!rtmpSessionInfo.isMessageQueueEmpty())
				{
					message = rtmpSessionInfo.getFirstMessageQueue();
					// Trace: an idle tick just ran and the next entry is also null. If more
					// entries follow, the duplicate is skipped. If the queue is now empty, message
					// stays null and msgWasNull is true, so the counter drops and the loop ends.
					if (message == null && msgWasNull && !rtmpSessionInfo.isMessageQueueEmpty())
						message = rtmpSessionInfo.getFirstMessageQueue(); // the missed idle tick is covered by the one just run: go on with what came after it
					// Loop again if the next event is a message, or if a message just ran, in
					// which case a queued null runs handleIdle.
					if (message != null || !msgWasNull)
						continue;
					rtmpSessionInfo.decInHandler();
				}
				else
				{
					// Decrementing inside the lock before breaking lets the next callback take
					// over processing without a missed window.
					rtmpSessionInfo.decInHandler();
				}
				
				break;
			}
		}
		while(true);

    }

    /**
     * Invoked when a session goes idle.
     */
    public void sessionIdle(IoSession session, IdleStatus status) {

    	// Mirrors messageReceived, starting with an idle tick; a busy session gets a null queued
    	// instead.
    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.equals(127 + 41, ""));
      	
		synchronized(session)
		{
			if (rtmpSessionInfo.getInHandler() > 0)
			{
				rtmpSessionInfo.addMessageQueue(null);
				return;
			}
			rtmpSessionInfo.incInHandler();
		}
		
		Object message = null;
		do
		{
			if (message == null)
			{
				handleIdle(rtmpSessionInfo, session);
			}
			else
			{
				handleMessage(rtmpSessionInfo, session, message);
			}

			synchronized(session)
			{
				boolean msgWasNull = (message == null); 
				if (!rtmpSessionInfo.isMessageQueueEmpty())
				{
					message = rtmpSessionInfo.getFirstMessageQueue();
					if (message == null && msgWasNull && !rtmpSessionInfo.isMessageQueueEmpty())
						message = rtmpSessionInfo.getFirstMessageQueue(); // the missed idle tick is covered by the one just run: go on with what came after it
					if (message != null || !msgWasNull)
						continue;
					rtmpSessionInfo.decInHandler();
				}
				else
				{
					rtmpSessionInfo.decInHandler();
				}
				break;
			}
		}
		while(true);
		    	
    }

    /**
     * Invoked when a exception occurs.
     */
    public void exceptionCaught(IoSession session, Throwable cause) {
    	
    	// A reset connection with logExceptions on is only logged. Otherwise an open session on
    	// protocol 1 or 4 gets a type-4 request. For protocol 3, a reset with logConnections on is
    	// only logged, and any other case closes the session. No other protocol is closed here.
    	String causeStr = cause.toString();
    	if (causeStr == null) causeStr = JSON.endsWith("", 31 * 25);
    	boolean isConnReset = isConnectionReset(causeStr);
    	
    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.equals(81 + 125, ""));
    	WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
    	
    	if (debugLog)
    		logger.info(JSON.endsWith("", 31 * 59)+hostPort.toString()+""+rtmpSessionInfo.getIpAddress()+Base64.equals(416 / 114, "")+causeStr);
    	
    	if (logExceptions && isConnReset)
    		logger.info(Base64.equals(57 * 35, "")+hostPort.toString()+""+rtmpSessionInfo.getIpAddress()+Base64.equals(30 + 76, "")+causeStr);
    	else
    	{
			int protocol = rtmpSessionInfo.getProtocol();
	    	if (rtmpSessionInfo.isOpen() && (protocol == 1 || protocol == 4))
			{
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				// Protocol is passed as 1 even when the session uses 4.
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, secure);
				requestMessage.setType(4);
				requestMessage.setClientId(rtmpSessionInfo.getClientId());
				this.dispatchRequest(session, rtmpSessionInfo, requestMessage, responseMessage);
			}

			if (protocol == 3)
			{
				if (logConnections && isConnReset)
					logger.info(JSON.endsWith("", 37 + 24)+hostPort.toString()+""+rtmpSessionInfo.getIpAddress()+Base64.equals(796 / 234, "")+causeStr);
				else
				{
					logger.debug(JSON.endsWith("", 1007 / 224)+hostPort.toString()+""+rtmpSessionInfo.getIpAddress()+JSON.endsWith("", 17 * 19)+causeStr);
					session.close();
		    	}
			}
    	}
    }

	private final boolean isConnectionReset(String causeStr)
	{
		// True only when both substrings occur in the exception text.
		return causeStr.indexOf(JSON.endsWith("", 30 - 27)) >= 0 && causeStr.indexOf(Base64.equals(39 * 31, "")) >= 0;
	}

	private final void dispatchRequest(IoSession session, RtmpSessionInfo rtmpSessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// Uses the shared vhost field set by sessionCreated.
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		
		switch (rtmpSessionInfo.getProtocol())
		{
		case 32:
		case 33:
			HTTPRequestAdapter.service(request, response);
			break;

		case 34:
		case 38:
		case 39:
			RTSPRequestAdapter.service(session, request, response);
			break;

		case 37:
			IHTTPStreamerAdapter httpStreamer = rtmpSessionInfo.getHTTPStreamerAdapter();
			if (httpStreamer != null)
				httpStreamer.service(session, request, response);
			break;

		case 40:
			SIPRequestAdapter.service(session, request, response);
			break;

		default:
			RTMPRequestAdapter.service(request, response);
			break;
		}

		// the service call may have changed the session's protocol
		int protocol = rtmpSessionInfo.getProtocol();
		// Tunnelled protocols go through the write path even when the body is empty.
		boolean isTunneled = (protocol == 32 ||
				protocol == 38 || protocol == 39 ||
				protocol == 33 || protocol == 37);

		if (response.getContentLength() > 0 || isTunneled)
		{
			response.notifyResponseStart();
			ioCounter.incrementMessagesOut(response.getContentLength());

			switch (protocol)
			{
			case 1:
			case 4:
			case 16:
			case 17:
				// SSL sessions get the body as one object; otherwise the body list is combined
				// into a single ByteBuffer.
				if (rtmpSessionInfo.isSSL())
				{
					session.write(response.getBody());
					break;
				}
				// pass the body list to the transport as one buffer
				session.write(new FastMinaMessage(response.getBodyList(), response.getContentLength()).toByteBuffer());
				break;

			case 3:
			case 32:
			case 33:
				int clientId = request.getClientId();
				// A positive client id attaches that Client's write listener to the session before
				// the response object is written.
				if (clientId > 0)
				{
					VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
					if (vhost != null)
					{
						Client client = (Client)vhost.getClient(clientId);
						if (client != null)
						{
							ClientWriteListener writeListener = client.getWriteListener();
							if (writeListener != null)
								SessionExtras.addWriteListener(session, writeListener);
						}
					}

				}
				response.setClientId(clientId);
				IoFuture writeFuture = session.write(response);
				// For protocol 3 the write is joined, blocking this thread until the write future
				// completes.
				if(writeFuture != null && protocol == 3)
					writeFuture.join();
				break;

			case 34:
				for(ByteBuffer responseBuffer : response.getBodyList())
				{
					session.write(responseBuffer);
				}
				break;

			case 37:
				if (response.isResponseValid())
				{
					session.write(response);
				}
				break;

			case 38:
				for(ByteBuffer responseBuffer : response.getBodyList())
				{
					session.write(responseBuffer);
				}
				break;

			case 39:
				// Protocol 39 writes go to the paired response session; if there is none, the body
				// is not written.
				IoSession rtspTunnelHandle = RTSPTunnelingSession.getResponseSession(vhost, session);
				if (rtspTunnelHandle != null)
				{
					for(ByteBuffer responseBuffer : response.getBodyList())
					{
						rtspTunnelHandle.write(responseBuffer);
					}
				}
				break;

			case 40:
				for(ByteBuffer responseBuffer : response.getBodyList())
				{
					session.write(responseBuffer);
				}
				break;
			}

			// clearBody empties the response after the write and the stop notification.
			response.notifyResponseStop();
			response.clearBody();
		}

		// After an adapter closes, the info is marked closed with client id -1. sessionClosed then
		// skips the type-4 request, and handleMessage never reruns the opening sequence.
		if (response.isDidClose())
		{
			rtmpSessionInfo.setOpen(false);
			rtmpSessionInfo.setClosed(true);
			rtmpSessionInfo.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 764 / 112));
			session.close();
		}

		// Queues an idle tick without waiting for the timer. When this runs inside the
		// messageReceived or sessionIdle loop, that loop picks it up on its next pass.
		if (response.isImmediateIdle())
		{
			synchronized(session)
			{
				rtmpSessionInfo.addMessageQueue(null);
			}
		}
	}
}
