/*
 * Holds the state of one outgoing RTMP connection and queues what it sends. sendCall builds each
 * command as a ResponseFunction and adds it to respFunctions, and stores any result callback in
 * callResults under the id the message carries. ping writes a user control event on chunk stream 2
 * and records its timestamp in pingResults, which handlePingResult and checkPingTimeout pass on
 * to. Each registered stream gets three consecutive AMFObj slots after the fixed ones at 2 to 4,
 * and streamAMFIndexes finds them. Left-over bytes and partial functions hold incoming data across
 * reads, and close clears them along with the send queue.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * A server-side RTMP client connection: connects to another server, performs the client handshake (through
 * NetConnectionAdapter), sends commands with result callbacks, answers pings and carries published streams.
 * Chunk streams: 2 control, 3 commands, then three (data, audio, video) per registered stream starting at 4.
 */
public class NetConnection implements INetConnection
{
	/**
	 * The step by which nextConfirmBytesReceived grows; it starts at one step, so the marks run
	 * 125000, 250000, 375000 and so on.
	 */
	private static final long CONFIRM_BYTESRECEIVED = 125000;
	/**
	 * The RTMP default chunk size; both directions start at it.
	 */
	private static final int DEFAULT_CHUNK_SIZE = 128;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	/**
	 * Stays -1 until setClientId gives a value.
	 */
	private int clientId = -1;
	private int protocol = 1;
	/**
	 * Handshake stage; connect resets it to 0, and checkLastIdlePing pings only from stage 2 on.
	 */
	private int handshake = 0;
	private boolean isSSL = false;
	private boolean validatingConnection = false;
	/**
	 * The encoding given to new AMFObj slots; changing it later affects only the slots
	 * registerStream creates after the change.
	 */
	private int objectEncoding = AMFData.OBJECT_ENCODING_AMF0;
	private int receiveChunkSize = DEFAULT_CHUNK_SIZE;
	private int sendChunkSize = DEFAULT_CHUNK_SIZE;
	private int liveRepeaterCapabilities = 0;
	private IoSession session = null;
	private WOWZSession wowzSession = null;
	private IMediaStream targetStream = null;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;
	/**
	 * Result callbacks by call id; sendCall adds one only when a callback is given.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	/**
	 * Each ping sent, with its send time, timestamp and callback (which may be null), kept for
	 * handlePingResult and checkPingTimeout.
	 */
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	/**
	 * Handlers for commands the remote side sends, keyed by command name and guarded by the map's
	 * own lock.
	 */
	private Map<String, INetConnectionCallback> callbacks = new HashMap<String, INetConnectionCallback>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	/**
	 * Request functions still being assembled, keyed by channel id.
	 */
	private Map partialFunctions = new HashMap();
	private List reqAMFObjs = new ArrayList();
	/**
	 * Outgoing AMFObj slots indexed by chunk stream id: 0 and 1 hold null, 2 to 4 are fixed, then
	 * three per registered stream. The list also serves as the lock for streamAMFIndexes.
	 */
	private List<AMFObj> responseAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Each registered stream's first (data) slot in responseAMFObjs; its audio slot is at +1 and
	 * its video slot at +2.
	 */
	private Map<IMediaStream, Integer> streamAMFIndexes = new HashMap<IMediaStream, Integer>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * A copy of the bytes the last read did not use; leftOverCID is -1 when none is set.
	 */
	private byte[] leftOverData = null;
	private int leftOverCID = -1;
	/**
	 * Starts at construction time, so the first idle ping waits at least one full idle period.
	 */
	private long lastValidateTime = System.currentTimeMillis();
	private long lastIdlePingTime = 0;
	private long lastPingWriteId = 0;
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	/**
	 * Added to each ping timestamp so that two pings in the same millisecond still get different
	 * values.
	 */
	private int pingCounter = 0;
	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();
	/**
	 * A copy of the total counter taken at the last addIOPerformance call; null before the first
	 * call.
	 */
	private IOPerformanceCounter lastTotalIOSnapshot = null;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		// Fills slots 0 to 4 with null first, because List.set fails on an index past the list
		// size; the fixed objects then go in at 2, 3 and 4.
		for (int i = 0; i < 5; i++)
			responseAMFObjs.add(null);
		responseAMFObjs.set(2, new AMFObj(2, objectEncoding));
		responseAMFObjs.set(3, new AMFObj(3, objectEncoding));
		responseAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	public void connect(String host, int port, boolean isSSL, HostPortSSLConfig sslConfig, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		connect(host, port, isSSL, sslConfig, connectTimeout, handshakeResult, null);
	}

