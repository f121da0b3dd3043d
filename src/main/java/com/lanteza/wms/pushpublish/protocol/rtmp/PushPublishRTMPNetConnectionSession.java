package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import org.apache.mina.common.IoSession;

import java.util.ArrayList;
import java.util.List;

/**
 * One outgoing RTMP connection of an RTMP push publisher: its NetConnection, the MINA session once
 * connected, the stream created on it for publishing and the streams waiting to be published.
 */
public class PushPublishRTMPNetConnectionSession
{
	public INetConnection netConnection = null;
	public IoSession session = null;
	public IMediaStream publishStream = null;
	/**
	 * Starts empty and is never null as constructed; holds streams waiting to be published on this
	 * connection.
	 */
	public List<IMediaStream> streamsToPublish = new ArrayList<IMediaStream>();

	/**
	 * session may be null when constructed and set later through setSession once the connection is
	 * up.
	 */
	public PushPublishRTMPNetConnectionSession(INetConnection netConnection, IoSession session)
	{
		this.netConnection = netConnection;
		this.session = session;
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public IoSession getSession()
	{
		return session;
	}

	public void setSession(IoSession session)
	{
		this.session = session;
	}
}
