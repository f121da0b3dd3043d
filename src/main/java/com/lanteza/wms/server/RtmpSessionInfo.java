/*
 * Holds the per-connection state of one server session: the protocol code, the parse state of the
 * current request, addresses, the SSL flag, queued messages, leftovers, RTP interleave handlers
 * and HTTP streamer sessions. RtmpResponseEncoder reads this object from the MINA session to pick
 * its SSL encoding path. The HTTP session set and the RTP handler map are guarded by their own
 * monitors and the pending request by an AtomicReference; the other fields have no locking of
 * their own. resetHeader clears the per-request fields between requests but keeps a chunked
 * message that is still in progress.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class RtmpSessionInfo {
	/**
	 * Protocol codes stored in the int field protocol; gotHeader tests the two RTSP tunneling
	 * codes.
	 */
	public static final byte PROTOCOL_UNKNOWN = 0;
	public static final byte PROTOCOL_RTMP = 1;
	public static final byte PROTOCOL_RTMPT = 3;
	public static final byte PROTOCOL_WOWZ = 4;
	public static final byte PROTOCOL_MEDIACASTER = 16;
	public static final byte PROTOCOL_NETCONNECTION = 17;
	public static final byte PROTOCOL_UNKNOWNHTTP = 32;
	public static final byte PROTOCOL_HTTP = 33;
	public static final byte PROTOCOL_RTSP = 34;
	public static final byte PROTOCOL_RTSPHTTP = 35;
	public static final byte PROTOCOL_MMSH = 36;
	public static final byte PROTOCOL_HTTPSTREAMER = 37;
	public static final byte PROTOCOL_RTSPTUNNELINGGET = 38;
	public static final byte PROTOCOL_RTSPTUNNELINGPOST = 39;
	public static final byte PROTOCOL_SIP = 40;
	private boolean open = false;
	private boolean closed = false;
	private int reqIndex = 0;
	private int clientId = -1;
	private int protocol = 0;
	/**
	 * Header bytes of the current request; 0 means no header has been parsed yet (see gotHeader
	 * and getReqSize).
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private boolean idleRunning = false;
	private boolean ssl = false;
	private String ipAddress = "";
	private String localIpAddress = "";
	/**
	 * A nesting counter moved only by incInHandler and decInHandler, so callers must pair the two
	 * calls.
	 */
	private int inHandler = 0;
	/**
	 * FIFO of messages that may contain null entries; see addMessageQueue.
	 */
	private List messageQueue = new ArrayList();
	private String path = "";
	private String userAgent = null;
	private String protocolStr = JSON.endsWith("", 42 + 21);
	private IServer server = null;
	private HostPort hostPort = null;
	private boolean didNotifySessionOpen = false;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private boolean rtspPacket = false;
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();
	private IVHost vHost = null;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private boolean closeOnIdle = false;
	/**
	 * Atomic, so getAndClearPendingRequest hands a pending request to only one caller.
	 */
	private AtomicReference<RtmpRequestMessage> pendingRequest = new AtomicReference<RtmpRequestMessage>(null);
	/**
	 * These three values stay at -1 until a caller stores one.
	 */
	private long lastBytesWrittenBytes = -1L;
	private long lastBytesToWriteBytes = -1L;
	private long lastBytesToWriteTimecode = -1L;
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	/**
	 * Defaults to 10000 and is changed through setRTSPRequestTimeout.
	 */
	private int rtspRequestTimeout = 10000;
	private int lowLevelIsSending = 0;
	/**
	 * Non-null while a chunked message is being read; see inChunkedMessage and resetHeader.
	 */
	private RtmpChunkedInfo chunkedInfo = null;
	private boolean chunkedMsgDone = false;

	public RtmpSessionInfo(boolean ssl, String ipAddress) {
		this.ssl = ssl;
		this.ipAddress = ipAddress;
	}

	public void addHTTPSession(IHTTPStreamerSession httpSession) {
		addHTTPSession(httpSession, 0);
	}

	/**
	 * A maxSessions of 0 or less means no limit. Otherwise a new session is silently dropped once
	 * the set holds maxSessions; with a max of 2, a third distinct add is ignored. Re-adding a
	 * session that is already present never grows the set.
	 */
	public void addHTTPSession(IHTTPStreamerSession httpSession, int maxSessions) {
		synchronized (httpSessions) {
			if (maxSessions <= 0 || httpSessions.size() < maxSessions)
				httpSessions.add(httpSession);
		}
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate over it while other threads keep
	 * adding.
	 */
	public Set<IHTTPStreamerSession> getHTTPSession() {
		Set<IHTTPStreamerSession> httpSessions2 = new HashSet<IHTTPStreamerSession>();
		synchronized (httpSessions) {
			httpSessions2.addAll(httpSessions);
		}
		return httpSessions2;
	}

	/**
	 * Reads the request and stores null in one atomic step, so two racing callers cannot both
	 * receive the same request.
	 */
	public RtmpRequestMessage getAndClearPendingRequest() {
		return pendingRequest.getAndSet(null);
	}

	public RtmpRequestMessage getPendingRequest() {
		return pendingRequest.get();
	}

	public void setPendingRequest(RtmpRequestMessage request) {
		pendingRequest.set(request);
	}

	public boolean isPendingRequest() {
		return pendingRequest.get() != null;
	}

	/**
	 * Clears the per-request parse state. chunkedInfo is dropped only when chunkedMsgDone was set,
	 * so a chunked message still in progress survives the reset. chunkedMsgDone itself always goes
	 * back to false.
	 */
	public void resetHeader() {
		headerLength = 0;
		contentLength = 0;
		path = "";
		userAgent = null;
		if (chunkedMsgDone)
			chunkedInfo = null;
		chunkedMsgDone = false;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public int getReqIndex() {
		return reqIndex;
	}

	public void setReqIndex(int reqIndex) {
		this.reqIndex = reqIndex;
	}

	/**
	 * Pre-increment returns the new value; for example, 0 becomes 1 and 1 is returned.
	 */
	public int incReqIndex() {
		return ++reqIndex;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public int getHeaderLength() {
		return headerLength;
	}

	public void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * RTSP tunneling GET and POST sessions count as having a header even when headerLength is 0.
	 */
	public boolean gotHeader() {
		return headerLength > 0 || protocol == 38 || protocol == 39;
	}

	/**
	 * Header length plus body length of the current request; for example, 180 + 1200 = 1380.
	 */
	public int getReqSize() {
		return headerLength + contentLength;
	}

	public boolean isIdleRunning() {
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning) {
		this.idleRunning = idleRunning;
	}

	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getInHandler() {
		return inHandler;
	}

	public int incInHandler() {
		return ++inHandler;
	}

	public int decInHandler() {
		return --inHandler;
	}

	/**
	 * Removes and returns the oldest entry. ArrayList.remove(0) throws IndexOutOfBoundsException
	 * on an empty queue, so check isMessageQueueEmpty first.
	 */
	public Object getFirstMessageQueue() {
		return messageQueue.remove(0);
	}

	public boolean isMessageQueueEmpty() {
		return messageQueue.size() == 0;
	}

	public void addMessageQueue(Object o) {
		// a null entry is not queued right after another null entry
		boolean add = true;
		// Because removal happens only at the front, this check means no two null entries ever sit
		// next to each other in the queue.
		if (o == null && messageQueue.size() > 0 && messageQueue.get(messageQueue.size() - 1) == null)
			add = false;
		if (add)
			messageQueue.add(o);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public IServer getServer() {
		return server;
	}

	public void setServer(IServer server) {
		this.server = server;
	}

	public HostPort getHostPort() {
		return hostPort;
	}

	public void setHostPort(HostPort hostPort) {
		this.hostPort = hostPort;
	}

	public boolean isDidNotifySessionOpen() {
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen) {
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getRTSPSessionId() {
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId) {
		this.rtspSessionId = rtspSessionId;
	}

	public boolean isRTSPPacket() {
		return rtspPacket;
	}

	public void setRTSPPacket(boolean rtspPacket) {
		this.rtspPacket = rtspPacket;
	}

	/**
	 * Leftovers accumulate until clearLeftover runs; getLeftovers returns the live list, not a
	 * copy.
	 */
	public void addLeftover(RtmpLeftover leftover) {
		leftovers.add(leftover);
	}

	public boolean isLeftover() {
		return leftovers.size() > 0;
	}

	public void clearLeftover() {
		leftovers.clear();
	}

	public List<RtmpLeftover> getLeftovers() {
		return leftovers;
	}

	/**
	 * The lookup runs under the map's monitor; a track with no handler returns null.
	 */
	public IRTPMessageHandler getRTPInterleaveHandler(int track) {
		IRTPMessageHandler rtpHandler = null;
		synchronized (rtpInterleaveHandlers) {
			rtpHandler = rtpInterleaveHandlers.get(track);
		}
		return rtpHandler;
	}

	/**
	 * A second handler for the same track replaces the first.
	 */
	public void addRTPInterleaveHandler(int track, IRTPMessageHandler rtpHandler) {
		synchronized (rtpInterleaveHandlers) {
			rtpInterleaveHandlers.put(track, rtpHandler);
		}
	}

	public void clearRTPInterleaveHandler() {
		synchronized (rtpInterleaveHandlers) {
			rtpInterleaveHandlers.clear();
		}
	}

	public String getAccept() {
		return accept;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public IVHost getVHost() {
		return vHost;
	}

	public void setVHost(IVHost vhost) {
		vHost = vhost;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter() {
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter) {
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public boolean isCloseOnIdle() {
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean value) {
		closeOnIdle = value;
	}

	public long getLastBytesToWriteBytes() {
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes) {
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode() {
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode) {
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public int getRTSPRequestTimeout() {
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int value) {
		rtspRequestTimeout = value;
	}

	public int getLowLevelIsSending() {
		return lowLevelIsSending;
	}

	public void setLowLevelIsSending(int lowLevelIsSending) {
		this.lowLevelIsSending = lowLevelIsSending;
	}

	public String getRTSPTunnelingSessionId() {
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId) {
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public String getLocalIpAddress() {
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress) {
		this.localIpAddress = localIpAddress;
	}

	public long getLastBytesWrittenBytes() {
		return lastBytesWrittenBytes;
	}

	public void setLastBytesWrittenBytes(long value) {
		lastBytesWrittenBytes = value;
	}

	public RtmpChunkedInfo getChunkedInfo() {
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo) {
		this.chunkedInfo = chunkedInfo;
	}

	/**
	 * This is only a null test on chunkedInfo, so setChunkedInfo(null) also ends the chunked
	 * state.
	 */
	public boolean inChunkedMessage() {
		return chunkedInfo != null;
	}

	public boolean isChunkedMsgDone() {
		return chunkedMsgDone;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone) {
		this.chunkedMsgDone = chunkedMsgDone;
	}
}
