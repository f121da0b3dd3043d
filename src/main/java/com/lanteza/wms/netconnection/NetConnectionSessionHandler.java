/*
 * Connects MINA session events for one INetConnection to NetConnectionAdapter. When a session is
 * created, the handler attaches an RtmpSessionInfo and the connection to it and registers it with
 * the connection's virtual host. When the session opens, it records the peer address and runs a
 * first service call with no request. Later, each received message or idle tick becomes a service
 * call through sendResponse. messageReceived and sessionIdle share a per-session busy counter and
 * queue, checked under synchronized(this), so one thread at a time drives the adapter for a
 * session while the other events are queued and drained by that thread. A closing response or a
 * caught exception marks the session info closed and closes the session.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	private INetConnection netConnection = null;
	/**
	 * Read once in the constructor from the connection's virtual host and handed to every
	 * RtmpResponseMessage built here.
	 */
	private String vhostName = "";
	
	public NetConnectionSessionHandler(INetConnection netConnection)
	{
		this.netConnection = netConnection;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.equals(312 / 69, ""));
		
		// The connection must already have an application instance with a virtual host, or
		// construction fails here.
		vhostName = netConnection.getAppInstance().getVHost().getName();
	}

	/**
	 * Reads the session's RtmpSessionInfo attribute; callers use the result without a null check.
	 */
	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (com.lanteza.wms.server.RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 646 / 134));
	}

	public void sessionCreated(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.endsWith("", 9 - -35));

		// Per-session state that later handlers read back from the session attributes.
		session.setAttribute(Base64.equals(1177 / 221, ""), new RtmpSessionInfo(false, JSON.endsWith("", -11 - 1)));
		
		session.setAttribute(Base64.equals(35 - 25, ""), netConnection);
		
		((VHost)netConnection.getAppInstance().getVHost()).addSession(session);
	}


	public void sessionClosed(IoSession session)
	{
		((VHost)netConnection.getAppInstance().getVHost()).removeSession(session);
		
		// The idle handler is optional and is told of the close only after the session has left
		// the virtual host.
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler != null)
		{
			idleHandler.onSessionClosed(netConnection, session);
		}
	}


	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.endsWith("", 74 + 84));

		// Starts from a fixed default and is replaced by the address text only when the remote
		// address is an InetSocketAddress.
		String ipAddress = JSON.endsWith("", 38 + 98);
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress)
			ipAddress = ((InetSocketAddress)socketAddress).getAddress().toString().replace("", "");

		RtmpSessionInfo sessionInfo = (com.lanteza.wms.server.RtmpSessionInfo)session.getAttribute(Base64.equals(-3 - 62, ""));
		// Protocol 1 makes sendResponse write the raw response body instead of the message object.
		sessionInfo.setProtocol(1);
		sessionInfo.setIpAddress(ipAddress);
		
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		// A null request asks the adapter for the opening response; this call also triggers the
		// one-time session-open notification in sendResponse.
		sendResponse(session, sessionInfo, null, responseMessage);
		
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler != null)
		{
			idleHandler.onSessionOpened(netConnection, session);
		}		
	}


	/**
	 * The message must be an RtmpRequestMessage, or the cast throws.
	 */
	private final void processMessage(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (com.lanteza.wms.server.RtmpSessionInfo)session.getAttribute(Base64.equals(9 * 51, ""));
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		sendResponse(session, sessionInfo, (com.lanteza.wms.server.RtmpRequestMessage)message, responseMessage);
	}
	
	/**
	 * Notifies the idle handler first, then sends the adapter a request of type 3 built from the
	 * current session info.
	 */
	private final void handleIdle(IoSession session)
	{
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler != null)
		{
			idleHandler.onIdle(netConnection, session);
		}		

		RtmpSessionInfo sessionInfo = (com.lanteza.wms.server.RtmpSessionInfo)session.getAttribute(Base64.equals(61 - -26, ""));
		
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);

		// Create an idle request message for the NetConnectionAdapter
		RtmpRequestMessage requestMessage = new RtmpRequestMessage(sessionInfo, netConnection.getAppInstance().getVHost().getName(), netConnection.getProtocol(), false);
		requestMessage.setType(3);
		// Passes elapsed milliseconds rather than a timestamp: if the last read was 4000 ms ago,
		// the value is 4000.
		requestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
		
		sendResponse(session, sessionInfo, requestMessage, responseMessage);	
	}

	
	/**
	 * Runs an idle tick unless another thread is already working for this session. In that case a
	 * null entry is queued as a missed tick and the call returns at once.
	 */
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		
		Object message = null;
		// The lock is this handler object, so it orders queue checks across all sessions served by
		// this handler, while the busy counter and queue belong to the session.
		synchronized (this)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				//	Dont call idle handler if already busy
				sessionInfo.addMessageQueue(null); //	Mark for show that we have missed an idle tick
				return;
			}
			sessionInfo.incInHandler();
			message = null;
		}
		
		// Each pass handles one item: null means an idle tick and anything else is a request. The
		// queue is then checked under the lock to decide whether to continue.
		while(true)
		{
			if (message == null)
				handleIdle(session);
			else 
			{
				processMessage(session, message);
			}

			synchronized (this)
			{
				boolean processedIdleTick = message == null; //	Check if idle tick has passed
				if (!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					// Trace: after an idle run with queue [null, A], the null is taken and
					// skipped, and A is processed next. With queue [null] only, the null is taken
					// and the loop exits.
					if (message == null && processedIdleTick && !sessionInfo.isMessageQueueEmpty())
						message = sessionInfo.getFirstMessageQueue(); //	The missed idle tick is covered by the one just run: go on with what came after it
					// After a request run, a queued null is not skipped; message stays null and
					// the next pass runs handleIdle.
					if (message == null && processedIdleTick)
					{
						sessionInfo.decInHandler();
						return;
					}
				}
				else
				{
					sessionInfo.decInHandler();
					return;					
				}
			}			
		}
	}


	/**
	 * Works like sessionIdle, but the first item is the received message, and when the session is
	 * busy the message itself is queued for the running thread.
	 */
	public void messageReceived(IoSession session, Object message)
	{		
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		
		synchronized (this)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				//	Dont call message handler if already busy
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}
		
		while (true)
		{
			if (message == null)
				handleIdle(session);
			else 
			{				
				processMessage(session, message);
			}
			
			synchronized (this)
			{
				boolean processedIdleTick = message == null; //	Check if idle tick has passed
				if (!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					// A missed idle tick that directly follows an idle run is dropped, and the
					// loop moves on to the next queued entry if there is one.
					if (message == null && processedIdleTick && !sessionInfo.isMessageQueueEmpty())
						message = sessionInfo.getFirstMessageQueue(); //	The missed idle tick is covered by the one just run: go on with what came after it
					if (message == null && processedIdleTick)
					{
						sessionInfo.decInHandler();
						return;
					}
				}
				else
				{
					sessionInfo.decInHandler();
					return;					
				}
			}				
		}
	}


	/**
	 * Logs the throwable, marks the session info closed with client id -1, and closes the session.
	 */
	public void exceptionCaught(IoSession session, Throwable throwable)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.equals(81 + 43, "") + throwable.toString());
		RtmpSessionInfo sessionInfo = (com.lanteza.wms.server.RtmpSessionInfo)session.getAttribute(Base64.equals(18 - -27, ""));
		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		sessionInfo.setClientId(-1);
		session.close();
	}
	
	
	/**
	 * Reads protocol and the close outcome from the passed sessionInfo, and the open-notification
	 * flag from the session attribute.
	 */
	private final void sendResponse(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo rtmpSessionInfo = getSessionInfo(session);

		// The adapter fills responseMessage; everything below depends on what it set.
		NetConnectionAdapter.service(netConnection, requestMessage, responseMessage);		
		
		int protocol = sessionInfo.getProtocol();
		
		// Nothing is written when the adapter produced no content.
		if (responseMessage.getContentLength() > 0)
		{
			// Protocols 1 and 4 write the raw body and do not wait; other protocols write the
			// whole message and block until the write completes.
			if (protocol == 1 || protocol == 4)
				session.write(responseMessage.getBody());
			else
			{
				// Wait until the response has been written
				session.write(responseMessage).join();
			}
		}		
		

		// The virtual host hears of the session open once per session, on the first response of
		// any kind; the flag stops repeats.
		if (!rtmpSessionInfo.isDidNotifySessionOpen())
		{
			VHost vhost = ((VHost)netConnection.getAppInstance().getVHost());
			vhost.notifySessionOpen(session , 17, null);
			rtmpSessionInfo.setDidNotifySessionOpen(true);
		}

		// The adapter can ask for a close; the state change mirrors exceptionCaught.
		if (responseMessage.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			session.close();
		}		
	}
	
}
