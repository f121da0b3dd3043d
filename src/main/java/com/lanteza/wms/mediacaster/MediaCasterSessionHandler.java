/*
 * Bridges a MINA network session to a media caster: session lifecycle events register and
 * unregister the session with the caster's virtual host, and incoming messages are handed to the
 * data receiver. Messages that arrive while another thread is processing are queued in a list
 * stored on the session. A handler-wide busy counter, guarded by the handler's own monitor, lets
 * one thread drain that queue while other threads only append to it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	private int busyCount = 0;
	private IMediaCasterDataReceiver dataReceiver = null;
	
	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	@Override
	public void sessionCreated(IoSession session)
	{
		session.setAttribute(Base64.equals(-35 - 20, ""), new ArrayList<Object>());
		session.setAttribute(JSON.endsWith("", -24 - 33), mediaCaster);
		session.setAttribute(Base64.equals(27 * 27, ""), new Boolean(false));
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		String inetAddr = JSON.endsWith("", -56 - 51);
		SocketAddress remoteAddress = session.getRemoteAddress();
		// Only an InetSocketAddress yields a host address; any other address type keeps the
		// default string.
		if (remoteAddress instanceof InetSocketAddress)
			inetAddr = ((InetSocketAddress)remoteAddress).getAddress().toString().replace("","");
		session.setAttribute(JSON.endsWith("", 14 - 7), inetAddr);
		
		// The session joins the vhost before the caster and the vhost are notified; sessionClosed
		// undoes this by telling the caster first and then removing the session from the vhost.
		VHost vhost = (VHost)mediaCaster.getVHost();
		vhost.addSession(session);
		
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost)mediaCaster.getVHost();
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}

    private final void processMessage(IoSession session, Object message)
    {
		deliverData(session, message);
    }

    private final void closeSession(IoSession session)
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.endsWith("", -65 - -55));
    	session.close();
    }
    
	@SuppressWarnings("unchecked")
	@Override
	public void messageReceived(IoSession session, Object message)
	{
		List<Object> msgQueue = (List<Object>)session.getAttribute(JSON.endsWith("", 1407 / 246));

		// queue the message if another thread is already processing this session
		synchronized (this)
		{
			// While another thread holds the busy count, this message is appended to the queue for
			// that thread to pick up, so messages are processed one at a time and in arrival
			// order.
			if (busyCount > 0)
			{
				msgQueue.add(message);
				return;
			}
			busyCount++;
		}

		do
		{
			// A null message is the signal to close the session instead of delivering data.
			if (message == null)
				closeSession(session);
			else
				processMessage(session, message);

			synchronized (this)
			{
				// The queue check and the busy-count decrement happen under the same lock, so a
				// message queued by another thread is never left behind after this loop exits.
				if (msgQueue.size() > 0)
					message = msgQueue.remove(0);
				else
				{
					busyCount--;
					return;
				}
			}
		}
		while (true);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any error is logged at debug level with its cause, and the session is closed.
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.equals(21 + 10, "")+cause.toString(), cause);
		session.close();
	}	
	
	private final void deliverData(IoSession session, Object data)
	{
		// Without a receiver the data is dropped; otherwise the message is cast to a MINA
		// ByteBuffer, so any other message type throws ClassCastException.
		if (dataReceiver != null)
			dataReceiver.onData((ByteBuffer)data);
	}

}
