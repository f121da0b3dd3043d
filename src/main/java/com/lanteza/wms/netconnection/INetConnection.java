/*
 * The contract that NetConnection implements for an outgoing RTMP connection. Commands go out
 * through the call methods, are queued on the response functions, and any result callback is
 * stored in the call results under the call's id. A ping returns a timestamp that handlePingResult
 * later gets back, and checkPingTimeout looks at pings still unanswered. Incoming bytes carry over
 * between reads through the left-over data and the partial functions. Each registered stream gets
 * its own data, audio and video response objects.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

/**
 * A server-side RTMP client connection to another server (outgoing NetConnection).
 */
public interface INetConnection
{
	void addPartialFunction(Integer channelId, RequestFunction function);
	void addPublishStreams(IMediaStream stream);
	/**
	 * In NetConnection this only queues the message, on source 0; callResult may be null when no
	 * reply is wanted.
	 */
	void call(String method, INetConnectionCallResult callResult, Object ... params);
	void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object ... params);
	void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj, Object ... params);
	void checkLastIdlePing();
	void checkPingTimeout();
	void clearLeftOverData();
	void clearPartialFunctions();
	void close();
	void doIdle();
	IApplicationInstance getAppInstance();
	NetConnectionCallResults getCallResults();
	int getClientId();
	int getHandshake();
	INetConnectionCallResult getHandshakeResult();
	int getIdleFrequency();
	INetConnectionIdle getIdleHandler();
	long getLastValidateTime();
	int getLeftOverCID();
	byte[] getLeftOverData();
	int getNetConnectionId();
	long getNextConfirmBytesReceived();
	int getObjectEncoding();
	Map getPartialFunctions();
	int getProtocol();
	INetConnectionPublisher getPublishHandler();
	int getReceiveChunkSize();
	List getReqAMFObjs();
	AMFObj getResponseAMFObj(int index);
	AMFObj getRespAMFAudioObj(IMediaStream stream);
	AMFObj getRespAMFDataObj(IMediaStream stream);
	AMFObj getRespAMFVideoObj(IMediaStream stream);
	ResponseFunctions getRespFunctions();
	int getSendChunkSize();
	String getStreamType();
	MediaStreamMap getStreams();
	long getTotalInBytes();
	WOWZSession getWowzSession();
	void handleCallback(RequestFunction func);
	void handlePingResult(int pingTimestamp, boolean isPong);
	long incrementNextConfirmBytesReceived();
	boolean isSSL();
	boolean isValidatingConnection();
	void packetComplete();
	/**
	 * The returned timestamp is the value handlePingResult receives when the reply arrives.
	 */
	int ping(INetConnectionPingResult pingResult);
	void registerCallback(String name, INetConnectionCallback callback);
	void registerStream(IMediaStream stream);
	void removePublishStreams(IMediaStream stream);
	void setClientId(int clientId);
	void setHandshake(int handshake);
	void setLastValidateTime(long lastValidateTime);
	/**
	 * Keeps a copy of leftOver bytes from index on, for the next read to continue from.
	 */
	void setLeftOverData(byte[] data, int index, int leftOver);
	void setLeftOverData(byte[] data, int index, int leftOver, int leftOverCID);
	void setProtocol(int protocol);
	void setReceiveChunkSize(int receiveChunkSize);
	void setValidatingConnection(boolean validatingConnection);
	void setWowzSession(WOWZSession wowzSession);
	void unregisterStream(IMediaStream stream);
}