	/**
	 * Opens the TCP (or SSL) connection; the handshake runs when the session opens and handshakeResult hears when it is done.
	 */
	public void connect(String host, int port, boolean isSSL, HostPortSSLConfig sslConfig, int connectTimeout, INetConnectionCallResult handshakeResult, String bindAddress)
	{
		this.isSSL = isSSL;
		this.handshakeResult = handshakeResult;
		// Resets the stage so that each connect starts the handshake from 0.
		this.handshake = 0;
		NetConnectionConnection connection = new NetConnectionConnection((VHost)appInstance.getVHost());
		this.session = connection.connect(this, host, port, isSSL, sslConfig, connectTimeout, null, bindAddress);
		// A null session means no connection was made; only a warning is logged, and
		// handshakeResult is not called here.
		if (this.session == null)
			WMSLoggerFactory.getLogger(NetConnection.class).warn("NetConnection.connect: no session: " + host + ":" + port);
	}

	public IoSession getSession()
	{
		return session;
	}

	/**
	 * A null from convertParams becomes an empty array, so the loop in sendCall needs no null
	 * check.
	 */
	private AMFData[] toAMF(Object[] params)
	{
		AMFData[] ret = AMFUtils.convertParams(params);
		return ret == null ? new AMFData[0] : ret;
	}

	/**
	 * Builds one command message and queues it on respFunctions; nothing is written here. The call
	 * id stays 0 when no callback is given, so no reply is tracked. A command object, if given, is
	 * set at body index 2, ahead of the params; callConnect uses this for the connect object. src
	 * is 0 for connection calls and the stream's getSrc for stream calls.
	 */
	private void sendCall(String method, int src, INetConnectionCallResult callResult, AMFData command, Object[] params)
	{
		double callId = 0;
		if (callResult != null)
			callId = callResults.add(callResult);
		ResponseFunction func = new ResponseFunction(this);
		func.createDefaultMessage(method, callId);
		if (command != null)
			func.setBody(2, command);
		func.setSrc(src);
		func.setTimecode(0);
		for (AMFData arg : toAMF(params))
			func.addBody(arg);
		respFunctions.add(func);
	}

