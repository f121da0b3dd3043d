/*
 * Serialises one session's handler events on an Executor while keeping them in order. addEvent
 * appends under the lock and submits this Runnable only when no drain is already scheduled. run
 * then polls until the queue is empty and clears the flag in that same locked step. The handler is
 * called outside the lock, and its exceptions are logged without stopping the drain.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	/**
	 * True from submission until run finds the queue empty. It is guarded by lock, which keeps at
	 * most one drain per session active.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * 0 is the initial value and is treated as unknown.
	 */
	private int protocol = 0;
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();
	
	public boolean isThreaded()
	{
		// Only codes 1, 4, 16 and 17 select queued delivery. Any other value, including 0, means
		// direct calls.
		switch (this.protocol)
		{
	        case 1:
	        case 4:
	        case 16:
	        case 17:
	        	return true;
		}
		return false;
	}

	public boolean isProtocolUnknown()
	{
		return (this.protocol==0);
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}

	public void addEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		synchronized(this.lock)
		{
			// consecutive idle events are collapsed into one
			boolean skipEvent = false;
			// For example, a queue of [message, idle] plus a new idle stays unchanged, while
			// [idle, message] plus idle grows to three events.
			if (type == 5 && events.size() > 0)
				skipEvent = (events.getLast().getType() == 5);
			
			if (!skipEvent)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(type, message, status, cause);
				events.add(event);
				// Without this check each event could start its own drain, and two threads would
				// deliver events out of order.
				if (!this.scheduled)
				{
					this.scheduled = true;
					executor.execute(this);
				}
			}
		}
	}
	
	public void run()
	{
		while (true)
		{
			ServerHandlerEvent event = null;
			Object message = null;
			synchronized(this.lock)
			{
				event = events.poll();
				if (event == null)
				{
					// Because the flag is cleared under the same lock that saw the queue empty, a
					// racing addEvent either queues before the poll or sees false and resubmits.
					this.scheduled = false;
               		break;
	            }
			}
			
			// The lock is not held here, so I/O threads can keep queueing while the handler works.
			try
			{
				switch (event.getType())
				{
					case 3: // closed
						handler.sessionClosed(session);
						break;
					case 1: // created
						handler.sessionCreated(session);
						break;
					case 5: // idle
						handler.sessionIdle(session, event.getStatus());
						break;
					case 6: // exception
						handler.exceptionCaught(session, event.getCause());
						break;
					case 2: // opened
						handler.sessionOpened(session);
						break;
					case 4: // message received
						handler.messageReceived(session, event.getMessage());
						break;
				}
			}
			catch (Exception e)
			{
				// The failure is logged at debug level, and the loop moves on to the next event.
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(JSON.endsWith("", -27 - -25) + e.toString());
			}
		}
	}

}
