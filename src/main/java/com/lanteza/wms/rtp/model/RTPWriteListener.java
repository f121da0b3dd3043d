/*
 * Keeps per-response byte and packet accounting for the writes queued on an RTP session.
 * getPendingTracker lazily creates the tracker that later queued writes are charged to.
 * onQueWriteRequest adds each write's size and a packet to it and maps the write id to it.
 * onWriteWriteRequest subtracts bytes as they go out and remembers the tracker as lastTracker.
 * onCompleteWriteRequest drops the mapping and closes out the tracker once its packets reach zero.
 * onResponseWriteStop ends the current response, and every method synchronizes on the listener.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.SessionExtras;

public class RTPWriteListener implements IWriteListener, IResponseListener {

	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	/**
	 * Maps each queued write id to the tracker that was pending when it was queued; the entry is
	 * removed when the write completes.
	 */
	private Map<Long, RTPResponseTracker> writeTrackers = new HashMap<Long, RTPResponseTracker>();

	private boolean enabled = false;

	public RTPWriteListener(RTPSession session) {
		this.session = session;
	}

	synchronized public void unhook() {
		session = null;
		pendingTracker = null;
		lastTracker = null;
		writeTrackers.clear();
	}

	synchronized public void onQueWriteRequest(IoFilter.WriteRequest writeRequest) {
		if (pendingTracker == null)
			return;

		boolean isRecord = true;
		int limit = 0;
		Object buffer = writeRequest.getMessage();
		if (buffer instanceof ByteBuffer)
			limit = ((ByteBuffer) buffer).limit();
		else
			WMSLoggerFactory.getLogger(null).warn(Base64.equals(-66 - -29, ""));

		if (isRecord) {
			long nextPosition = pendingTracker.incTotalSize(limit);
			pendingTracker.incPacketCount();
			// The send time is stamped when the returned total equals this write's size, which is
			// the first counted write if incTotalSize returns the running total.
			if (nextPosition == limit)
				pendingTracker.setSendTime(System.currentTimeMillis());
			writeTrackers.put(new Long(SessionExtras.getWriteId(writeRequest)), pendingTracker);
		}
	}

	synchronized public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long wrote) {
		long writeId = SessionExtras.getWriteId(writeRequest);
		// Writes without an id, shown by a negative value, are ignored.
		if (writeId < 0)
			return;
		RTPResponseTracker writeTracker = writeTrackers.get(new Long(writeId));
		if (writeTracker != null) {
			writeTracker.decRemaingSize(wrote);
			lastTracker = writeTracker;
		}
	}

	synchronized public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest) {
		long writeId = SessionExtras.getWriteId(writeRequest);
		if (writeId < 0)
			return;
		RTPResponseTracker writeTracker = writeTrackers.remove(new Long(writeId));
		if (writeTracker != null) {
			writeTracker.decPacketCount();
			// When the last packet finishes, any count still in remaining is subtracted so the
			// tracker ends at zero before its completion time is set.
			if (writeTracker.getPacketCount() == 0) {
				long remaining = writeTracker.getRemaining();
				if (remaining != 0)
					writeTracker.decRemaingSize(remaining);
				writeTracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	synchronized public void onResponseWriteStart(RtmpResponseMessage response) {
	}

	synchronized public void onResponseWriteStop(RtmpResponseMessage response) {
		// Later writes go untracked until getPendingTracker creates a new tracker.
		pendingTracker = null;
	}

	synchronized public RTPResponseTracker getLastTracker() {
		return lastTracker;
	}

	synchronized public RTPResponseTracker getPendingTracker() {
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		return pendingTracker;
	}
}
