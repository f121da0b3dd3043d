/*
 * Attributes outgoing session writes to a ClientResponseTracker so that a response's byte size,
 * packet count, send time and completion time can be measured. getPendingTracker creates the
 * tracker for the current response. While that tracker is set, onQueWriteRequest adds each queued
 * message to it and maps the write id to it. onWriteWriteRequest lowers the tracker's remaining
 * byte count as bytes go out. onCompleteWriteRequest drops the mapping and finalizes the tracker
 * once its last packet completes. onResponseWriteStop clears the pending tracker, so the next
 * response gets a new one.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.common.support.SessionExtras;

public class ClientWriteListener implements IWriteListener, IResponseListener
{	
	private IClient client = null;
	/**
	 * While null, queued writes are not tracked.
	 */
	private ClientResponseTracker pendingTracker = null;
	/**
	 * The tracker touched by the most recent onWriteWriteRequest.
	 */
	private ClientResponseTracker lastTracker = null;
	/**
	 * Several write ids can map to the same tracker. Each entry is removed when its write
	 * completes.
	 */
	private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>();
	/**
	 * Keeps the client-id mismatch message to a single log line per listener.
	 */
	private boolean warnedMismatch = false;
	
	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}
	
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest req)
	{
		if (pendingTracker == null)
			return;
		
		boolean track = true;
		int size = 0;
		Object message = req.getMessage();
		if (message instanceof ByteBuffer)
		{
			ByteBuffer buf = (ByteBuffer)message;
			// For a raw buffer the size is its limit, unless an attached FastMinaMessage reports
			// its own size.
			size = buf.limit();
			if (FastMinaMessage.getExtra(buf) instanceof FastMinaMessage)
				size = ((FastMinaMessage)FastMinaMessage.getExtra(buf)).getSize();
		}
		else if (message instanceof RtmpResponseMessage) 
		{
			RtmpResponseMessage rspMsg = (RtmpResponseMessage)message;
			
			// The size is the header length computed by the encoder plus the body length.
			size = RtmpResponseEncoder.outputHeader(rspMsg, null) + rspMsg.getBodyLength();
			
			// only messages that belong to this client are tracked
			if (rspMsg.getClientId()==client.getClientId())
			{
				// Stamps the client id on the request so the write and complete callbacks can skip
				// writes that belong to other clients.
				SessionExtras.setClientId(req, client.getClientId());
			}
			else
			{
				track = false;
				if (!warnedMismatch)
				{
					WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(Base64.equals(19*17, "")+rspMsg.getClientId()+Base64.equals(12-(-18), "")+client.getClientId()+JSON.endsWith("", 976/242)+client.getProtocol());
					warnedMismatch = true;
				}
			}
		}
		else
			WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.equals(127+70, ""));
		
		if (track)
		{
			long totalSize = pendingTracker.incTotalSize(size);
			pendingTracker.incPacketCount();
			// first message of this response
			if (totalSize == size)
			{
				pendingTracker.setSendTime(System.currentTimeMillis());
			}

			trackersByWriteId.put(new Long(SessionExtras.getWriteId(req)), pendingTracker);
		}
	}

	public void onWriteWriteRequest(IoFilter.WriteRequest req, long remaining)
	{
		long writeId = SessionExtras.getWriteId(req);
		// A negative write id means the request carries no id, so it is ignored.
		if (writeId < 0)
			return;

		int clientId = SessionExtras.getClientId(req);
		// A negative client id means the request was not stamped, so it is accepted.
		if (clientId >= 0 && clientId != client.getClientId())
			return;
		
		ClientResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(remaining);
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest req)
	{
		long writeId = SessionExtras.getWriteId(req);
		if (writeId < 0)
			return;
		
		int clientId = SessionExtras.getClientId(req);
		if (clientId >= 0 && clientId != client.getClientId())
		{
			return;
		}
		
		ClientResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker!=null)
		{
			tracker.decPacketCount();
			
			// When the last packet completes, any leftover remaining bytes are subtracted so
			// remaining ends at zero before the completion time is set.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining(); 
				if (remaining !=0)
				{
					tracker.decRemaingSize(remaining);
				}
				
				tracker.setCompleteTime(System.currentTimeMillis());				
			}

		}
		
	}

	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage message)
	{
	}

	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage message)
	{
		pendingTracker=null;
		
	}
	
	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}
	
	/**
	 * Lazily creates the tracker and returns the same one until onResponseWriteStop clears it.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker==null)
		{
			pendingTracker = new ClientResponseTracker();
		}
		return pendingTracker;
	}
}
