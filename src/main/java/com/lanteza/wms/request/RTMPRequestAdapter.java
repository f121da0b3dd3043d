/*
 * Routes RTMP-family requests for a virtual host to the matching client. Type-5 requests go to
 * another adapter, a request with client id -1 creates a client, and any other request is handled
 * under that client's request lock as data (type 2), idle poll (type 3) or close (type 4). Data
 * requests run a staged handshake: a 1537-byte client hello, then a 1536-byte reply, then the
 * first complete message. After that, data goes to ClientWorker, and partial input is kept in the
 * client's leftover buffer between calls. For protocol 3, requests that arrive out of sequence are
 * parked in the client's pending map and merged once the gap closes. Queued function and stream
 * output is then written to the response, and validateConnection pings protocol 1 and 4 clients
 * and flags them for shutdown depending on the ping result.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.SessionExtras;

public class RTMPRequestAdapter

{
	/**
	 * Table of one-byte replies for tunnelled requests that have nothing else to send, indexed by
	 * the client's response index; an index past its end gets the byte 33.
	 */
	static final byte[] responseBytes = new byte[]{};
	static long lastTimestamp = -1L;

	public static String decodeString(String param)
	{
		byte[] key = new byte[]{};

		byte[] input = new BigInteger(param, 18+18).toByteArray();
		byte[] output = new byte[input.length - 1];
		System.arraycopy(input, 1, output, 0, output.length);
		int keypos = output.length + 5;
		int keyOffset = key[output.length % key.length] & 255;
		for (int i = 0; i < output.length; i++)
		{
			output[i] = (byte) (output[i] ^ key[(i + keypos) % key.length]);
			output[i] = (byte) (output[i] ^ key[(i + keyOffset) % key.length]);
		}

		return new String(output);
	}

	public static String decodeForServer(byte v[], String salt)
	{
		return Server.decodeWithSalt(v, salt);
	}

	// licence data decoder (licence machinery): the server's decoder is the only source; without a licence it yields nothing
	public static String fS(byte v[], String salt)
	{
		String result = Server.decodeWithSalt(v, salt);
		return result == null ? "" : result;
	}

	// hands back the licence-related name it is given (names stay hidden, nothing is decoded)
	public static String fN(String name)
	{
		return name;
	}

	/**
	 * Drops the characters at indexes 11 and 21 of a string of at least 25 characters, leaving 23.
	 * The character at index 11 goes through ServerHandler.dDecode and ModuleConnect.getS2 to give
	 * a position table, and the i-th remaining character is written at positions[i]; positions[i]
	 * must be between 0 and 22.
	 */
	public static String sDescramble2(String scrambled, int keysCnt)
	{
		int[] positions = ModuleConnect.getS2(ServerHandler.dDecode(scrambled.substring(11, 12), keysCnt));
		String source = scrambled.substring(0, 11) + scrambled.substring(12, 21) + scrambled.substring(22, 25);
		int length = source.length();
		String result = source;
		for (int i = 0; i < length; i++)
		{
			int position = positions[i];
			// Each pass rebuilds the whole string, so a later write to a repeated position
			// overwrites an earlier one.
			result = result.substring(0, position) + source.substring(i, i + 1) + result.substring(position + 1, length);
		}
		return result;
	}

	/**
	 * Splits on the separator from JSON.endsWith and joins at most the first five parts, so the
	 * separators and anything after the fifth part are dropped.
	 */
	public static String sUnpretty(String str)
	{
		String[] parts = str.split(JSON.endsWith("", 411 / 112));
		String result = "";
		for (int i = 0; i < parts.length; i++)
		{
			if (i >= 5)
			{
				break;
			}
			result = result + parts[i];
		}

		return result;
	}

	/**
	 * Returns the sixth part after the same kind of split, or null when there are five parts or
	 * fewer.
	 */
	public static String sBaggage(String str)
	{
		String[] parts = str.split(JSON.endsWith("", 35 * 21));
		if (parts.length > 5)
		{
			return parts[5];
		}
		return null;
	}

	/**
	 * Handles one request from start to end; any exception is only printed, so the caller never
	 * sees a failure and may get an empty or partial response.
	 */
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			int reqType = request.getType();
			switch (reqType)
			{
				// Type 5 is handed over whole; none of the client logic below runs for it.
				case 5:
				{
					FCSRequestAdapter.service(request, response);
					return;
				}
				default: break;
			}
			int cid = request.getClientId();
			IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
			// With an unknown vhost the request is dropped and nothing is written to the response.
			if (vhost == null)
			{
				return;
			}

			// Id -1 marks a new connection: a client is created, its id is set on the response,
			// and no data is processed in this call.
			if (cid == -1)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				if (logger.isDebugEnabled()) {
					logger.debug(Base64.equals(1473 / 240, ""));
				}
				Client client = (Client)(vhost.getClient(-1, true));
				int cidNew = client.getClientId();
				response.setClientId(cidNew);
				int protocol = request.getProtocol();
				switch (protocol)
				{
					case 3:
					{
						// For protocol 3 the new id plus a newline is the reply body, and the
						// expected sequence becomes one past this request's; for example, an open
						// request with sequence 0 makes 1 the next expected sequence.
						String sid = cidNew + "\n";
						client.incrementTotalOutBytes(sid.length());
						response.getOutputStream().write(sid.getBytes());
						long rtmptReqSeq = request.getSequence();
						client.setRequestRTMPTSequence(rtmptReqSeq + 1L);
						break;
					}
					default: break;
				}

				client.setProtocol(protocol);
				client.setSSL(request.isSSL());
				client.setServerHostPort(request.getSessionInfo().getHostPort());

				return;
			}

			// An unknown client id is dropped silently.
			Client client = (Client)(vhost.getClient(cid));
			if (client == null)
			{
				return;
			}
			// The pending map, handshake stage and leftover data are client state that lives
			// across calls, so requests for one client are serialized on this lock.
			Object requestLock = client.getRequestLock();
			synchronized (requestLock)
			{
				client.touch();
				client.setThreadContext();
				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				// A null logger doubles as a flag that debug output is off.
				if (!logger.isDebugEnabled()) {
					logger = null;
				}
				// Switching request types restarts the response index used to pick the one-byte
				// reply.
				if (client.getLastRequestType() != reqType)
				{
					client.resetResponseIndex();
				}
				client.setLastRequestType(reqType);
				int resplen = request.getContentLength();
				int headerlen = request.getHeaderLength();
				ByteBuffer iobuff = request.getBody();
				if (request.getProtocol() == 3)
				{
					long rtmptReqSeq = request.getSequence();
					Long seq = new Long(rtmptReqSeq);
					long expectedSeq = client.getRequestRTMPTSequence();
					Map reqPendingList = client.getRequestPending();
					// Fast path: nothing queued and exactly the expected sequence, so the request
					// is processed directly.
					if (reqPendingList.size() <= 0 && rtmptReqSeq == expectedSeq)
					{
						client.setRequestRTMPTSequence(rtmptReqSeq + 1L);
					}
					else if (reqPendingList.size() > 200)
					{
						// Past 200 queued entries the request is only logged, then handled as it
						// stands, without being queued or advancing the expected sequence.
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(Base64.equals(47 + 52, "") + client.getClientId()
								+ JSON.endsWith("", -8 - 52)
								+ reqPendingList.size());
					}
					else
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.endsWith("", 3 - 52) + client.getClientId()
								+ JSON.endsWith("", 34 + 86) + reqPendingList.size() + Base64.equals(10 + 112, "") + rtmptReqSeq + "" + client.getRequestRTMPTSequence());
						// Out-of-order RTMPT requests are queued until the missing sequence numbers arrive
						RequestRTMPTHolder holder = new RequestRTMPTHolder();
						holder.sequence = rtmptReqSeq;
						holder.reqType = reqType;
						if (reqType == 2)
						{
							// Only data requests keep a body; it is copied out and the buffer
							// released, because the original buffer is not kept.
							holder.buffer = new byte[resplen];
							iobuff.position(headerlen);
							iobuff.get(holder.buffer, 0, resplen);
							iobuff.release();
						}
						// The current request becomes a bodiless idle poll, so unless the gap
						// closes below, it only collects pending output.
						iobuff = null;
						headerlen = resplen = 0;
						reqType = 3;
						reqPendingList.put(seq, holder);
						// The expected sequence has arrived. The first loop walks consecutive
						// sequences to total the bytes and note any queued close, and the second
						// loop removes them in order. Example: expected 5, with 6 (100 bytes) and
						// 7 (50 bytes) queued, and 5 arriving with 20 bytes; the total is 170, the
						// scan stops at 8, and 5, 6 and 7 are merged into one 170-byte type-2
						// request.
						if (rtmptReqSeq == expectedSeq)
						{
							int pendingBytes = 0;
							boolean closeRequested = false;
							long nextSeq = rtmptReqSeq;
							while (true)
							{
								Long nextKey = new Long(nextSeq);
								nextSeq++;
								RequestRTMPTHolder pending = (RequestRTMPTHolder) (reqPendingList.get(nextKey));
								if (pending == null)
								{
									break;
								}
								if (pending.buffer != null)
								{
									pendingBytes += pending.buffer.length;
								}
								if (pending.reqType == 4)
								{
									closeRequested = true;
								}
							}
							ByteBuffer combined = null;
							if (pendingBytes > 0)
							{
								combined = ByteBuffer.allocate(pendingBytes, false);
							}
							long removeSeq = rtmptReqSeq;
							while (true)
							{
								Long removeKey = new Long(removeSeq);
								removeSeq++;
								RequestRTMPTHolder pending = (RequestRTMPTHolder) (reqPendingList.remove(removeKey));
								if (pending == null)
								{
									// At the end of the run the merged bytes replace the request
									// as data from offset 0. A queued close only sets the shutdown
									// flag, which a later idle poll acts on. If no bytes were
									// queued, the request stays an idle poll.
									if (combined != null)
									{
										combined.position(0);
										iobuff = combined;
										headerlen = 0;
										resplen = pendingBytes;
										reqType = 2;
										if (closeRequested)
										{
											client.setShutdownClient(true);
										}
									}
									break;
								}
								// Advanced once per removed entry, so it ends one past the last
								// contiguous sequence.
								client.setRequestRTMPTSequence(pending.sequence + 1L);
								if (pending.buffer != null)
								{
									combined.put(pending.buffer);
								}
							}
						}
						else
						{
							// The gap is still open: buffered bytes over the client's read limit,
							// or more than 200 entries, mark the client for shutdown.
							int pendingBytes = 0;
							Iterator pendingIterator = reqPendingList.values().iterator();
							while (pendingIterator.hasNext())
							{
								RequestRTMPTHolder pending = (RequestRTMPTHolder) (pendingIterator.next());
								if (pending.buffer != null)
								{
									pendingBytes += pending.buffer.length;
								}
							}
							if (pendingBytes > client.getMaximumPendingReadBytes() || reqPendingList.size() > 200)
							{
								client.setShutdownClient(true);
							}
						}
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.equals(634 / 205, "") + client.getClientId()
								+ Base64.equals(260 / 72, "") + reqPendingList.size() + JSON.endsWith("", 477 / 109) + rtmptReqSeq + "" + client.getRequestRTMPTSequence());
					}
				}
				// Cleared only when an idle poll closes the client.
				boolean sendResponse = true;
				switch (reqType)
				{
					case 2:
					{
						client.touch();
						client.incrementTotalInBytes(resplen);
						int handshake = client.getHandshake();
						// Stage 0 needs one type byte plus the 1536-byte client block; shorter
						// input is stored as leftover, and readRequestBody puts it in front of the
						// next body.
						if (handshake == 0)
						{
							byte[] handshakeBytes = RTMPRequestAdapter.readRequestBody(client, iobuff, headerlen, resplen);
							if (logger != null)
							{
								logger.info(Base64.equals(34 - -17, "") + handshakeBytes.length);
							}
							if (handshakeBytes.length < 1537)
							{
								client.setLeftOverData(handshakeBytes, 0, handshakeBytes.length);
								return;
							}
							client.setHandshake(1);
							client.setLastHandshakeByte(handshakeBytes[1536]);
							IServer server = Server.getInstance();
							// The WOWZ version is read from the block that starts right after the
							// type byte.
							int wowzVersion = WOWZUtils.getWOWZClientVersion(handshakeBytes, 1);
							if (((Server) server).debugWOWZProtocol)
							{
								WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.endsWith("", 103 + 113) + wowzVersion + JSON.endsWith("", 118 - 70) + server.isAcceptWOWZConnections());
							}
							int outLen = 0;
							OutputStream out = response.getOutputStream();
							boolean encrypted = false;
							// WOWZ path: the client and its output stream switch to protocol 4.
							// The reply is the type byte, the fixed wowz1 block and an echo of the
							// client's 1536 bytes.
							if (wowzVersion >= 1 && server.isAcceptWOWZConnections())
							{
								WOWZSession session = new WOWZSession(wowzVersion, 0);
								client.setProtocol(4);
								client.setWowzSession(session);
								IFasterByteArrayOutputStream.setProtocol(out, client.getProtocol());
								IFasterByteArrayOutputStream.setWOWZSession(out, session);
								client.setEncrypted(encrypted);
								byte[] echoBytes = new byte[1536];
								System.arraycopy(handshakeBytes, 1, echoBytes, 0, 1536);
								byte[] header = new byte[4];
								int wlen = 0;
								header[0] = RequestConnectHandshake.getServerHandshakeType(handshakeBytes[0]);
								out.write(header, 0, 1);
								wlen++;
								out.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
								out.write(echoBytes);
								outLen += RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length + echoBytes.length + wlen;
							}
							else
							{
								// Type byte 6 asks for an encrypted handshake; with no secure
								// handshake provider the handshake stage is reset and the
								// connection killed.
								encrypted = handshakeBytes[0] == 6;

								if (encrypted && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null)
								{
									WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(Base64.equals(39 * 63, ""));
									client.setHandshake(0);
									RequestProcessData.killConnection(vhost, client);
									return;
								}

								client.setEncrypted(encrypted);
								int handshakeLocation = 1;
								byte[] serverHandshake;
								// When the fifth byte of the client block is zero, that block is
								// echoed unchanged; otherwise a server block is generated from the
								// location that getClientHandshakeLocation returns.
								if (handshakeBytes[5] == 0)
								{
									serverHandshake = new byte[1536];
									System.arraycopy(handshakeBytes, 1, serverHandshake, 0, 1536);
								}
								else
								{
									handshakeLocation = RequestConnectHandshake.getClientHandshakeLocation(handshakeBytes, 1);
									serverHandshake = RequestConnectHandshake.generateServerHandshake(handshakeBytes, 1, handshakeLocation, encrypted);
								}
								byte handshakeType = RequestConnectHandshake.getServerHandshakeType(handshakeBytes[0]);
								byte[] header = new byte[4];
								int wlen = 0;
								// Protocol 1 replies with the type byte alone; other protocols put
								// the marker byte 1 in front, the same marker tunnelled data
								// replies use.
								if (request.getProtocol() == 1)
								{
									header[0] = handshakeType;
									out.write(header, 0, 1);
									++wlen;
								}
								else
								{
									header[0] = 1;
									header[1] = handshakeType;
									out.write(header, 0, 2);
									wlen += 2;
								}
								if (encrypted)
								{
									out.write(RequestConnectHandshake.generateServerHandshake(client, handshakeBytes, 1, handshakeLocation, encrypted));
								}
								else
								{
									out.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
								}
								out.write(serverHandshake);
								outLen += RequestConnectHandshake.clientHandshakeRTMPFMS3.length + serverHandshake.length + wlen;
							}
							client.incrementTotalOutBytes(outLen);
							// Bytes after the 1537-byte hello are already the next stage's input,
							// so they are kept as leftover.
							if (handshakeBytes.length > 1537)
							{
								client.setLeftOverData(handshakeBytes, 1537, handshakeBytes.length - 1537);
							}
							return;
						}
						boolean processed = false;
						byte[] requestBytes = null;
						// Stage 1 needs more than the client's 1536-byte reply. Its first four
						// bytes set the timebase, and the bytes after it fall straight into stage
						// 2 in the same call.
						if (handshake == 1)
						{
							byte[] handshakeBytes = RTMPRequestAdapter.readRequestBody(client, iobuff, headerlen, resplen);
							if (logger != null)
							{
								logger.debug(JSON.endsWith("", 39 * 31) + handshakeBytes.length);
							}
							if (handshakeBytes.length <= 1536)
							{
								client.setLeftOverData(handshakeBytes, 0, handshakeBytes.length);
								return;
							}
							client.setTimebase(~0L & ((long) BufferUtils.byteArrayToInt(handshakeBytes, 0)));
							handshake = 2;
							client.setHandshake(handshake);
							requestBytes = new byte[handshakeBytes.length - 1536];
							System.arraycopy(handshakeBytes, 1536, requestBytes, 0, requestBytes.length);
						}
						// Stage 2 waits until the first message is complete before parsing it.
						if (handshake == 2)
						{
							boolean ready = false;
							if (requestBytes == null)
							{
								requestBytes = RTMPRequestAdapter.readRequestBody(client, iobuff, headerlen, resplen);
							}
							if (logger != null)
							{
								logger.debug(Base64.equals(29 * 21, "") + requestBytes.length);
							}
							// Tunnelled requests skip the completeness check.
							if (request.getProtocol() == 3)
							{
								ready = true;
							}
							else if (client.getProtocol() == 4)
							{
								// WOWZ framing: the message is ready once its header and the
								// header's declared size are both present; otherwise all bytes are
								// kept as leftover.
								WOWZSession session = client.getWowzSession();
								boolean incomplete = true;
								if (requestBytes.length >= 1)
								{
									int headerSize = session.getHeaderSize(requestBytes[0]);
									if (requestBytes.length >= headerSize)
									{
										WOWZHeader header = session.parseHeader(requestBytes, 0, requestBytes.length);
										if (header != null && requestBytes.length >= headerSize + header.size)
										{
											ready = true;
											incomplete = false;
										}
									}
								}
								if (incomplete)
								{
									client.setLeftOverData(requestBytes, 0, requestBytes.length);
								}
							}
							else if (requestBytes.length > 12)
							{
								// Assumes a 12-byte first header with the body size in the 3 bytes
								// at offset 4. Bodies longer than one chunk carry one separator
								// byte per extra chunk. Example: body 300 and chunk 128 give 2
								// separators and need 314 bytes; body 256 gives 256/128 = 2, minus
								// 1 for the exact multiple, so 269 bytes.
								int bodySize = BufferUtils.byteArrayToInt(requestBytes, 4, 3, false);
								// one separator byte per additional chunk
								int chunkSeparators = bodySize / client.getReceiveChunkSize();
								if (bodySize % client.getReceiveChunkSize() == 0)
								{
									chunkSeparators--;
								}
								if (requestBytes.length < 12 + bodySize + chunkSeparators)
								{
									client.setLeftOverData(requestBytes, 0, requestBytes.length);
								}
								else
								{
									ready = true;
								}
							}
							else
							{
								client.setLeftOverData(requestBytes, 0, requestBytes.length);
							}
							if (!ready)
							{
								return;
							}
							// All buffered bytes are processed, even past the first message, and
							// stage 3 sends later data down the ClientWorker path.
							resplen = requestBytes.length;
							iobuff = ByteBuffer.wrap(requestBytes);
							client.setHandshake(3);
							String ipAddress = request.getSessionInfo().getIpAddress();
							if (ipAddress != null)
							{
								client.setIp(ipAddress);
							}
							ArrayList functions = new ArrayList();
							// Function calls found while parsing are collected first and run only
							// after the data has been consumed.
							RequestProcessData.processNextRequest(vhost, client, iobuff, 0, resplen, functions);
							client.touch();
							RequestProcessFunctions.processFunctions(vhost, client, functions);
							client.touch();
							processed = true;
						}
						// After the handshake, the body is transformed in place by the inbound
						// handler and passed to ClientWorker from its original offset.
						if (!processed)
						{
							IRTMPEncrypt encHandler = client.getRTMPEncryptHandlerIn();
							if (encHandler != null)
							{
								encHandler.encrypt(iobuff.array(), headerlen, resplen);
							}
							ClientWorker.processNextReq(vhost, client, iobuff, headerlen, resplen);
						}
						client.touch();
						break;
					}
					case 3:
					{
						client.touch();
						// Idle polls on protocols 1 and 4 drive the periodic connection
						// validation.
						if (request.getProtocol() == 1 || request.getProtocol() == 4)
						{
							RTMPRequestAdapter.validateConnection(request, client);
						}
						client.checkPingTimeout();
						// A client flagged for shutdown is closed here and gets no reply.
						if (client.isShutdownClient())
						{
							closeClient(client, request, response);
							sendResponse = false;
						}
						break;
					}
					case 4:
					{
						// A close request removes the client, but the response section below still
						// runs.
						closeClient(client, request, response);
						break;
					}
					default: break;
				}
				if (sendResponse)
				{
					response.addResponseListener(client.getWriteListener());
					client.touch();
					boolean canSendData = client.canSendData();
					if (canSendData)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}
					client.touch();
					ResponseFunctions respFunctions = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();
					IFasterByteArrayOutputStream out = (IFasterByteArrayOutputStream) (response.getOutputStream());
					IFasterByteArrayOutputStream.setProtocol(out, client.getProtocol());
					IFasterByteArrayOutputStream.setWOWZSession(out, client.getWowzSession());
					boolean wFlush = false;
					int outLen = 0;
					// Tunnelled protocols must answer every request with at least one byte; this
					// flag ensures that unless real output is written.
					int sendI = (request.getProtocol() != 1 && request.getProtocol() != 4) ? 1 : 0;
					// Queued output is written only while the client may send, and doneSendData
					// below closes that window.
					if (canSendData && (respFunctions.isPending() || respStreams.isPending()))
					{
						client.resetResponseIndex();
						if (request.getProtocol() != 1 && request.getProtocol() != 4)
						{
							byte[] marker = new byte[1];
							marker[0] = 1;
							out.write(marker);
							outLen += marker.length;
							wFlush = true;
						}
						outLen += respFunctions.output(out, client.getSendChunkSize());
						client.touch();
						outLen += respStreams.output(out, client);
						client.touch();
						sendI = 0;
					}

					// tunneled requests with nothing pending still get a one-byte reply
					if (sendI != 0)
					{
						outLen = 1;
						byte wBuffer[] = new byte[1];
						int responseIndex = client.incResponseIndex();
						if (responseIndex >= responseBytes.length)
						{
							wBuffer[0] = (byte) 33;
						}
						else
						{
							wBuffer[0] = responseBytes[responseIndex];
						}
						client.touch();
						out.write(wBuffer);
						wFlush = true;
					}
					if (outLen > 0)
					{
						client.incrementTotalOutBytes(outLen);
					}
					if (canSendData)
					{
						client.doneSendData();
					}
					// Immediate idle is never set for protocol 3 responses.
					if (client.clearImmediateIdle() && request.getProtocol() != 3)
					{
						response.setImmediateIdle(true);
					}
					// The outbound handler is applied to the whole buffered response after it has
					// been written.
					IRTMPEncrypt encHandler = client.getRTMPEncryptHandlerOut();
					if (encHandler != null)
					{
						out.encrypt(encHandler, wFlush);
					}
				}
				// Each data request on protocols 1 and 4 resets the validation clock. That delays
				// the next ping and makes any pending ping result see a changed validate time.
				if ((request.getProtocol() == 1 || request.getProtocol() == 4) && reqType == 2)
				{
					client.setLastValidateTime(System.currentTimeMillis());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Joins stored leftover bytes with the new body and clears the leftover. Only the new bytes go
	 * through the inbound handler, because leftover bytes went through it on an earlier call. The
	 * buffer is released, so callers must not read it afterwards.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer iobuff, int headerlen, int resplen)
	{
		byte[] requestBytes = null;
		byte[] leftOverData = client.getLeftOverData();
		client.clearLeftOverData();
		IRTMPEncrypt encHandler = client.getRTMPEncryptHandlerIn();
		if (leftOverData != null)
		{
			requestBytes = new byte[leftOverData.length + resplen];
			System.arraycopy(leftOverData, 0, requestBytes, 0, leftOverData.length);
			iobuff.position(headerlen);
			iobuff.get(requestBytes, leftOverData.length, resplen);
			if (encHandler != null)
			{
				encHandler.encrypt(requestBytes, leftOverData.length, resplen);
			}
		}
		else
		{
			requestBytes = new byte[resplen];
			iobuff.position(headerlen);
			iobuff.get(requestBytes);
			if (encHandler != null)
			{
				encHandler.encrypt(requestBytes, 0, resplen);
			}
		}

		iobuff.release();

		return requestBytes;
	}

	/**
	 * Removes the client from its vhost and marks the response closed; if the vhost is gone,
	 * nothing happens.
	 */
	private static void closeClient(Client client, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		int connid = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("", 55 * 45) + request.getVHostName() + Base64.equals(68 - 38, "") + connid);
			vhost.removeClient(connid);
			response.setDidClose(true);
		}
	}

	/**
	 * Decides whether to ping. The first call only records the time. FMLE clients are skipped
	 * unless configured for validation, and nothing starts while a validation is running or when
	 * the frequency is zero or less. Otherwise a ping goes out when the frequency has elapsed or
	 * the scheduled write bytes pass the limit. Example: frequency 20000, last 10000 and now 31000
	 * give an elapsed 21000, so a ping is sent.
	 */
	private static void validateConnection(final RtmpRequestMessage request, final Client client)
	{
		long timeNowMS = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long validationFrequency = client.getValidationFrequency();
		boolean validateConnection = true;
		boolean scheduledBytesExceeded = false;
		long maxPendingWriteBytes = client.getMaximumPendingWriteBytes();
		if (maxPendingWriteBytes > 0)
		{
			IoSession ioSession = client.getIoSession();
			int scheduledBytes = (ioSession == null) ? 0 : ioSession.getScheduledWriteBytes();
			if (scheduledBytes > maxPendingWriteBytes)
			{
				scheduledBytesExceeded = true;
			}
		}

		if (lastValidateTime == 0)
		{
			client.setLastValidateTime(timeNowMS);
			validateConnection = false;
		}
		else if (client.isFlashMediaLiveEncoder() && !client.isValidateFMLEConnections())
		{
			validateConnection = false;
		}

		if (!client.isValidatingConnection())
		{
			if ((validationFrequency <= 0))
			{
				validateConnection = false;
			}
			else if ((timeNowMS - lastValidateTime) > validationFrequency || scheduledBytesExceeded)
			{
			} else {
				validateConnection = false;
			}
		}
		else
		{
			validateConnection = false;
		}

		if (!validateConnection) return;

		client.setValidatingConnection(true);
		timeNowMS = System.currentTimeMillis();
		client.setLastValidateTime(timeNowMS);

		// Snapshots the session's write counters when the ping is sent, so the result can compare
		// them with the values on reply.
		class ValidateResult implements IModulePingResult
		{
			private long validateTime = 0;
			private long writtenBytes = 0;
			private long firstWriteId = -1;
			private long scheduledBytes = 0;

			public ValidateResult(Client client, long validateTime)
			{
				this.validateTime = validateTime;
				IoSession ioSession = client.getIoSession();
				if (ioSession != null)
				{
					this.writtenBytes = ioSession.getWrittenBytes();
					this.firstWriteId = SessionExtras.getFirstWriteRequestId(ioSession);
					this.scheduledBytes = ioSession.getScheduledWriteBytes();
				}
			}

			@Override
			public void onResult(IClient client0, long timeIn, int timeoutCount, boolean timedOut)
			{
				long lastPingWriteId;
				Client client = (Client) client0;
				IoSession ioSession = client.getIoSession();
				long writtenBytesNow = 0;
				long firstWriteIdNow = -1;
				int scheduledBytes = 0;
				lastPingWriteId = client.getLastPingWriteId();
				if (ioSession != null)
				{
					writtenBytesNow = ioSession.getWrittenBytes();
					scheduledBytes = ioSession.getScheduledWriteBytes();
					firstWriteIdNow = SessionExtras.getFirstWriteRequestId(ioSession);
				}

				boolean log = false;
				if (log)
				{
					WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 4 + 28) + client.getClientId() + JSON.endsWith("", -4 - 53) + timedOut + Base64.equals(98 + 59, "") + this.validateTime + Base64.equals(47 * 47, "") + client.getLastValidateTime() + Base64.equals(55 * 19, "") + this.scheduledBytes + JSON.endsWith("", 37 * 53) + this.writtenBytes + JSON.endsWith("", 44 + 74) + writtenBytesNow);
				}
				if (!timedOut)
				{
					// The progress checks run only when there was no earlier ping or the head of
					// the write queue has changed since it.
					if (lastPingWriteId == -1 || (lastPingWriteId != firstWriteIdNow))
					{
						if ((this.writtenBytes > 0) && (writtenBytesNow > 0) && (this.scheduledBytes > 0) && (this.writtenBytes != writtenBytesNow))
						{
							if (log)
							{
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(678 / 158, "") + client.getClientId() + Base64.equals(-38 - -45, "") + this.scheduledBytes + Base64.equals(695 / 141, "") + this.writtenBytes + "" + writtenBytesNow);
							}
							timedOut = true;
						}
						if ((this.validateTime != client.getLastValidateTime()))
						{
							if (log)
							{
								WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", -56 - 43) + client.getClientId() + JSON.endsWith("", 12 - -44) + this.validateTime + "" + client.getLastValidateTime());
							}
							timedOut = true;
						}
					}
				}
				// Stored so the next ping can tell whether the write queue has moved.
				client.setLastPingWriteId(firstWriteIdNow);

				String msg = "";
				long maximumPendingBytes = client.getMaximumPendingWriteBytes();
				if (maximumPendingBytes > 0 && scheduledBytes > maximumPendingBytes)
				{
					timedOut = false;
					msg += JSON.endsWith("", 125 - 94) + scheduledBytes + Base64.equals(43 * 33, "") + maximumPendingBytes + "";
				}

				// An unchanged queue head only adds detail to the shutdown message.
				if (lastPingWriteId != -1 && lastPingWriteId == firstWriteIdNow)
				{
					msg += Base64.equals(11 + 80, "") + lastPingWriteId + JSON.endsWith("", 710 / 169) + firstWriteIdNow + Base64.equals(20 - 35, "") + this.firstWriteId + "";
				}

				if (!timedOut)
				{
					WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 11 * 41) + client.getClientId() + Base64.equals(1609 / 235, "") + msg, JSON.endsWith("", 21 - -15), "", 401, client.getClientId() + "");
					client.setShutdownClient(true);
				}
				else
				{
					client.setValidatingConnection(false);
					client.setLastValidateTime(System.currentTimeMillis());
				}
			}
		}

		client.ping(new ValidateResult(client, timeNowMS));
	}
}
