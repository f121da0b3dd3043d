// Stand-in for the IoSession, WriteRequest, session config and SSLFilter members of the patched MINA 1.x the server was built with (mina-core 1.1.7 lacks them): static helpers the call sites use instead.
package org.apache.mina.common.support;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the patched MINA offered on its sessions, on top of mina-core 1.1.7:
 * <ul>
 * <li>write listeners: addWriteListener puts a WriteListenerFilter at the end of the session's
 * filter chain (next to the handler, so it sees the messages the handler writes); it numbers each
 * write request, keeps it until MINA reports it sent, and tells the listeners when a request is
 * queued, written and complete;</li>
 * <li>the bytes waiting to be written and the id of the first write request not yet written,
 * from MINA's own scheduled/written counters;</li>
 * <li>idle times in milliseconds (MINA 1.x counts whole seconds, rounded up here);</li>
 * <li>a socket read buffer size setting, a maximum datagram size and the SSL handshake state.</li>
 * </ul>
 */
public class SessionExtras
{
	private static final String FILTER_NAME = SessionExtras.class.getName() + ".writeListenerFilter";
	private static final String TRACKER_KEY = SessionExtras.class.getName() + ".writeTracker";

	/** read buffer sizes set on socket session configs (MINA 1.1.7 sizes its read buffer itself) */
	private static final Map<SocketSessionConfig, Integer> readBufferSizes = new WeakHashMap<SocketSessionConfig, Integer>();
	private static final int DEFAULT_READ_BUFFER_SIZE = 1024;

	/** the write requests of one session that are queued and not yet sent */
	private static final class WriteTracker
	{
		final List<IWriteListener> listeners = new CopyOnWriteArrayList<IWriteListener>();
		final Map<IoFilter.WriteRequest, long[]> pendingByRequest = new IdentityHashMap<IoFilter.WriteRequest, long[]>();
		final Map<Long, IoFilter.WriteRequest> pendingById = new LinkedHashMap<Long, IoFilter.WriteRequest>();
		long nextWriteId = 0;
	}

	/** entry of pendingByRequest: {write id, client id} */
	private static final int WRITE_ID = 0;
	private static final int CLIENT_ID = 1;

	/** requests by identity, over all sessions, for getWriteId/getClientId */
	private static final Map<IoFilter.WriteRequest, long[]> requestInfo = new IdentityHashMap<IoFilter.WriteRequest, long[]>();

	/** the filter that numbers write requests and tells the session's write listeners about them */
	public static class WriteListenerFilter extends IoFilterAdapter
	{
		@Override
		public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
		{
			WriteTracker tracker = getTracker(session, false);
			if (tracker != null)
			{
				long[] info = new long[] { 0, -1 };
				synchronized (tracker)
				{
					info[WRITE_ID] = tracker.nextWriteId++;
					tracker.pendingByRequest.put(writeRequest, info);
					tracker.pendingById.put(info[WRITE_ID], writeRequest);
				}
				synchronized (requestInfo)
				{
					requestInfo.put(writeRequest, info);
				}
				for (IWriteListener listener : tracker.listeners)
					listener.onQueWriteRequest(writeRequest);
			}
			nextFilter.filterWrite(session, writeRequest);
		}

		@Override
		public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
		{
			WriteTracker tracker = getTracker(session, false);
			if (tracker != null)
			{
				IoFilter.WriteRequest sent = null;
				synchronized (tracker)
				{
					for (Iterator<IoFilter.WriteRequest> it = tracker.pendingById.values().iterator(); it.hasNext();)
					{
						IoFilter.WriteRequest req = it.next();
						if (req.getMessage() == message)
						{
							it.remove();
							tracker.pendingByRequest.remove(req);
							sent = req;
							break;
						}
					}
				}
				if (sent != null)
				{
					long size = messageSize(message);
					for (IWriteListener listener : tracker.listeners)
					{
						listener.onWriteWriteRequest(sent, size);
						listener.onCompleteWriteRequest(sent);
					}
					synchronized (requestInfo)
					{
						requestInfo.remove(sent);
					}
				}
			}
			nextFilter.messageSent(session, message);
		}

		@Override
		public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception
		{
			WriteTracker tracker = getTracker(session, false);
			if (tracker != null)
			{
				synchronized (tracker)
				{
					synchronized (requestInfo)
					{
						for (IoFilter.WriteRequest req : tracker.pendingByRequest.keySet())
							requestInfo.remove(req);
					}
					tracker.pendingByRequest.clear();
					tracker.pendingById.clear();
				}
				tracker.listeners.clear();
			}
			nextFilter.sessionClosed(session);
		}
	}