	public void call(String method, INetConnectionCallResult callResult, Object ... params)
	{
		sendCall(method, 0, callResult, null, params);
	}

	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object ... params)
	{
		// A null stream sends on src 0, the same as the call without a stream.
		sendCall(method, stream == null ? 0 : stream.getSrc(), callResult, null, params);
	}

	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj, Object ... params)
	{
		sendCall("connect", 0, callResult, connectObj, params);
	}

	public void registerCallback(String name, INetConnectionCallback callback)
	{
		synchronized(callbacks)
		{
			// A null callback removes the name; registering a name again replaces the earlier
			// handler.
			if (callback == null)
				callbacks.remove(name);
			else
				callbacks.put(name, callback);
		}
	}

	/**
	 * A command from the remote server: handed to the callback registered under its name.
	 */
	public void handleCallback(RequestFunction func)
	{
		AMFDataList message = func.getMessage();
		// An empty message is dropped without any log.
		if (message == null || message.size() == 0)
			return;
		// Element 0 of the message is the command name used for the lookup.
		String name = message.getString(0);
		INetConnectionCallback callback;
		// Only the lookup holds the lock; onCallback runs after it is released, so other threads
		// can register callbacks while a handler is running.
		synchronized(callbacks)
		{
			callback = callbacks.get(name);
		}
		if (callback != null)
			callback.onCallback(this, func, message);
		else
			WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback: no handler: " + name);
	}

	public int ping(INetConnectionPingResult pingResult)
	{
		int pingTimestamp;
		synchronized(this)
		{
			pingCounter++;
			// The millisecond clock masked to 31 bits, plus the counter: at a clock of 1000 with
			// counter 3 the timestamp is 1003.
			pingTimestamp = (int)(System.currentTimeMillis() & 0x7fffffff) + pingCounter;
		}
		// Recorded before the request is queued; pingResult is null for idle pings.
		pingResults.add(System.currentTimeMillis(), pingTimestamp, pingResult);
		// Any ping, idle or explicit, counts as recent activity for checkLastIdlePing.
		lastIdlePingTime = System.currentTimeMillis();
		// user control event 6 (ping request) with the timestamp, on the control chunk stream
		ResponseFunction func = new ResponseFunction(this, getResponseAMFObj(2));
		// Type 4 is the RTMP user control message.
		func.setType(4);
		// A two-byte event type 6, then the timestamp in four bytes, high byte first: 0x01020304
		// gives 0, 6, 1, 2, 3, 4.
		func.addBytes(new byte[]{0, 6, (byte)(pingTimestamp >> 24), (byte)(pingTimestamp >> 16), (byte)(pingTimestamp >> 8), (byte)pingTimestamp});
		respFunctions.add(func);
		return pingTimestamp;
	}

	public void handlePingResult(int pingTimestamp, boolean isPong)
	{
		pingResults.handleResult(this, pingTimestamp, isPong);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	public void checkLastIdlePing()
	{
		long now = System.currentTimeMillis();
		int frequency = getIdleFrequency();
		// Sends an idle ping, with no callback, only when idle pings are on, the handshake has
		// reached stage 2, and both the last complete packet and the last ping are older than the
		// frequency. Example: a frequency of 10000 with 12 s since the last packet and 11 s since
		// the last ping sends one.
		if (frequency > 0 && handshake >= 2 && now - lastValidateTime > frequency && now - lastIdlePingTime > frequency)
			ping(null);
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public void doIdle()
	{
		// queued messages go out on the session handler's next idle tick (NetConnectionAdapter.service)
		checkPingTimeout();
	}

	public void close()
	{
		// Read once into a local, so the null check and close use the same value.
		IoSession s = session;
		if (s != null)
			s.close();
		// Queued messages that were not sent are dropped; callbacks, call results, pending pings
		// and stream slots are kept.
		respFunctions.clear();
		clearPartialFunctions();
		clearLeftOverData();
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized(responseAMFObjs)
		{
			// Registering a stream that is already registered does nothing.
			if (streamAMFIndexes.containsKey(stream))
				return;
			// New slots go at the end of the list, and each AMFObj's chunk id equals its list
			// index: the first stream gets 5, 6 and 7, the next 8, 9 and 10.
			int index = responseAMFObjs.size();
			for (int i = 0; i < 3; i++)
				responseAMFObjs.add(new AMFObj(index + i, objectEncoding));
			streamAMFIndexes.put(stream, Integer.valueOf(index));
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized(responseAMFObjs)
		{
			// Only the index entry is removed; the stream's three slots stay in the list, so a
			// later registration gets new ids.
			streamAMFIndexes.remove(stream);
		}
		removePublishStreams(stream);
	}

	/**
	 * offset 0 is data, 1 is audio and 2 is video; an unregistered stream gives null.
	 */
	private AMFObj getStreamAMFObj(IMediaStream stream, int offset)
	{
		synchronized(responseAMFObjs)
		{
			Integer index = streamAMFIndexes.get(stream);
			if (index == null)
				return null;
			return responseAMFObjs.get(index.intValue() + offset);
		}
	}

	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		return getStreamAMFObj(stream, 0);
	}

	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		return getStreamAMFObj(stream, 1);
	}

	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		return getStreamAMFObj(stream, 2);
	}

	public AMFObj getResponseAMFObj(int index)
	{
		synchronized(responseAMFObjs)
		{
			// An index outside the list gives null; indexes 0 and 1 are in range but hold null
			// too.
			if (index < 0 || index >= responseAMFObjs.size())
				return null;
			return responseAMFObjs.get(index);
		}
	}

	public void addPublishStreams(IMediaStream stream)
	{
		synchronized(publishStreams)
		{
			// Ignores null and duplicates, so each stream appears once, in the order it was added.
			if (stream != null && !publishStreams.contains(stream))
				publishStreams.add(stream);
		}
	}

	public void removePublishStreams(IMediaStream stream)
	{
		synchronized(publishStreams)
		{
			publishStreams.remove(stream);
		}
	}

	public List<IMediaStream> getPublishStreams()
	{
		synchronized(publishStreams)
		{
			// Returns a copy, so callers can iterate over it while streams are added or removed.
			return new ArrayList<IMediaStream>(publishStreams);
		}
	}

	public void packetComplete()
	{
		// Marks a complete incoming packet; checkLastIdlePing measures idleness from this time.
		lastValidateTime = System.currentTimeMillis();
	}

	public Map getPartialFunctions()
	{
		// Returns the map itself, not a copy.
		return partialFunctions;
	}

	public void addPartialFunction(Integer channelId, RequestFunction function)
	{
		partialFunctions.put(channelId, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void setLeftOverData(byte[] data, int index, int leftOver)
	{
		if (data != null)
		{
			// Copies leftOver bytes from index into a new array, so the caller can reuse its
			// buffer: 10 bytes with index 7 and leftOver 3 keep bytes 7 to 9. Null data leaves the
			// earlier left-over data as it was.
			leftOverData = new byte[leftOver];
			System.arraycopy(data, index, leftOverData, 0, leftOver);
		}
	}

	public void setLeftOverData(byte[] data, int index, int leftOver, int leftOverCID)
	{
		setLeftOverData(data, index, leftOver);
		// leftOverCID is set even when data is null.
		this.leftOverCID = leftOverCID;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public String getStreamType()
	{
		return appInstance.getStreamType();
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public int getIdleFrequency()
	{
		// Half the application's ping timeout, by integer division, or 0 (idle pings off) when the
		// timeout is 0 or less: 20000 gives 10000.
		return appInstance.getPingTimeout() > 0 ? appInstance.getPingTimeout() / 2 : 0;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public long incrementNextConfirmBytesReceived()
	{
		// Moves the mark one step and returns the new mark: 125000 becomes 250000.
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public boolean isSSL()
	{
		return isSSL;
	}

	public void setSSL(boolean isSSL)
	{
		this.isSSL = isSSL;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public void setLiveRepeaterCapabilities(int capabilities)
	{
		this.liveRepeaterCapabilities = capabilities;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	public void incrementTotalInBytes(long bytes)
	{
		totalIOPerformanceCounter.incrementMessagesIn(bytes);
	}

	public void incrementTotalOutBytes(long bytes)
	{
		totalIOPerformanceCounter.incrementMessagesOut(bytes);
	}

	public void incrementMediaInBytes(long bytes)
	{
		mediaIOPerformanceCounter.incrementMessagesIn(bytes);
	}

	public void incrementMediaOutBytes(long bytes, long count)
	{
		mediaIOPerformanceCounter.incrementMessagesOut(bytes, count);
	}

	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformanceCounter;
	}

	/**
	 * Adds what this connection moved since the last call to the given (application-wide) counter.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter)
	{
		// The snapshot is taken first, so bytes counted while the add runs go into the next call.
		IOPerformanceCounter current = totalIOPerformanceCounter.clone();
		counter.addDifference(current, lastTotalIOSnapshot);
		// The snapshot becomes the base for the next call, so each byte is added only once.
		lastTotalIOSnapshot = current;
		// Returns the live total counter, not the snapshot.
		return totalIOPerformanceCounter;
	}
}
