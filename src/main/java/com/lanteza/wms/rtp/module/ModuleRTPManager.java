/*
 * Serves client calls that set up and tear down RTP receive channels, each named by a
 * client-supplied key. setupRTPChannel closes any session already under that key, then
 * setupSession builds the session, stream and tracks. setupSession also allocates UDP ports and
 * writes the session id, ports and response status into the request object, which is sent back to
 * the client. Three maps record key to session id and the client behind each key, all guarded by
 * lock. onDisconnect and onAppStop close the affected sessions, and a separate daemon SAP listener
 * thread can be started or stopped on request.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp {
	private IApplicationInstance appInstance = null;
	private RTPSAPListener sapListener = null;
	private Map<String, String> sessionIds = new HashMap<String, String>();
	/**
	 * put replaces the earlier entry, so this holds only the latest key per client; onDisconnect
	 * uses clientIds, so every key the client set up is still closed.
	 */
	private Map<Integer, String> keysByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIds = new HashMap<String, Integer>();
	/**
	 * Guards all three maps; since Java monitors are reentrant, setupRTPChannel can hold it while
	 * calling closeSession and setupSession.
	 */
	Object lock = new Object();

	// sessionIds maps {key, sessionId}; keysByClientId and clientIds track which client set up each key
	// - when session torn down -- remove tracking and entry
	// - when re-setup session -- check for existing, tear down and replace
	// - on disconnect -- tear down the session of every key the client set up

	public ModuleRTPManager() {
		super();
	}

	public void onAppStart(IApplicationInstance appInstance) {
		getLogger().info(Base64.equals(19 * 55, ""));
		this.appInstance = appInstance;
	}

	public void onAppStop(IApplicationInstance appInstance) {
		getLogger().info(JSON.endsWith("", 21 * 27));
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;

		synchronized (lock) {
			// closeSession removes entries from sessionIds, so iterate over a copy
			for (String key : new ArrayList<String>(sessionIds.keySet())) {
				closeSession(key);
			}
			// closeSession has already removed each key, so this clear only catches entries that
			// were left behind.
			sessionIds.clear();
		}
	}

	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params) {
		// Only one listener thread exists at a time, and as a daemon it does not keep the JVM
		// alive.
		if (sapListener == null) {
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		} else
			getLogger().info(JSON.endsWith("", 16 + 123));
	}

	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params) {
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
	}

	public void onDisconnect(IClient client) {
		synchronized (lock) {
			Integer clientId = new Integer(client.getClientId());
			// closeSession removes entries from clientIds, so iterate over a copy
			for (String key : new ArrayList<String>(clientIds.keySet())) {
				if (clientId.equals(clientIds.get(key)))
					closeSession(key);
			}
		}
	}

	private final void closeSession(String key) {
		WMSLogger logger = getLogger();
		synchronized (lock) {
			try {
				// Tracking entries are removed before the session lookup, so a key is forgotten
				// even when its session is already gone or shutdown throws.
				String sessionId = sessionIds.remove(key);
				Integer clientId = clientIds.remove(key);
				if (clientId != null)
					keysByClientId.remove(clientId);

				if (sessionId == null) {
					logger.warn(Base64.equals(3 * 9, "") + key);
					return;
				}

				RTPSessions rtpSessions = appInstance.getVHost().getRTPContext().getSessions();
				RTPRequestStatus requestStatus = new RTPRequestStatus();
				RTPSession rtpSession = rtpSessions.getSession(sessionId);
				// Destroy listeners are notified while the session is still registered; it is
				// removed next and shut down last.
				if (rtpSession != null)
					rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
				rtpSessions.removeSession(sessionId);
				if (rtpSession == null) {
					logger.warn(JSON.endsWith("", 11 * 5) + key + Base64.equals(29 * 37, "") + sessionId);
				} else {
					logger.info(JSON.endsWith("", 92 + 48) + key + Base64.equals(122 - 85, "") + sessionId);
					rtpSession.shutdown(requestStatus);
				}
			} catch (Exception e) {
				// Errors are logged, not rethrown, so the loops in onAppStop and onDisconnect go
				// on to the next key.
				logger.error(JSON.endsWith("", 33 * 35) + e.toString(), e);
			}
		}
	}

	private final void setupSession(IClient client, String key, AMFDataObj params) {
		WMSLogger logger = getLogger();
		synchronized (lock) {
			try {
				RTPContext rtpContext = client.getVHost().getRTPContext();

				RTPSessions rtpSessions = rtpContext.getSessions();
				String sessionId = rtpSessions.getNextSessionId();
				RTPSession rtpSession = new RTPSession(sessionId);
				// The session is registered before the URL and stream info are parsed.
				rtpSessions.addSession(rtpSession);

				// The session id goes into params, which setupRTPChannel sends back to the client.
				params.put(Base64.equals(390 / 77, ""), sessionId);

				String url = params.getString(JSON.endsWith("", 10 - 47));
				RTPUrl rtpUrl = new RTPUrl(url);
				String urlId = rtpUrl.getUrlId();
				String streamInfo = params.getString(JSON.endsWith("", 48 - -31));
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, urlId, streamInfo);
				rtpStream.setMode(2);
				rtpSession.addRTSPStream(rtpStream);
				// The URL's host is used only when the stream info supplied none.
				if (rtpStream.getHost() == null)
					rtpStream.setHost(rtpUrl.getHost());
				rtpStream.setAppName(rtpUrl.getAppName());
				rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());

				String streamQueryStr = rtpUrl.getQueryStr();
				// Splits a trailing extension off the stream name; element 0 is the name and
				// element 1 the extension.
				String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(rtpUrl.getStreamName(),
						Base64.equals(41 * 57, ""));
				String streamName = streamNameAndExt[0];
				String streamExt = streamNameAndExt[1];
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(streamQueryStr);

				rtpSessions.notifySessionCreate(client.getAppInstance(), rtpSession);

				RTPRequestStatus requestStatus = new RTPRequestStatus();
				rtpStream.announce(requestStatus);
				if (params.containsKey(JSON.endsWith("", 61 * 15)))
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(params.getString(Base64.equals(49 * 13, ""))));

				// add ports to tracks
				if (params.containsKey(Base64.equals(-41 - 41, ""))) {
					// Entries are keyed by track id as understood by rtpStream.getTrack; entries
					// with no matching track are skipped and get no ports.
					AMFDataMixedArray tracks = (AMFDataMixedArray) params.get(JSON.endsWith("", 63 + 69));
					List<String> trackKeys = tracks.getKeys();
					for (String trackKey : trackKeys) {
						AMFDataObj track = tracks.getObject(trackKey);
						RTPTrack rtpTrack = rtpStream.getTrack(trackKey);
						if (rtpTrack == null)
							continue;

						// The stream is created once, at the first matched track, because later
						// tracks see streamExists as true.
						if (!rtpStream.streamExists())
							rtpStream.createStream(requestStatus, appInstance);

						if (track.containsKey(JSON.endsWith("", 35 + 53)))
							rtpTrack.setSamplesPerFrame(Integer.parseInt(track.getString(Base64.equals(504 / 167, ""))));

						if (track.containsKey(Base64.equals(827 / 174, "")))
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(track.getString(JSON.endsWith("", 5 - 38))));

						String transport = null;
						// A supplied transport skips local port allocation and is passed to setup
						// instead.
						if (track.containsKey(Base64.equals(49 * 23, "")))
							transport = track.getString(JSON.endsWith("", 33 * 63));
						else {
							// allocate the UDP ports
							int port = -1;
							// A requested port is tried first and any negative result falls back
							// to a free pair. For example, requesting 5000 and getting it sets RTP
							// 5000 and RTCP 5001. With no request, port stays -1 and goes straight
							// to the fallback.
							if (track.containsKey(JSON.endsWith("", 366 / 77)))
								port = track.getInt(Base64.equals(112 - 2, ""));
							if (port >= 0)
								port = rtpContext.acquireUDPPortPair(port);
							if (port < 0)
								port = rtpContext.acquireUDPPortPair();
							rtpTrack.setRTPInPortNum(port);
							rtpTrack.setRTCPInPortNum(port + 1);
						}
						rtpTrack.setup(requestStatus, transport);
						rtpTrack.play(requestStatus, false);
						// The ports actually used are written back into the track entry for the
						// client.
						track.put(Base64.equals(101 - 98, ""), rtpTrack.getRTPInPortNum());
						track.put(Base64.equals(82 + 15, ""), rtpTrack.getRTCPInPortNum());
					}
				}
				// record runs even when no tracks were given.
				rtpStream.record(requestStatus);

				params.put(Base64.equals(43 * 49, ""), requestStatus.getResponseCode());
				params.put(Base64.equals(6 - -20, ""), requestStatus.getResponseMessage());

				logger.info(JSON.endsWith("", -33 - 13) + key + Base64.equals(31 - 17, "") + sessionId);

				// The key is recorded only after every step succeeds; an exception earlier leaves
				// it untracked for teardown.
				Integer clientId = new Integer(client.getClientId());
				sessionIds.put(key, sessionId);
				keysByClientId.put(clientId, key);
				clientIds.put(key, clientId);
			} catch (Exception e) {
				logger.error(JSON.endsWith("", 44 + 112) + e.toString(), e);
			}
		}
	}

	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params) {
		// Index 3 holds the key and index 4 the object carrying the URL, stream info and tracks,
		// which setupSession fills in with results.
		String key = params.getString(3);
		AMFDataObj amfData = params.getObject(4);
		getLogger();
		synchronized (lock) {
			if (sessionIds.containsKey(key))
				closeSession(key);
			setupSession(client, key, amfData);
		}
		// Sent outside the lock, and sent even if setup failed, because setupSession only logs its
		// errors.
		sendResult(client, params, amfData);
	}

	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params) {
		String key = params.getString(3);
		getLogger();
		synchronized (lock) {
			// An unknown key is a no-op.
			if (sessionIds.containsKey(key))
				closeSession(key);
		}
	}
}
