/*
 * Callbacks for an outgoing connection's MINA session: when it opens, when it goes idle and when
 * it closes.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	void onIdle(INetConnection netConnection, IoSession session);
	void onSessionClosed(INetConnection netConnection, IoSession session);
	void onSessionOpened(INetConnection netConnection, IoSession session);
}
