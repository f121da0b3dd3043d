/*
 * Keeps the data encode state of one stream's destinations in a map keyed by session id, guarded
 * by the lock field. addEncodeSession replaces any entry with the same id, and getEncodes returns
 * a snapshot list so callers can iterate it without holding the lock.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per stream transcoder data (onMetadata, cue points) state: the data encode sessions by destination
 * name and the lock the data workers share.
 */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private TranscoderSession session = null;
	private Map<String, TranscoderSessionDataEncode> encodeSessions = new HashMap<String, TranscoderSessionDataEncode>();

	public TranscoderSessionData(TranscoderSession session)
	{
		this.session = session;
	}

	public TranscoderSession getSession()
	{
		return session;
	}

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String sessionId)
	{
		// The encode is built outside the lock; only the map update needs it.
		TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode(sessionId);
		synchronized (lock)
		{
			encodeSessions.put(sessionId, encode);
		}
		return encode;
	}

	public TranscoderSessionDataEncode getEncode(String sessionId)
	{
		synchronized (lock)
		{
			return encodeSessions.get(sessionId);
		}
	}

	public List<TranscoderSessionDataEncode> getEncodes()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderSessionDataEncode>(encodeSessions.values());
		}
	}
}
