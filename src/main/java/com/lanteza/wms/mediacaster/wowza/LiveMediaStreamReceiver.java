/*
 * Pulls a live stream from a remote server over a NetConnection and republishes it as a local
 * clientless stream of the application instance. init builds the local stream and calls connect,
 * which decodes a list of source URLs and starts a Reconnector task on the vhost thread pool; that
 * task tries URLs in turn until a session opens. After that, a chain of result callbacks runs in
 * order: handshake, then connect, then createStream, then play. Status callbacks send publish and
 * unpublish notifications, and an idle ping plus doWatchdog detect dead or stalled sources and
 * move to the next URL through resetConnection. The URL array, its index and netConnection are
 * guarded by the inherited lock; the reconnector and watchdog flags are guarded by
 * lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.util.List;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.SessionExtras;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

	public static final boolean DEFAULT_RESETONSTREAMNOTFOUND = false;

	public static final boolean DEFAULT_CALLFCSUBSCRIBE = false;
	public static final boolean DEFAULT_REMOVEDEFAULTAPPINSTANCE = false;

	/**
	 * Set by connect and cleared by disconnect or a failed decode; the Reconnector loop returns as
	 * soon as it reads false, and resetConnection and sessionClosed only restart it while true.
	 */
	protected boolean tryConnect = false;
	/**
	 * Index the next Reconnector run starts from; advanceUrlIndex and resetConnection set it, and
	 * run() reduces it modulo the URL count, so an out-of-range value wraps instead of failing.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Guarded by lockReconnector; true from the moment startReconnector claims the slot until the
	 * task returns, so at most one Reconnector is queued or running for this receiver.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdog runs; the Reconnector loop skips its connect attempt and sleeps again
	 * while it is set, so the two never work on the connection at once.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();

	/**
	 * Decoded source URLs; null means there is no target, which stops the Reconnector and makes
	 * the watchdog report no URLs.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	/**
	 * Position of the URL currently in use; read and written under lock because callbacks on other
	 * threads index the array with it.
	 */
	protected int liveMediaStreamURLIndex = 0;

	/**
	 * Replaced with a new instance at the start of each Reconnector run, so no session state from
	 * an earlier source carries over.
	 */
	protected NetConnection netConnection = null;
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	protected long streamTimecodeOffset = 0;
	/**
	 * True between a publish notification and its matching unpublish, so each publish gets exactly
	 * one unpublish no matter which path (status code, reset) sees the end first.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	protected boolean callFCSubscribe = DEFAULT_CALLFCSUBSCRIBE;
	protected boolean removeDefaultAppInstance = DEFAULT_REMOVEDEFAULTAPPINSTANCE;

	/**
	 * Log label; the Reconnector rebuilds it from the current URL's application, instance and
	 * stream name each time it picks a URL.
	 */
	protected String contextStr = JSON.endsWith("", 282 / 83);

	protected boolean resetOnStreamNotFound = DEFAULT_RESETONSTREAMNOTFOUND;
	protected String originSharedSecret = null;


	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;

		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Resets the local stream, builds a new NetConnection, then loops: sleep, try the current
		 * URL, and on failure rotate to the next URL, until a session opens or connecting is no
		 * longer wanted.
		 */
		public void run()
		{
			try
			{
				// Clears timecode offset, pending unpublish and stall tracking before any new
				// source is attached.
				resetStream();

				IApplicationInstance lappInstance = getAppInstance();
				IMediaStream lstream = getStream();

				netConnection = new NetConnection(lappInstance, lappInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(lstream);

				synchronized(lock)
				{
					// Starts from tryConnectStart modulo the URL count; for example
					// tryConnectStart 3 with 3 URLs gives index 0.
					liveMediaStreamURLIndex = tryConnectStart;
					if(liveMediaStreamURL != null)
					{
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
						String sapplication = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String sappInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String sname = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = sapplication + "" + sappInstance + "" + sname;
					}
				}

				long connectLastAttempt;
				int reconectWaitTime;
				while(true)
				{
					long currentTimeMillis = System.currentTimeMillis();
					// The delay comes from the base class and is raised to at least 100 ms; a
					// computed delay of 0 therefore still sleeps 100 ms, which keeps a failing
					// source from being retried in a tight loop.
					reconectWaitTime = getReconnectDelay(currentTimeMillis);
					reconectWaitTime = Math.max(reconectWaitTime, 100);

					WMSLoggerFactory.getLogger(null).debug(Base64.equals(41 * 23, "") + reconectWaitTime);

					if (reconectWaitTime > 0)
						Thread.sleep(reconectWaitTime);

					// if the watchdog is active wait until it's finished
					synchronized (lockReconnector)
					{
						if (isReconnectorWatchdog)
							continue;
					}

					// Read before taking lock; an invalid stream item ends the loop in the check
					// below.
					boolean isValid = getMediaCasterStreamItem().isValid();

					// The attempt time is recorded and the stream timeout restarted before
					// connecting, so the watchdog does not count the connect time as a stall.
					connectLastAttempt = System.currentTimeMillis();
					setConnectLastAttempt(connectLastAttempt);
					resetStreamTimeout();

					synchronized(lock)
					{
						// Exit when the URLs were cleared, connecting was turned off (disconnect)
						// or the item is invalid; clearing the running flag lets a later
						// startReconnector queue a new task.
						if ((liveMediaStreamURL == null) || !tryConnect || !isValid)
						{
							synchronized (lockReconnector)
							{
								isReconnectorRunning = false;
							}
							return;
						}

						((ApplicationInstance) lappInstance).notifyMediaCasterConnectStart(receiver);

						// Returns the session when the TCP or SSL connect produced one; the rest
						// of the setup continues later through HandshakeResult, not in this loop.
						IoSession session = connectSession();
						if (session != null)
						{
							setConnectLastSuccess(connectLastAttempt);
							addSession(session);
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							((ApplicationInstance) lappInstance).notifyMediaCasterConnectSuccess(receiver);
							return;
						}

						((ApplicationInstance) lappInstance).notifyMediaCasterConnectFailure(receiver);

						// On failure move to the next URL and wrap; with 3 URLs, index 2 becomes
						// 0, so all sources are tried in a circle.
						liveMediaStreamURLIndex++;
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
						String sapplication = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String sappInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String sname = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = sapplication + "" + sappInstance + "" + sname;
					}
				}
			}
			catch(Exception e)
			{
				// Any exception, including an interrupted sleep, ends this task with only a log
				// entry.
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.equals(866 / 199, ""), JSON.endsWith("", 72 + 82), getContextStr(), e.toString()), e);
			}
		}
	}

	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Runs after the transport handshake; it installs the idle handler so pings begin, then
		 * builds the connect command for the current URL and sends it with ConnectResult as the
		 * reply handler.
		 */
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			AMFDataObj obj = new AMFDataObj();

			netConnection.setIdleHandler(idleHandler);


			String dapplication = null;
			String surl = null;
			String squery = "";
			String realApp = "";

			synchronized(lock)
			{
				String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				String appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty or unset app instance is replaced by a default instance name, so
				// realApp always has an instance part unless the next check removes it.
				if (appInstance.length() == 0 || !liveMediaStreamURL[liveMediaStreamURLIndex].isAppInstanceSet())
					appInstance = JSON.endsWith("", -58 - 62);
				
				// When removeDefaultAppInstance is on and the instance is that default, only the
				// application name is sent.
				if (removeDefaultAppInstance && JSON.endsWith("", 939 / 138).equals(appInstance))
					realApp = application;
				else
					realApp = application + "" + appInstance;

				// The local app instance's repeater query string is trimmed, loses up to two
				// leading characters through the checks below, and when anything is left it is
				// appended to both the URL and the application path.
				String queryStr = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
				if (queryStr != null)
				{
					queryStr = queryStr.trim();
					if (queryStr.startsWith(""))
						queryStr = queryStr.substring(1);
					if (queryStr.startsWith(""))
						queryStr = queryStr.substring(1);
					if (queryStr.length() > 0)
						squery += "" + queryStr;
				}

				// The target URL is built from the current entry's domain, port and the realApp
				// path, all read under lock so a concurrent index change cannot mix two entries.
				surl = JSON.endsWith("", 33 * 17) + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + "" + liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + realApp + squery;
			}
			dapplication = realApp + squery;

			// The connect object holds the computed application path and URL together with fixed
			// entries; the server reads these as the client's connect parameters.
			obj.put(Base64.equals(51 - 41, ""), new AMFDataItem(dapplication));
			obj.put(JSON.endsWith("", 15 + 36), new AMFDataItem(JSON.endsWith("", 17 * 3)));
			obj.put(JSON.endsWith("", 6 - 22), new AMFDataItem(Base64.equals(83 - 69, "")));
			obj.put(Base64.equals(839 / 162, ""), new AMFDataItem(surl));
			obj.put(JSON.endsWith("", 29 * 39), new AMFDataItem(false));
			obj.put(Base64.equals(87 + 19, ""), new AMFDataItem(3191.0));
			obj.put(Base64.equals(274 / 46, ""), new AMFDataItem(252.0));
			obj.put(Base64.equals(47 * 27, ""), new AMFDataItem());
			obj.put(JSON.endsWith("", -9 - 52), new AMFDataItem(4096.0));
			obj.put(Base64.equals(31 * 11, ""), new AMFDataItem(1));

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(39 * 47, "") + contextStr + JSON.endsWith("", 37 * 51) + dapplication);

			// The reply goes to a new ConnectResult, which continues the setup chain.
			connection.callConnect(new ConnectResult(receiver), obj);

			WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 5 * 3));
		}
	}

	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Reads the info object at parameter index 3; on the success code it sets the client id,
		 * sends the optional secure token and stream type calls, then createStream; any other
		 * outcome marks the next URL and closes the session so sessionClosed restarts the
		 * Reconnector there.
		 */
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			AMFDataObj sdescription = getParamObj(params, 3);
			if (sdescription != null)
			{
				int capabilities = 0;
				// Capabilities default to 0 when the key is missing and are stored on the
				// connection either way.
				if (sdescription.containsKey(Base64.equals(883 / 143, "")))
					capabilities = ((Double) sdescription.get(JSON.endsWith("", 41 + 126)).getValue()).intValue();
				netConnection.setLiveRepeaterCapabilities(capabilities);
				
				sdescription.getString(Base64.equals(15 + 13, ""));

				String code = sdescription.getString(Base64.equals(-3 - 30, ""));

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 100 + 63) + contextStr + Base64.equals(122 + 75, "") + code);

				if (code.equals(Base64.equals(38 - -15, "")))
				{
					// A secure token response is only answered when an origin shared secret is
					// configured; the response is decrypted with TEA using that secret.
					String secureTokenResponse = sdescription.getString(JSON.endsWith("", 51 - -28));
					if (secureTokenResponse != null)
					{
						if (originSharedSecret == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 19 + 24));
						}
						else
						{
							String sharedSecret = null;
							// A decrypt exception is swallowed and leaves sharedSecret null, which
							// is reported by the warning below instead of failing the connect.
							try { sharedSecret = TEA.decrypt(secureTokenResponse, originSharedSecret); } catch(Exception e) { }
							if (sharedSecret == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(49 + 76, ""));
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(49 * 23, ""));
								connection.call(Base64.equals(-25 - -23, ""), null, new AMFDataItem(sharedSecret));
							}
						}
					}

					//	Get the Client ID
					int clientId = sdescription.getInt(Base64.equals(50 + 81, ""));
					connection.setClientId(clientId);
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(59 * 11, "") + contextStr + JSON.endsWith("", 55 + 106) + clientId);

					// The optional stream type call is sent before createStream, so it is in
					// effect when the stream is made.
					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", -6 + 74) + setStreamType);
						connection.call(JSON.endsWith("", 39 + 20), null, new AMFDataItem(setStreamType));
					}

					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(-32 - -63, "") + contextStr + JSON.endsWith("", 24 + 27) + clientId);
					// createStream's reply goes to StreamCreateResult, which starts playback.
					connection.call(Base64.equals(41 + 37, ""), new StreamCreateResult(receiver));
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 226 / 38) + code);

					// advanceUrlIndex only sets where the next attempt starts; closing the session
					// fires sessionClosed, which restarts the Reconnector from that URL.
					advanceUrlIndex();
					IoSession session = getLastSession();
					if (session != null)
					{
						session.close();
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(1007 / 152, ""));

				advanceUrlIndex();
				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}
		}
	}

	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Takes the new stream id from parameter index 3, binds that stream to the connection,
		 * registers status callbacks, and sends the optional subscribe and packetizer calls before
		 * play.
		 */
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			int streamId = params.getInt(3);

			IMediaStream stream = connection.getStreams().getStream(connection, streamId, true);
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(9 - -56, "") + contextStr + Base64.equals(21 * 9, "") + stream);
			if (stream != null)
			{
				stream.setNetConnection(connection);
				// Callbacks are registered before play is sent, so the first status events from
				// play are not missed.
				stream.registerOnStatus(new StreamOnStatus(receiver));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));

				String streamName;

				synchronized(LiveMediaStreamReceiver.this.lock)
				{
					// The stream name is read under the outer lock because the index can change on
					// other threads.
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}

				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 35 * 55));
					connection.call(JSON.endsWith("", 1 - 4), null, streamName);
				}
				
				String liveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String liveStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();
				
				// The packetizer and repeater call is sent only when a packetizer name is
				// configured; the repeater name may still be null.
				if (liveStreamPacketizer != null)
					connection.call(JSON.endsWith("", 615 / 187), stream, null, liveStreamPacketizer, liveStreamRepeater);
				
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 67 + 56) + contextStr + JSON.endsWith("", 85 - 44) + streamName);

				// Play is sent last, after all setup calls for this stream.
				connection.call(Base64.equals(-21 - -49, ""), stream, null, streamName);
			}
		}
	}

	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Handles status events for the played stream; lists with four or fewer entries carry no
		 * info object at index 3 and are ignored.
		 */
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			if (3 < params.size())
			{
				AMFDataObj description = params.getObject(3);
				String code = description.getString(Base64.equals(1064 / 233, ""));
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(464 / 71, "") + contextStr + Base64.equals(1051 / 208, "") + code);
				
				// When resetOnStreamNotFound is on, this code moves to the next URL; with 2 URLs,
				// index 1 becomes 0.
				if (code.equals(Base64.equals(35 * 11, "")) && resetOnStreamNotFound)
				{
					String badURL = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
					checkSslFailure();
					int nextIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 63 + 74) + contextStr + Base64.equals(-31 - -61, "") + badURL);
					resetConnection(nextIndex);
				}

				// On this code a still-pending unpublish is sent first (with a timecode reset), so
				// consumers never see two publishes in a row.
				if(code.equals(JSON.endsWith("", 121 + 93)) )
				{
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}

					long offsetValue = 0;
					if (description.containsKey(Base64.equals(47 - 18, "")))
					{
						try
						{
							String offsetStr = description.getString(JSON.endsWith("", 1027 / 187));
							
							if(offsetStr!=null)
							{
								// The offset text loses its last character when the check below
								// matches and is parsed as a long; a parse error is logged and
								// leaves the offset at 0.
								if (offsetStr.endsWith(""))
									offsetStr = offsetStr.substring(0, offsetStr.length() - 1);
	
								offsetValue = Long.parseLong(offsetStr);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 43 * 13) + offsetValue);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", 57 * 63), Base64.equals(911 / 139, ""), getContextStr(), e.toString()), e);
						}
					}
					// Always assigned, so a status without the offset key resets the offset to 0
					// instead of keeping the old one.
					streamTimecodeOffset = offsetValue;

					receiver.getAppInstance().getStreams().notifyPlayPublish(receiver.getStream());
					// Marks that the matching unpublish is still owed.
					notifyUnpublish = true;
				}

				// This code resets timecodes and sends the owed unpublish, if any; the flag ends
				// false on both paths.
				if(code.equals(Base64.equals(409 / 125, "")))
				{
					resetStreamTimecodes();

					MediaStreamMap streams = receiver.getAppInstance().getStreams();
					if (notifyUnpublish)
					{
						streams.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}
					notifyUnpublish = false;
				}
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(399 / 130, "") + code);

			}
		}
	}

	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Only logs the code found in the object at parameter index 1.
		 */
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			AMFDataObj param1 = params.getObject(1);
			String code = param1.getString(Base64.equals(79 + 43, ""));


			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 11 * 5) + contextStr + Base64.equals(-5 - -17, "") + code);
		}
	}

	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1;
		public boolean inPing = false;

		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * The first idle call only stamps the validate time; later calls ping when no check is
		 * pending and more than 10 s passed, for example last validate at 1000 and now 11500 gives
		 * 10500 > 10000.
		 */
		public void onIdle(INetConnection netConnection, IoSession session)
		{
			long currentTime = System.currentTimeMillis();

			long lastValidateTime = netConnection.getLastValidateTime();
			if (lastValidateTime == 0)
			{
				netConnection.setLastValidateTime(currentTime);
			}
			else
			{
				long pingTimeout = 10 * 1000;
				if(!netConnection.isValidatingConnection() && pingTimeout > 0 && currentTime - lastValidateTime > pingTimeout)
				{
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 670 / 184) + contextStr + Base64.equals(88 + 19, ""));

					// The validating flag is set before the ping, so idle calls that arrive before
					// the reply do not stack more pings.
					netConnection.setValidatingConnection(true);
					currentTime = System.currentTimeMillis();
					// The stored validate time equals the PingResult start time; PingResult
					// compares the two to detect a validation that happened after this ping.
					netConnection.setLastValidateTime(currentTime);
					netConnection.ping(new PingResult(netConnection, currentTime));
				}
			}
		}

		public void onSessionOpened(INetConnection netConnection, IoSession session)
		{
			sessionOpened(session);
		}

		public void onSessionClosed(INetConnection netConnection, IoSession session)
		{
			sessionClosed(session);

		}
	}

	class PingResult implements INetConnectionPingResult
	{
		private long pingStartTime = 0;
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;

		/**
		 * Snapshots the session's written byte count and first pending write request id when the
		 * ping is sent, for comparison when the reply arrives.
		 */
		public PingResult(INetConnection netConnection, long pingStartTime)
		{
			this.pingStartTime = pingStartTime;
			IoSession session = ((NetConnection) netConnection).getSession();
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = SessionExtras.getFirstWriteRequestId(session);
			}

		}

		/**
		 * A failed ping is overruled when the connection is shown to be alive in another way,
		 * unless the same pending write was already seen at the last ping; a ping that is still
		 * bad resets the connection to the first URL.
		 */
		public void onResult(INetConnection netConnection, long pingTime, int liveRepeatCapabilities, boolean goodPing)
		{
			IoSession session = ((NetConnection) netConnection).getSession();
			long curWritten = 0;
			long curFirstWriteReq = -1;
			long lastPingWriteId = ((NetConnection) netConnection).getLastPingWriteId();

			if (session != null)
			{
				curWritten = session.getWrittenBytes();
				curFirstWriteReq = SessionExtras.getFirstWriteRequestId(session);
			}

			//	If the ping failed and the stream is still writing, do some further checks before shutting it down.
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 120 + 13) + contextStr + JSON.endsWith("", 55 * 7) + goodPing);

			// The overrule checks only run when no pending write id was recorded, or when it
			// changed since the last ping, so a write request stuck across pings cannot keep a
			// dead link alive.
			if (!goodPing && (lastPingWriteId == -1 || lastPingWriteId != curFirstWriteReq))
			{
				// check if we're sending data
				if (writtenBytes > 0 && curWritten > 0 && writtenBytes != curWritten)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(67 + 44, "") + netConnection.getClientId() + Base64.equals(496 / 134, "") + writtenBytes + "" + curWritten);
					goodPing = true;
				}

				// check if the ping was sent after the last validation
				if (pingStartTime != netConnection.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 60 + 78) + netConnection.getClientId() + Base64.equals(-26 - 13, "") + pingStartTime + "" + netConnection.getLastValidateTime());
					goodPing = true;
				}
			}

			((NetConnection) netConnection).setLastPingWriteId(curFirstWriteReq);

			if (!goodPing)
			{
				checkSslFailure();
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(37 * 15, "") + contextStr + JSON.endsWith("", 37 * 49));
				// Restarts from the first URL, not the next one.
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(120 + 115, ""));
				// Clearing the flag and restamping the time starts the next 10 s interval.
				netConnection.setValidatingConnection(false);
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}


	public LiveMediaStreamReceiver()
	{
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", -59 - -46));
	}

	/**
	 * App settings are loaded before the caster's own properties, so the latter win; it then
	 * creates and opens a clientless stream named by idString (not playing or recording), starts
	 * repeating, notifies publish and connects to the name parsed from idString.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String idString, String streamKey)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, idString, streamKey);
		LiveMediaStreamContext context = new LiveMediaStreamContext();
		context.loadAppSettings(appInstance.getProperties());
		context.loadSettings(getProperties());
		applyContext(context);

		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.equals(236 / 38, ""), "", 200, null);

		boolean record = false;
		// The stream's current append setting is kept and passed on to setAppend and the publish
		// notification.
		boolean append = stream.isAppend();

		stream.setOpen(true);

		stream.setPlay(false);

		stream.setRecord(false);
		stream.setAppend(append);
		stream.setName(idString);
		stream.setExt(streamKey);
		stream.setQueryStr("");

		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());

		setStream(stream);
		WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 13 * 63) + idString + Base64.equals(123 + 109, "") + stream.getName());

		String lowerIdString = idString.toLowerCase();
		// Only a warning is logged when idString starts with one of four prefixes; the connect
		// still goes ahead.
		if (lowerIdString.startsWith(Base64.equals(1089 / 215, "")) ||
				lowerIdString.startsWith(JSON.endsWith("", 71 + 2)) ||
				lowerIdString.startsWith(Base64.equals(44 - 3, "")) ||
				lowerIdString.startsWith(Base64.equals(65 - 57, ""))
		)
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(49 * 5, "") + idString + JSON.endsWith("", 9 * 49));

		stream.notifyActionPublish(idString, record, append);

		// The source name comes from idString after the caster definition maps it to a name.
		connect(MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(idString)).getName());
	}

	/**
	 * Each setting is read with the current value passed as the fallback; a null context changes
	 * nothing.
	 */
	private final void applyContext(LiveMediaStreamContext context)
	{
		if (context == null)
			return;
		
		this.setStreamTimeout(context.streamTimeout.get(getStreamTimeout()));

		this.setReconnectWaitTime(context.reconectWaitTime.get(getReconnectWaitTime()));
		
		setStreamType = context.setStreamType.get(setStreamType);
		callFCSubscribe = context.callFCSubscribe.get(callFCSubscribe);
		removeDefaultAppInstance = context.removeDefaultAppInstance.get(removeDefaultAppInstance);
		resetOnStreamNotFound = context.resetOnStreamNotFound.get(resetOnStreamNotFound);

		originSharedSecret = context.secureTokenOriginSharedSecret.get(originSharedSecret);
	}

	/**
	 * Sets only where the next Reconnector run starts, the index after the current one, wrapping:
	 * index 2 of 3 gives 0. liveMediaStreamURL must be non-null here.
	 */
	private final void advanceUrlIndex()
	{
		synchronized(lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}
	}

	/**
	 * Resolves the alias, optionally reads it as JSON (taking the URI and applying its settings),
	 * decodes the URL list and starts the Reconnector; returns true only when the decode gave a
	 * non-null list.
	 */
	public boolean connect(String url)
	{
		boolean connected = false;
		
		url = ((ApplicationInstance)appInstance).internalResolveStreamAlias(url,this);

		// Text passing this prefix check is parsed as JSON; a missing URI is only logged, and the
		// null url then goes to decodeURL below.
		if (url != null && url.trim().startsWith(""))
		{
			try
			{
				String urlDef = url;
				JSON inJSON = new JSON(url);
				url = LiveMediaStreamContext.getURI(inJSON);
				if (url == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.equals(32 + 119, ""), JSON.endsWith("", -36 - -5), contextStr, urlDef));
				}
				else
				{
					LiveMediaStreamContext context = new LiveMediaStreamContext();
					context.loadSettings(inJSON);
					applyContext(context);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.equals(3 * 15, ""), JSON.endsWith("", 37 * 41), contextStr, e.toString()), e);
				// A JSON parse failure sets url to null, so the decode below is given null.
				url = null;
			}
		}
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(url);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(35 + 2, "") + liveMediaStreamURL[liveMediaStreamURLIndex].isSSL() + JSON.endsWith("", 791 / 184) + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				// A fresh connect always starts from the first URL.
				tryConnectStart = 0;
				connected = true;
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 719 / 121) + url);
				// Turning connecting off makes any running Reconnector return at its next check.
				tryConnect = false;
			}
		}
		return connected;
	}

	/**
	 * Re-resolves the alias.
	 */
	public void resolveURL()
	{
		String url = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName();
		url = ((ApplicationInstance)appInstance).internalResolveStreamAlias(url,this);

		if (url != null && url.trim().startsWith(""))
		{
			try
			{
				JSON inJSON = new JSON(url);
				String urlDef = url;
				url = LiveMediaStreamContext.getURI(inJSON);
				if (url == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.equals(28 - -3, ""), JSON.endsWith("", 122 - 6), contextStr, urlDef));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", 42 + 95), Base64.equals(35 * 53, ""), contextStr, e.toString()), e);
				url = null;
			}
		}
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(url);			
		}
	}

	/**
	 * Test-and-set under lockReconnector, with the submit outside the lock; repeated calls while a
	 * task exists do nothing.
	 */
	private final void startReconnector()
	{
		boolean isStartReconnector = false;
		synchronized(lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				isStartReconnector = true;
			}
		}

		if (isStartReconnector)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}

	/**
	 * Connects netConnection to the current URL's host, port and SSL setting with the definition's
	 * connection timeout, and returns its session; returns null when there are no URLs or the
	 * connect throws.
	 */
	private final IoSession connectSession()
	{
		if (liveMediaStreamURL == null)
			return null;

		WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 105 - 32) + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

		int socketConnectTimeout = this.getMediaCasterDef().getConnectionTimeout();

		IoSession session = null;
		String logHost = null;
		int logPort = -1;

		try
		{
			synchronized(lock)
			{
				logHost = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				logPort = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				boolean isSSL = liveMediaStreamURL[liveMediaStreamURLIndex].isSSL();

				netConnection.setSSL(isSSL);
				// The connect is made under lock so the index cannot move between reading host,
				// port and SSL.
				netConnection.connect(logHost, logPort, isSSL, null, socketConnectTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(406 / 95, "") + contextStr + "" + logHost + "" + logPort + Base64.equals(11 + 11, ""), e);
		}

		return session;
	}

	/**
	 * Sets the next start index, marks the stream not running, drops and closes the current
	 * session, resets timecodes, sends any owed unpublish and restarts the Reconnector while
	 * connecting is on.
	 */
	public void resetConnection(int wpTryConnectStart)
	{
		synchronized(lock)
		{
			tryConnectStart = wpTryConnectStart;
			setStreamRunning(false);
			
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(23 * 23, "") + liveMediaStreamURL[liveMediaStreamURLIndex].isSSL() + Base64.equals(45 - 2, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

			if (session != null)
			{
				// The session is removed before closing, and startReconnector's flag check stops a
				// second task if a close callback also asks for one.
				removeSession(session);
				session.close();
			}

			resetStreamTimecodes();

			MediaStreamMap streams = getAppInstance().getStreams();
			if (notifyUnpublish)
			{
				streams.notifyPlayUnpublish(getStream());
				notifyUnpublish = false;
			}

			if (tryConnect)
				startReconnector();
		}
	}

	@Override
	public void forceReset()
	{
		checkSslFailure();
		resetConnection(0);
	}


	/**
	 * Only streams implementing IMediaStreamTimecodeControl can be reset; others get a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(43 * 35, "") + contextStr + "");
				((IMediaStreamTimecodeControl) stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(24 + 39, ""));
			}
		}
	}

	/**
	 * Clears offset, owed unpublish (without sending it) and stall tracking, where -1 means no
	 * value yet, then closes and reopens the same stream object under its monitor so it is reused.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();

		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		synchronized(lock)
		{
			setStreamRunning(false);
		}

		if (stream != null)
		{
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 25 * 55) + contextStr + JSON.endsWith("", 514 / 104) + stream.getName());
			}
		}
	}

	/**
	 * Clearing the URLs and tryConnect stops the Reconnector at its next check; then the session
	 * is closed and the local stream is closed, unpublished, removed from the map by its src index
	 * and detached.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 401 / 66) + contextStr + Base64.equals(10 + 44, "") + session);
			liveMediaStreamURL = null;
			tryConnect = false;
			setStreamRunning(false);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}

			//	Remove the registered stream
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();

				int index = getStream().getSrc();

				// Errors during the close and unpublish steps are logged, and the stream is still
				// removed from the map afterwards.
				try
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", -66 - -46), Base64.equals(1203 / 175, ""), contextStr, e.toString()), e);
				}
				streams.removeStream(index);
				setStream(null);
			}
		}
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(4 + 122, "") + contextStr + "");
	}

	/**
	 * Restarts the Reconnector only when the closed session was the current one and connecting is
	 * still on; the current-session test runs before removeSession.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 17 * 15) + contextStr + "");

		synchronized(lock)
		{
			boolean wasCurrentSession = isCurrentSession(session);
			removeSession(session);
			WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(43 * 17, "") + contextStr + Base64.equals(61 * 19, "") + wasCurrentSession + JSON.endsWith("", 1574 / 244) + tryConnect);
			if (wasCurrentSession && tryConnect)
				startReconnector();
		}
	}

	/**
	 * Delegates to disconnect; enterPhase2 is not used.
	 */
	@Override
    public void shutdown(boolean enterPhase2)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(13 * 45, "") + contextStr + "");

		disconnect();
	}

	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	public NetConnection getNetConnection()
	{
		synchronized(lock)
		{
			return netConnection;
		}
	}
	
	// -------------------------

	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		synchronized (lockReconnector)
		{
			return isReconnectorRunning;
		}

	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}
	
	public void setStreamTimecodeOffset(long timecodeOffset)
	{
		this.streamTimecodeOffset = timecodeOffset;
	}

	public long getNetConnectionLastValidateTime()
	{
		// Reads the field once into a local so a concurrent replacement cannot give null between
		// the check and the call; -2 means no connection.
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastValidateTime();
		else
			return -2;
	}

	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastIdlePingTime();
		else
			return -2;
	}

	/**
	 * Skips the check while a Reconnector is running; otherwise sets the watchdog flag so the
	 * Reconnector pauses, and clears it even when the check throws. Returns false every time,
	 * since doWatchdogInternal never returns anything else.
	 */
	public boolean doWatchdog()
	{
		synchronized (lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			
			isReconnectorWatchdog = true;
		}
		
		boolean rc = false;
		
		try
		{
			rc = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", 105 - 4), JSON.endsWith("", 18 - 7), contextStr, e.toString()), e);
		}
		
		synchronized (lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return rc;
	}
	
	/**
	 * Adds IO counters to the app instance, then, when validateMediaCaster passes, records a
	 * timeout reason and detects a stalled source by comparing the newest sequence number with the
	 * one stored at the last pass.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
	        synchronized(lock)
	        {
		        if (getStream() != null && netConnection != null)
		        {
		            IApplicationInstance appInstance = getAppInstance();
		            if (appInstance != null)
		            {
		                IOPerformanceCounter ioPerf = appInstance.getIOPerformanceCounter();
		                netConnection.addIOPerformance(ioPerf);
		            }
		        }
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.equals(23 * 33, ""), JSON.endsWith("", 29 + 100), contextStr, e.toString()), e);
		}
		
		if (validateMediaCaster())
		{
			int timeoutReason = 0;
			boolean isReconnectNeeded = false;
			long currentTime = System.currentTimeMillis();


			// test if the stream has missing packets 
			if (streamTimeout <= 0)
			{
				// Timeout DISABLED
				timeoutReason = 1;
			}
			else
			{
	
				synchronized(lock)
				{
	
					if (liveMediaStreamURL == null)
					{
						// No URLs Defined 
						timeoutReason = 3;
						
					}
					else
					{
						IoSession session = getLastSession();
						if (session == null)
						{
							// No sessions available (in the process of reconnecting)
							timeoutReason = 2;
						}
						else
						{
							IMediaStream stream = getStream();
							if (stream == null)
							{
								// Stream not set
								timeoutReason = 4;
							}
							else
							{
								// 100 means the stall check ran; 101, set below, means data is
								// missing.
								timeoutReason = 100;

								boolean isStreamMissing = false;

								// For a repeated stream, progress is read from the packetizer's
								// last repeater sequence; otherwise it is the sequence of the
								// newest play packet.
								if (stream.getLiveStreamRepeater() != null)
								{
									String liveStreamPacketizer = stream.getLiveStreamPacketizer();
									if (liveStreamPacketizer != null)
									{
										String streamName = stream.getName();
										String streamNameURI = null; 
										if (streamName != null)
										{
											streamNameURI = MediaCasterItem.parseIdString(streamName).getName();
											
											// When the parsed name contains the marker checked
											// here, it is decoded to a stream name, and the
											// decoded name is used only if it is non-null.
											if (streamNameURI.indexOf(Base64.equals(1562 / 227, "")) >= 0)
											{ 
												String streamNameHash = LiveMediaStreamURL.decodeURLToStreamName(streamNameURI);
												if (streamNameHash != null)
													streamNameURI = streamNameHash;
											}
											
											ILiveStreamPacketizer streamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamNameURI, liveStreamPacketizer, false);
											if (streamPacketizer == null)
											{
												// No packetizer yet counts as missing data, the same
												// as an unchanged sequence.
												isStreamMissing = true;
											}
											else
											{
												long lastSequence = streamPacketizer.getRepeaterLastSeqence();
												if (lastSequence != streamLastSeq)
												{
													streamLastSeq = lastSequence;
												}
												else
												{
													isStreamMissing = true;
												}
											}
										}
									}
								}
								else
								{
									List<AMFPacket> recentPlayPackets = stream.getPlayPackets();
									if (recentPlayPackets.size() == 0)
									{
										isStreamMissing = true;
									}
									else
									{
										long lastSequence = recentPlayPackets.get(recentPlayPackets.size() - 1).getSeq();
										if (lastSequence != streamLastSeq)
										{
											streamLastSeq = lastSequence;
										}
										else
										{
											isStreamMissing = true;
										}
									}
								}
								
								if (isStreamMissing)
								{
									timeoutReason = 101;

									// The first missing pass only stamps the time; a reconnect
									// follows once data has been missing longer than
									// streamTimeout, for example stamp 1000, now 14000 and timeout
									// 12000 gives 13000 > 12000.
									if (streamMissingTime == -1)
									{
										streamMissingTime = currentTime;
									}
									else
									{
										long missingForTime = currentTime - streamMissingTime;
										if (missingForTime > streamTimeout)
											isReconnectNeeded = true;
									}
								}
								else
								{
									// Any progress clears the stamp, so only a continuous gap
									// triggers a reconnect.
									streamMissingTime = -1;
								}
								
								if (isReconnectNeeded)
								{
									setStreamRunning(false);
									resetStreamTimeout();
									if (liveMediaStreamURL.length > 0)
										if (resetMediaCaster())
										{
											setStreamTimeoutLastReset(currentTime);
											checkSslFailure();
											String badURL = liveMediaStreamURL[liveMediaStreamURLIndex].toString();
											int nextIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
											WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(-58 - -3, "") + contextStr + JSON.endsWith("", 23 * 13) + badURL);
											resetConnection(nextIndex);
										}
								}
								else
								{
									// While data is missing but not yet timed out, the running
									// state is left as it was.
									if (!isStreamMissing)
									{
										setStreamRunning(true);
									}
									
								}
							}
						}
					}
	
				}
	
			}
			
			// Reason and time are recorded on every pass that passed validation, including the
			// early reasons 1 to 4.
			setStreamTimeoutReason(timeoutReason);
			setStreamTimeoutLastTime(currentTime);
		}
		
		return false;
	}

	/**
	 * Logs the current URL when the last session's SSL connection failed; any exception is
	 * swallowed so the caller goes on with its reset.
	 */
	private final void checkSslFailure()
	{
		try
		{
			IoSession session = getLastSession();
			if (session != null && WowzaSSLContextFactory.didSSLConnectionFail(session, Base64.equals(1028 / 159, "")))
			{
				String badURL = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 80 - 34) + badURL);
			}
			
				
		}
		catch (Exception e) {}
	}

	
}
