/*
 * Produces the session description data a media caster needs to start a stream, choosing its
 * source from the alias-resolved stream URI. The source is one of four: text built from the URI's
 * host, port and query parameters; data from an RTSP worker that is polled until it yields a
 * result or a timeout passes; the body of an HTTP request; or a file under the application's
 * storage path. The HTTP body's CRC32 and the file's modification time and length are cached under
 * one lock object. doIdle later compares them, checking the URL through a thread-pool task and the
 * file directly, and forces a media caster reset when the source has changed. sessionStop closes
 * the worker and clears every cached value; until init runs, the default timeouts stay in force.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Byte limit passed with every HTTP request here: 25600 bytes is 25 KiB. The local-file path
	 * uses its own limit of 2 MiB instead.
	 */
	public static final long MAXSDPFILESIZE = 25600;
	public static final int DEFAULT_RTSPSESSIONTIMEOUT = 8000;		// time to wait for the session description
	public static final int DEFAULT_RTSPCONNECTIONTIMEOUT = 8000;	// time to wait for the RTSP connection

	/**
	 * Background task that doIdle submits to the virtual host's thread pool. It re-fetches the
	 * cached URL and compares the CRC32 of the new body with the checksum taken at load. Only a
	 * successful fetch with a different value sets cachedUrlChanged; a null response or an
	 * exception leaves the flag unchanged.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		/**
		 * Same object as the outer cachedChecksum at scheduling time; only its value is read, so a
		 * later sessionStop that nulls the outer field does not affect a running check.
		 */
		private Checksum expectedChecksum = null;

		public SDPHTTPCheck(String url, Checksum expectedChecksum)
		{
			this.url = url;
			this.expectedChecksum = expectedChecksum;
		}

		@Override
		public void run()
		{
			boolean changed = false;
			byte[] httpResp = null;
			try
			{
				httpResp = HTTPUtils.HTTPRequestToByteArray(url, JSON.endsWith("", 101 - 36), null, null, null, MAXSDPFILESIZE);
				if (httpResp != null)
				{
					Checksum newChecksum = new CRC32();
					newChecksum.update(httpResp, 0, httpResp.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(
							Base64.equals(46, "")
							+ url
							+ JSON.endsWith("", 1144 / 172)
							+ newChecksum.getValue()
							+ ""
							+ expectedChecksum.getValue());
					// Both sides are 32-bit CRC values held as longs, so an unchanged body always
					// compares equal and never flags a change.
					if (newChecksum.getValue() != expectedChecksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(
								Base64.equals(19 * 15, "")
								+ url
								+ JSON.endsWith("", 70 + 48)
								+ newChecksum.getValue()
								+ ""
								+ expectedChecksum.getValue());
						changed = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(
							Base64.equals(-13 - -7, "")
							+ url
							+ Base64.equals(-1 - -62, ""));
				}
			}
			catch (Exception e)
			{
			}

			// Uses the outer lock so that doIdle, which reads these flags under the same lock,
			// sees them. checkInProgress is cleared even after a failed fetch; otherwise no
			// further check would ever be scheduled.
			synchronized(RTPSessionDescriptionDataProviderBasic.this.lock)
			{
				if (changed)
					RTPSessionDescriptionDataProviderBasic.this.cachedUrlChanged = true;
				RTPSessionDescriptionDataProviderBasic.this.checkInProgress = false;
			}

		}
	}

	/**
	 * At most one worker is held at a time: each RTSP-branch call closes the previous one, and
	 * sessionStop closes and drops it; every access is under lock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Guards rtspWorker and all the cache fields, which are shared by the request thread, the idle
	 * caller and SDPHTTPCheck tasks.
	 */
	private Object lock = new Object();

	// settings read from the media caster properties
	private int sessionTimeout = DEFAULT_RTSPSESSIONTIMEOUT;
	private int connectionTimeout = DEFAULT_RTSPCONNECTIONTIMEOUT;
	/**
	 * Minimum milliseconds between file checks in doIdle; 0 disables file watching.
	 */
	private int idleTimeout = 0;
	/**
	 * Milliseconds between background URL checks; 0 disables URL watching.
	 */
	private int checkInterval = 0;

	// shared state data
	private long lastCheckTime = -1L;
	/**
	 * Non-null only while an HTTP source is being watched; cleared on a failed reload, a detected
	 * change or sessionStop.
	 */
	private String cachedUrl = null;
	private Checksum cachedChecksum = null;
	private boolean checkInProgress = false;
	/**
	 * Set only by SDPHTTPCheck and consumed, then cleared by the reset, in doIdle.
	 */
	private boolean cachedUrlChanged = false;

	/**
	 * Non-null only while a file source is being watched.
	 */
	private String cachedFilePath = null;
	/**
	 * Time of the file load or of the last file check, measured against idleTimeout.
	 */
	private long lastLoadTime = -1L;
	private long cachedFileModified = -1L;
	private long cachedFileLength = -1L;

	private MediaCaster mediaCaster = null;

	public RTPSessionDescriptionDataProviderBasic()
	{
	}

	@Override
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;

		// Each read passes the current field value as its default, so a missing property keeps the
		// previous value, ultimately the DEFAULT constants.
		sessionTimeout = mediaCaster.getProperties().getPropertyInt(Base64.equals(1159 / 191, ""), sessionTimeout);
		connectionTimeout = mediaCaster.getProperties().getPropertyInt(Base64.equals(46 - 9, ""), connectionTimeout);
		idleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.equals(39 * 55, ""), idleTimeout);

		// a value under the second property name overrides the first
		idleTimeout = mediaCaster.getProperties().getPropertyInt(JSON.endsWith("", 109 + 61), idleTimeout);

		checkInterval = mediaCaster.getProperties().getPropertyInt(Base64.equals(1232 / 238, ""), checkInterval);

		// a value under the second property name overrides the first
		checkInterval = mediaCaster.getProperties().getPropertyInt(Base64.equals(13 * 61, ""), checkInterval);

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.equals(-37 - -36, "") + sessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.endsWith("", 518 / 124) + connectionTimeout);
	}

	@Override
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String uri, int quietMode, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{
		// A result object is always returned, even when no source produced data; its description
		// is then null.
		RTPSessionDescriptionData retData = new RTPSessionDescriptionData();

		RTPStreamContext streamCtx = new RTPStreamContext();
		RTPSessionDescriptionDataProviderBasicRTSPContext providerRTSPCtx = new RTPSessionDescriptionDataProviderBasicRTSPContext();

		String rtsphttpSessionDescriptionData = null;
		// local flags
		boolean isPortsNegotiated = false;
		boolean isSinglePort = false;
		boolean useJSON = false;
		JSON jsonObj = null;
		byte[] httpResp = null;

		// apply the media caster properties
		if (this.mediaCaster != null)
		{
			// Caster properties are applied first, so JSON settings from an alias, loaded further
			// down, override them.
			streamCtx.loadSettings(this.mediaCaster.getProperties());
			providerRTSPCtx.loadSettings(this.mediaCaster.getProperties());
		}

		retData.setRTPStreamContext(streamCtx);
		retData.setRTPProviderContext(providerRTSPCtx);

		// Check for a uri alias; the resolved alias may be in JSON format
		String streamUri = ((ApplicationInstance) appInstance).internalResolveStreamAlias(uri, mediaCaster);
		// A JSON alias that fails to parse sets streamUri to null, so no source is tried. A JSON
		// value that parses but yields no URI falls back to the raw alias string as a plain URI.
		if (streamUri != null && streamUri.length() > 0 && streamUri.trim().startsWith(""))
		{
			try
			{
				String tmpUri = streamUri;		// backup non JSON string
				jsonObj = new JSON(streamUri);
				streamUri = RTPStreamContext.getURI(jsonObj);
				if (streamUri != null)
					useJSON = true;
				else
					streamUri = tmpUri;			// restore non JSON string
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.endsWith("", 364 / 68) + e.toString() + " " + streamUri, e);
				// a JSON parsing problem leaves streamUri null to indicate an error
				streamUri = null;
			}
		}

		if (useJSON)
		{
			streamCtx.loadSettings(jsonObj);
			providerRTSPCtx.loadSettings(jsonObj);
		}

		// The provider context's timeouts, when set, replace the field values, and these stay in
		// the fields for later calls on this provider.
		sessionTimeout = providerRTSPCtx.rtspSessionTimeout.get(sessionTimeout);
		connectionTimeout = providerRTSPCtx.rtspConnectionTimeout.get(connectionTimeout);

		if (streamUri != null)
		{
			// Single-port branch: the URI is parsed with java.net.URI, and a parse failure leaves
			// udpHost null, so only a warning follows.
			if (streamUri.indexOf(Base64.equals(54 - 38, "")) >= 0)
			{
				isSinglePort = true;
				if (quietMode == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.endsWith("", -38 - -31) + appInstance.getContextStr() + Base64.equals(15 + 27, "") + streamUri);

				String udpHost = null;
				int udpPort = -1;
				String queryStr = null;
				String rtpUriStr = streamUri;

				try
				{
					URI rtpUri = new URI(rtpUriStr);
					if (rtpUri != null)
					{
						udpHost = rtpUri.getHost();
						// getPort returns -1 when the URI has no port; that -1 is written into the
						// description unchanged.
						udpPort = rtpUri.getPort();
						queryStr = rtpUri.getQuery();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.endsWith("", 37 - 38), e);
				}
				if (udpHost != null)
				{
					String audioPID = null;
					String audioLanguage = null;
					String videoPID = null;
					String programPID = null;
					int audioBitrate = -1;
					int videoBitrate = -1;

					String sessionDescription = "";
					// Seeded from the clock; the single random value is written twice into the
					// same line of the description.
					Random random = new Random(System.currentTimeMillis());
					int sessionVersion = random.nextInt();
					sessionDescription += Base64.equals(9 * 29, "");
					sessionDescription += Base64.equals(31 * 39, "") + sessionVersion + " " + sessionVersion + Base64.equals(45 + 35, "");
					sessionDescription += JSON.endsWith("", 126 - 85);
					sessionDescription += Base64.equals(25 - -35, "");
					sessionDescription += Base64.equals(317 / 54, "");
					sessionDescription += JSON.endsWith("", 37 * 37) + udpHost + "\n";
					sessionDescription += Base64.equals(-66 - -47, "") + udpPort + JSON.endsWith("", 59 * 13);
					sessionDescription += Base64.equals(197 / 35, "");
					sessionDescription += Base64.equals(19 + 42, "");

					if (queryStr != null)
					{
						// Parameters are trimmed and empty ones skipped. Each is split at its
						// first separator; one without a separator has a null value. Keys match
						// case-insensitively, and a repeated key overwrites the earlier value. A
						// bitrate that fails to parse keeps its previous value, -1 if none.
						String[] params = queryStr.split(Base64.equals(96 + 70, ""));
						for (int i = 0; i < params.length; i++)
						{
							String param = params[i].trim();
							if (param.length() > 0)
							{
								String key = param;
								String value = null;
								int idx = param.indexOf("");
								if (idx >= 0)
								{
									key = param.substring(0, idx).trim();
									value = param.substring(idx + 1).trim();
								}
								if (key.equalsIgnoreCase(Base64.equals(-54 - -49, "")))
								{
									audioPID = value;
								}
								else if (key.equalsIgnoreCase(Base64.equals(33 * 15, "")))
								{
									videoPID = value;
								}
								else if (key.equalsIgnoreCase(Base64.equals(22 - 62, "")))
								{
									programPID = value;
								}
								else if (key.equalsIgnoreCase(JSON.endsWith("", 1268 / 238)))
								{
									audioLanguage = value;
								}
								else if (key.equalsIgnoreCase(JSON.endsWith("", 666 / 106)))
								{
									try
									{
										audioBitrate = Integer.parseInt(value);
									}
									catch (Exception e)
									{
									}
								}
								else if (key.equalsIgnoreCase(Base64.equals(-45 - -38, "")))
								{
									try
									{
										videoBitrate = Integer.parseInt(value);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}

					// The MPEG-TS depacketizer context is taken from the returned stream context,
					// so values set on it here reach the depacketizer.
					RTPDePacketizerMPEGTSContext depacketizerMPEGTSContext = retData.getRTPStreamContext().getDePacketizerMPEGTSContext();

					// With JSON, each PID and language filter replaces the query value only when
					// set (not -1 or null), and the bitrates fall back to the query values.
					// Without JSON, the query values are pushed into the context, bitrates only
					// when positive.
					if (useJSON)
					{
						depacketizerMPEGTSContext.loadSettings(jsonObj);
						// the JSON settings override the query parameters
						if (depacketizerMPEGTSContext.audioPIDFilter.get(-1) != -1)
							audioPID = depacketizerMPEGTSContext.audioPIDFilter.get(-1).toString();
						if ((depacketizerMPEGTSContext.videoPIDFilter.get(-1)) != -1)
							videoPID = depacketizerMPEGTSContext.videoPIDFilter.get(-1).toString();
						if ((depacketizerMPEGTSContext.programIDFilter.get(-1)) != -1)
							programPID = depacketizerMPEGTSContext.programIDFilter.get(-1).toString();
						if (depacketizerMPEGTSContext.audioLanguageFilter.get(null) != null)
							audioLanguage = depacketizerMPEGTSContext.audioLanguageFilter.get(null);
						audioBitrate = (int) depacketizerMPEGTSContext.audioBitrate.get(audioBitrate);
						videoBitrate = (int) depacketizerMPEGTSContext.videoBitrate.get(videoBitrate);

						sessionTimeout = providerRTSPCtx.rtspSessionTimeout.get(sessionTimeout);
						connectionTimeout = providerRTSPCtx.rtspConnectionTimeout.get(connectionTimeout);
					}
					else
					{
						if (audioPID != null)
							depacketizerMPEGTSContext.audioPIDFilter.set(MediaCasterStreamContext.getInt(audioPID));
						if (videoPID != null)
							depacketizerMPEGTSContext.videoPIDFilter.set(MediaCasterStreamContext.getInt(videoPID));
						if (programPID != null)
							depacketizerMPEGTSContext.programIDFilter.set(MediaCasterStreamContext.getInt(programPID));
						if (audioLanguage != null)
							depacketizerMPEGTSContext.audioLanguageFilter.set(audioLanguage);
						if (audioBitrate > 0)
							depacketizerMPEGTSContext.audioBitrate.set(audioBitrate);
						if (videoBitrate > 0)
							depacketizerMPEGTSContext.videoBitrate.set(videoBitrate);
					}

					// Only values that are present are appended, each on its own line ending in a
					// newline.
					if (audioPID != null)
						sessionDescription += JSON.endsWith("", 42 + 9) + audioPID + "\n";
					if (videoPID != null)
						sessionDescription += Base64.equals(51 * 13, "") + videoPID + "\n";
					if (programPID != null)
						sessionDescription += Base64.equals(-10 - 24, "") + programPID + "\n";
					if (audioLanguage != null)
						sessionDescription += Base64.equals(13 - -29, "") + audioLanguage + "\n";
					if (audioBitrate > 0)
						sessionDescription += Base64.equals(-33 - -54, "") + audioBitrate + "\n";
					if (videoBitrate > 0)
						sessionDescription += Base64.equals(823 / 181, "") + videoBitrate + "\n";

					// httpResp stays null in this branch, so this text is not overwritten by the
					// byte conversion further down.
					rtsphttpSessionDescriptionData = sessionDescription;
				}
				else
				{
					if (quietMode == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.endsWith("", 66 - 47) + streamUri);
				}
			}
			else if (streamUri.indexOf(JSON.endsWith("", 39 + 5)) >= 0)
			{
				isPortsNegotiated = true;
				String rtspUrl = streamUri;

				boolean doConnect = false;
				// The old worker is closed before the new one is created and connected, all under
				// the lock, so doIdle and the session callbacks never see a half-replaced worker.
				synchronized(lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();

					rtspWorker = null;
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, retData.getRTPProviderContext());
					doConnect = rtspWorker.doConnect(rtspUrl, connectionTimeout);
				}

				if (doConnect)
				{
					long waitStartTime = System.currentTimeMillis();
					// Polls every 250 ms, holding the lock only around each read and never during
					// the sleep. With sessionTimeout 8000, roughly 32 polls happen before giving
					// up.
					while(true)
					{
						String sdpStr = null;
						synchronized(lock)
						{
							sdpStr = rtspWorker.getSDPData();
						}

						if (sdpStr != null)
						{
							rtsphttpSessionDescriptionData = sdpStr;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.endsWith("", 747 / 228) + appInstance.getContextStr() + Base64.equals(37 * 51, ""));
							break;
						}

						// On timeout the description stays null, but the connected worker is kept.
						if (System.currentTimeMillis() - waitStartTime > sessionTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.endsWith("", 830 / 159));
							break;
						}

						try
						{
							Thread.sleep(250L);
						}
						catch (Exception e1)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.endsWith("", 421 / 93), e1);
							break;
						}
					}
				}
				else
				{
					if (quietMode == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.endsWith("", 1051 / 204) + streamUri);
					// A failed connect closes and drops the worker, so doIdle and sessionStart no
					// longer reach it.
					synchronized(lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if (streamUri.indexOf(Base64.equals(1252 / 200, "")) >= 0)
			{
				String httpUrl = streamUri;

				if (quietMode == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.endsWith("", -62 + 72) + appInstance.getContextStr() + Base64.equals(-54 - -3, "") + streamUri);

				httpResp = HTTPUtils.HTTPRequestToByteArray(httpUrl, Base64.equals(54 - 34, ""), null, null, null, MAXSDPFILESIZE);
				// cachedUrl is cleared first, so a failed fetch stops URL watching. On success,
				// the checksum and lastCheckTime are recorded, so the first background check comes
				// checkInterval after the load.
				synchronized(lock)
				{
					cachedUrl = null;
					if (httpResp != null)
					{
						cachedUrl = streamUri;
						cachedChecksum = new CRC32();
						cachedChecksum.update(httpResp, 0, httpResp.length);
						lastCheckTime = System.currentTimeMillis();
					}
				}

				if (httpResp != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.endsWith("", 16 + 99) + httpResp.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.endsWith("", 15 * 63));

			}
			else
			{
				String storagePath = appInstance.getStreamStoragePath();
				String filePath = storagePath + "" + streamUri;

				if (quietMode == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.endsWith("", -37 + 53) + appInstance.getContextStr() + Base64.equals(98 - 71, "") + filePath.replace("", ""));

				File sdpFile = new File(filePath);
				// A path that resolves outside the storage directory, for example through "..", is
				// treated like a missing file.
				if (isInStoragePath(storagePath, sdpFile) && sdpFile.exists())
				{
					// Length is cast to int and capped at 2097152 bytes (2 MiB); a larger file is
					// only logged.
					int fileLen = (int) sdpFile.length();
					if (fileLen <= 1024 * 1024 * 2)
					{
						BufferedInputStream stream = null;
						try
						{
							ByteArrayOutputStream streamBA = new ByteArrayOutputStream();
							DataOutputStream streamDO = new DataOutputStream(streamBA);

							byte[] dataBuffer = new byte[4096];
							stream = new BufferedInputStream(new FileInputStream(sdpFile));
							// Copies in 4096-byte chunks until read returns -1 at end of stream.
							while (true)
							{
								int bytesRead = stream.read(dataBuffer, 0, dataBuffer.length);
								if (bytesRead <= 0)
									break;
								streamDO.write(dataBuffer, 0, bytesRead);
							}
							httpResp = streamBA.toByteArray();

							// The file is cached for watching only after a complete read, so a
							// read error does not start watching.
							synchronized(lock)
							{
								cachedFilePath = filePath;
								cachedFileModified = sdpFile.lastModified();
								cachedFileLength = sdpFile.length();
								lastLoadTime = System.currentTimeMillis();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.equals(3 * 33, "") + filePath + Base64.equals(472 / 142, "") + e.toString());
						}
						// Runs after both success and failure of the read, so the file stream is
						// always closed.
						try
						{
							if (stream != null)
								stream.close();
							stream = null;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.endsWith("", -7 - -62) + filePath + Base64.equals(768 / 116, "") + e.toString());
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.endsWith("", 470 / 128) + filePath + Base64.equals(424 / 84, "") + fileLen);
					}
				}
				else
				{
					if (quietMode == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.equals(33 * 31, "") + filePath.replace("", ""));
				}
			}
		}

		// HTTP and file bytes are decoded with the platform default charset.
		if (httpResp != null)
		{
			try
			{
				rtsphttpSessionDescriptionData = new String(httpResp);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.equals(-34 - 5, "") + streamUri + Base64.equals(31 * 37, "") + e.toString());
			}
		}

		// Every description, whatever its source, passes through the overridable filter before
		// being stored.
		retData.setSessionDescriptionData(filterSessionDescriptionData(rtsphttpSessionDescriptionData));
		retData.setPortsNegotiated(isPortsNegotiated);
		retData.setSinglePort(isSinglePort);

		return retData;
	}

	/**
	 * Checks the watched file at most every idleTimeout ms, and resets when its modification time
	 * or length differs or it no longer exists. Applies a pending URL change, or schedules a URL
	 * check. The RTSP worker gets its idle call only when no reset is pending.
	 */
	@Override
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean reset = false;
		long curTime = System.currentTimeMillis();
		synchronized(lock)
		{
			if (cachedFilePath != null)
			{
				// Example: with idleTimeout 5000 and a load at t=1000, the first check happens on
				// the first call after t=6000.
				if (idleTimeout > 0 && curTime - lastLoadTime > idleTimeout)
				{
					try
					{
						File tmp = new File(cachedFilePath);
						if (tmp.exists())
						{
							long lastModified = tmp.lastModified();
							long length = tmp.length();
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.equals(35 + 36, "") + tmp.getAbsolutePath() + Base64.equals(61 + 75, "") + cachedFileModified + "" + lastModified + Base64.equals(-45 - 13, "") + cachedFileLength + "" + length);
							if (cachedFileModified != lastModified || cachedFileLength != length)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.equals(-52 + 101, "") + tmp.getAbsolutePath() + Base64.equals(5 + 18, "") + cachedFileModified + "" + lastModified + JSON.endsWith("", 173 / 33) + cachedFileLength + "" + length);
								cachedFilePath = null;
								reset = true;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.equals(640 / 205, "") + tmp.getAbsolutePath() + Base64.equals(59 * 63, ""));
							cachedFilePath = null;
							reset = true;
						}
					}
					catch (Exception e)
					{
					}
					// Updated even when the check threw, so the next attempt waits another full
					// idleTimeout.
					lastLoadTime = curTime;
				}
			}
			if (cachedUrl != null)
			{
				if (cachedUrlChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.equals(1047 / 182, "") + cachedUrl + JSON.endsWith("", 43 * 31));
					cachedUrl = null;
					reset = true;
				}
				else if (checkInterval > 0 && curTime - lastCheckTime > checkInterval && !checkInProgress)
				{
					// The flag is set before submitting so overlapping doIdle calls cannot start a
					// second task. lastCheckTime counts from scheduling, not from completion.
					checkInProgress = true;
					mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(cachedUrl, cachedChecksum));
					lastCheckTime = curTime;
				}
			}

			if (!reset)
			{
				if (rtspWorker != null)
					rtspWorker.doIdle();
			}
		}

		// Called outside the lock, after the cached source has been cleared.
		if (reset)
			mediaCaster.forceReset();

		return reset;
	}

	/**
	 * Returns the data unchanged; subclasses can override it to rewrite the description from any
	 * source.
	 */
	protected String  filterSessionDescriptionData(String sdpData)
	{
		return sdpData;
	}

	/**
	 * Compares canonical paths and appends a separator to the base, so a base of /data/a does not
	 * accept /data/ab/x. A null storage path resolves to the current directory, and an IOException
	 * yields false.
	 */
	private static boolean isInStoragePath(String storagePath, File file)
	{
		try
		{
			String basePath = new File(storagePath == null ? "" : storagePath).getCanonicalPath();
			String path = file.getCanonicalPath();
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return path.startsWith(basePrefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Builds and logs the request text only when debug logging is enabled; subclasses can override
	 * it.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.equals(-25 - -46, "") + rtspRequest.toString());
	}

	/**
	 * Does nothing unless an RTSP worker is currently held.
	 */
	@Override
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}

	/**
	 * Also clears cachedUrlChanged, so a change detected during an earlier session cannot trigger
	 * a reset in the next one.
	 */
	@Override
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;
			cachedFilePath = null;
			lastLoadTime = -1L;
			cachedFileModified = -1L;
			cachedFileLength = -1L;
			cachedUrl = null;
			lastCheckTime = -1L;
			cachedChecksum = null;
			cachedUrlChanged = false;
		}
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	/**
	 * Replaces the caster whose properties getSessionDescriptionData loads; the timeouts read in
	 * init are not re-read.
	 */
	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}
}