	private static long messageSize(Object message)
	{
		if (message instanceof org.apache.mina.common.ByteBuffer)
			return ((org.apache.mina.common.ByteBuffer)message).limit();
		return 0;
	}

	private static WriteTracker getTracker(IoSession session, boolean create)
	{
		synchronized (session)
		{
			WriteTracker tracker = (WriteTracker)session.getAttribute(TRACKER_KEY);
			if (tracker == null && create)
			{
				tracker = new WriteTracker();
				session.setAttribute(TRACKER_KEY, tracker);
				IoFilterChain chain = session.getFilterChain();
				if (!chain.contains(FILTER_NAME))
					chain.addLast(FILTER_NAME, new WriteListenerFilter());
			}
			return tracker;
		}
	}

	/** adds a listener to the write requests of the session (once) */
	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		if (session == null || listener == null)
			return;
		WriteTracker tracker = getTracker(session, true);
		if (!tracker.listeners.contains(listener))
			tracker.listeners.add(listener);
	}

	public static void clearWriteListeners(IoSession session)
	{
		if (session == null)
			return;
		WriteTracker tracker = getTracker(session, false);
		if (tracker != null)
			tracker.listeners.clear();
	}

	/** the number of the write request, -1 if it was not numbered (no listener on its session) */
	public static long getWriteId(IoFilter.WriteRequest req)
	{
		synchronized (requestInfo)
		{
			long[] info = requestInfo.get(req);
			return info == null ? -1 : info[WRITE_ID];
		}
	}

	/** the client a write request was marked for, -1 if none */
	public static int getClientId(IoFilter.WriteRequest req)
	{
		synchronized (requestInfo)
		{
			long[] info = requestInfo.get(req);
			return info == null ? -1 : (int)info[CLIENT_ID];
		}
	}

	public static void setClientId(IoFilter.WriteRequest req, int clientId)
	{
		synchronized (requestInfo)
		{
			long[] info = requestInfo.get(req);
			if (info != null)
				info[CLIENT_ID] = clientId;
		}
	}

	/** bytes written to the session and not yet sent */
	public static long getMessageBytesWaiting(IoSession session)
	{
		return session == null ? 0 : session.getScheduledWriteBytes();
	}

	/**
	 * The id of the first write request of the session not yet written, -1 if none is waiting:
	 * write requests are numbered in order from 0, so it is the number of requests written so far.
	 */
	public static long getFirstWriteRequestId(IoSession session)
	{
		if (session == null || session.getScheduledWriteRequests() <= 0)
			return -1;
		return session.getWrittenWriteRequests();
	}

	/** sets an idle time given in milliseconds (MINA counts seconds: rounded up, 0 disables) */
	public static void setIdleTimeInMillis(IoSession session, IdleStatus status, long millis)
	{
		if (session == null)
			return;
		int seconds = millis <= 0 ? 0 : (int)Math.min(Integer.MAX_VALUE, (millis + 999) / 1000);
		session.setIdleTime(status, seconds);
	}

	public static int getReadBufferSize(SocketSessionConfig config)
	{
		synchronized (readBufferSizes)
		{
			Integer size = readBufferSizes.get(config);
			return size == null ? DEFAULT_READ_BUFFER_SIZE : size.intValue();
		}
	}

	/**
	 * Records the read buffer size for sessions of this config. MINA 1.1.7 starts every socket
	 * session with a read buffer of 1024 bytes and grows and shrinks it with the traffic, so the
	 * value is kept for reporting only.
	 */
	public static void setReadBufferSize(SocketSessionConfig config, int size)
	{
		if (config == null || size <= 0)
			return;
		synchronized (readBufferSizes)
		{
			readBufferSizes.put(config, size);
		}
	}

	/**
	 * A datagram session reads each datagram into a buffer of its receive buffer size: makes the
	 * receive buffer at least maxPacketSize so no datagram is cut.
	 */
	public static void setDatagramMaximumPacketSize(DatagramSessionConfig config, int maxPacketSize)
	{
		if (config == null || maxPacketSize <= 0)
			return;
		if (config.getReceiveBufferSize() < maxPacketSize)
			config.setReceiveBufferSize(maxPacketSize);
	}

	/** true once the SSL handshake of the session is done */
	public static boolean isHandshakeComplete(SSLFilter sslFilter, IoSession session)
	{
		return sslFilter != null && session != null && sslFilter.getSSLSession(session) != null;
	}
}
