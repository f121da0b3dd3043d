/*
 * Callbacks a ConnectionCounter fires when it accepts, rejects or disconnects a connection,
 * passing the connection's holder, the event time and a thread id.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date acceptTime, long threadID);
	void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean rejected, Date disconnectTime, long threadId);
	void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int nThreads, Date rejectTime, long threadId);
}
