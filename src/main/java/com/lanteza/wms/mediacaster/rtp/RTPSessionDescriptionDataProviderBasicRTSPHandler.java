/*
 * Forwards MINA session events to a worker object: open, close, each received buffer and idle
 * notifications go to the matching worker method. Exceptions are logged at debug level, and the
 * session is then closed.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{
	/**
	 * Receives every forwarded event. It is set once in the constructor and never replaced.
	 */
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;

	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		super();
		this.worker = worker;
	}

	public void sessionCreated(IoSession session)
	{
	}

	public void sessionOpened(IoSession session)
	{
		worker.onOpen(session);
	}

	public void sessionClosed(IoSession session)
	{
		worker.onClose(session);
	}

	public void messageReceived(IoSession session, Object message)
	{
		// The cast assumes raw ByteBuffer messages. Any other message type throws
		// ClassCastException.
		worker.onMessage(session, (ByteBuffer) message);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		worker.onIdle(session);
	}

	public void exceptionCaught(IoSession session, Throwable t)
	{
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(JSON.endsWith("", 103 - 90)+t.toString());
		// Closing here lets MINA deliver sessionClosed, which in turn reaches worker.onClose.
		session.close();
	}


}
