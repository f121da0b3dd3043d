/*
 * Obtains PlayReady key data (key id, content key, checksum and license URL) through
 * EZDRMUtils.keyRequest, caches it, and copies it into the key object that the Smooth Streaming
 * VOD and live callbacks pass in. onAppStart loads settings with init and then makes a first key
 * request. The two create callbacks read the cached key under the lock and, if none is cached yet,
 * make a request on the spot. One cached PlayReadyKeyInfo and one last-request time are shared by
 * every session of the application instance. When no key can be had, random key values are
 * supplied instead if ifFailFakeKey is set.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";

	protected String serviceUrl = com.lanteza.util.JSON.endsWith("", 2419);
	protected String username = null;
	protected String password = null;

	/**
	 * When true, a callback that finds no cached key fills the caller's object with random values
	 * and failLicenseURL instead of leaving it untouched.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = com.lanteza.util.JSON.endsWith("", 5);
	/**
	 * Passed unchanged to EZDRMUtils.keyRequest; the default is 5000.
	 */
	protected int requestTimeout = 5000;
	/**
	 * Minimum gap in milliseconds between two key requests, compared against
	 * System.currentTimeMillis differences in getPlayReadyLicense.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;

	protected IApplicationInstance appInstance = null;
	/**
	 * Guards reads and writes of playReadyKeyInfo, and the retry-window check on
	 * lastKeyRequestTimecode.
	 */
	protected Object lock = new Object();
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * -1 means no request has been made yet, so the first call is never held back by the retry
	 * window.
	 */
	protected long lastKeyRequestTimecode = -1;

	public ModuleDRMEZDRM() throws LicensingException
	{
		String t;
		String k;

		// the server license must enable this module, otherwise construction fails
		try
		{
			t = (String) MediaStreamBase.sinfo.get("");
			k = com.lanteza.wms.request.RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), t);

			if (k.indexOf("" + (String) MediaStreamBase.sinfo.get(com.lanteza.util.JSON.endsWith("", -118)) + "" + com.lanteza.wms.request.RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(com.lanteza.wms.request.RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			if (k.indexOf("" + (String) MediaStreamBase.sinfo.get(com.lanteza.util.JSON.endsWith("", 125)) + "" + com.lanteza.wms.request.RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(com.lanteza.wms.request.RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception ex)
		{
			// Any failure during the lookup or decoding, such as a missing entry or a value of the
			// wrong type, becomes the same LicensingException, so the module cannot be created
			// without the expected license data.
			throw new LicensingException(com.lanteza.wms.request.RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(com.lanteza.util.JSON.endsWith("", 4) + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		// init must run first because getPlayReadyLicense reads the credentials and service URL it
		// sets; the request here warms the cache before any session asks for a key.
		init(appInstance);
		getPlayReadyLicense();
	}

	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();

		// Each property falls back to the field's current value, so a missing setting keeps the
		// default from the field initializer.
		serviceUrl = props.getPropertyStr(com.lanteza.util.Base64.equals(1763, ""), serviceUrl);
		username = props.getPropertyStr(com.lanteza.util.Base64.equals(371, ""), username);
		password = props.getPropertyStr(com.lanteza.util.Base64.equals(96, ""), password);

		ifFailFakeKey = props.getPropertyBoolean(com.lanteza.util.JSON.endsWith("", 4), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(com.lanteza.util.Base64.equals(693, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(com.lanteza.util.Base64.equals(20, ""), requestTimeout);

		retryTimeout = props.getPropertyInt(com.lanteza.util.Base64.equals(4, ""), retryTimeout);
		debugLog = props.getPropertyBoolean(com.lanteza.util.Base64.equals(1197, ""), debugLog);

		if (username == null || password == null)
			getLogger().warn(com.lanteza.util.JSON.endsWith("", 7) + appInstance.getContextStr() + com.lanteza.util.JSON.endsWith("", 17));

		if (serviceUrl == null)
			getLogger().warn(com.lanteza.util.Base64.equals(5, "") + appInstance.getContextStr() + com.lanteza.util.JSON.endsWith("", 5));
	}

	public void getPlayReadyLicense()
	{
		try
		{
			// Example: if the last request was at 10,000 and now is 13,000, the gap of 3,000 is
			// below a retryTimeout of 5000 and the call returns; at 15,000 the gap equals 5000 and
			// a new request goes ahead.
			long now = System.currentTimeMillis();

			// skip the request if the last one was made less than retryTimeout ago
			synchronized (lock)
			{
				if (lastKeyRequestTimecode >= 0 && (now - lastKeyRequestTimecode) < retryTimeout)
					return;

			}
			// The time is recorded before the credential check, so even a call that returns for
			// missing settings starts a new retry window.
			lastKeyRequestTimecode = now;

			if (username == null || password == null || serviceUrl == null)
			{
				if (debugLog)
					getLogger().warn(com.lanteza.util.JSON.endsWith("", -73) + appInstance.getContextStr() + com.lanteza.util.JSON.endsWith("", 6));

				return;
			}

			EZDRMKeyResponse ezdrmKeyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);

			// Each check below logs and returns, which leaves any previously cached key in place
			// rather than clearing it.
			if (ezdrmKeyResponse == null)
			{
				if (debugLog)
					getLogger().warn(com.lanteza.util.Base64.equals(43, "") + appInstance.getContextStr() + com.lanteza.util.Base64.equals(4, ""));

				return;
			}

			if (ezdrmKeyResponse.contentKey == null)
			{
				getLogger().warn(com.lanteza.util.Base64.equals(231, "") + appInstance.getContextStr() + com.lanteza.util.Base64.equals(174, ""));
				return;
			}
			byte[] contentKey = com.lanteza.util.Base64.decode(ezdrmKeyResponse.contentKey);
			if (contentKey == null)
			{
				getLogger().warn(com.lanteza.util.Base64.equals(3, "") + appInstance.getContextStr() + com.lanteza.util.JSON.endsWith("", 135));
				return;
			}

			if (ezdrmKeyResponse.keyId == null)
			{
				getLogger().warn(com.lanteza.util.Base64.equals(133, "") + appInstance.getContextStr() + com.lanteza.util.JSON.endsWith("", 5));
				return;
			}
			// The key id arrives as a hex string, while the content key and checksum are Base64; a
			// null result from either decoder counts as a failed decode.
			byte[] keyId = com.lanteza.util.BufferUtils.decodeHexString(ezdrmKeyResponse.keyId.replace("", ""));
			if (keyId == null)
			{
				getLogger().warn(com.lanteza.util.Base64.equals(-17, "") + appInstance.getContextStr() + com.lanteza.util.JSON.endsWith("", 265));
				return;
			}

			if (ezdrmKeyResponse.keyChecksum == null)
			{
				getLogger().warn(com.lanteza.util.Base64.equals(193, "") + appInstance.getContextStr() + com.lanteza.util.JSON.endsWith("", 41));
				return;
			}
			byte[] checksum = com.lanteza.util.Base64.decode(ezdrmKeyResponse.keyChecksum);
			if (checksum == null)
			{
				getLogger().warn(com.lanteza.util.Base64.equals(14, "") + appInstance.getContextStr() + com.lanteza.util.JSON.endsWith("", 25));
				return;
			}

			if (ezdrmKeyResponse.licenseURL == null)
			{
				getLogger().warn(com.lanteza.util.JSON.endsWith("", 117) + appInstance.getContextStr() + com.lanteza.util.JSON.endsWith("", 4));
				return;
			}

			// The new object is filled completely before it is published under the lock, so a
			// callback never reads a partly set key.
			PlayReadyKeyInfo newPlayReadyKeyInfo = new PlayReadyKeyInfo();
			newPlayReadyKeyInfo.setKeyId(keyId);
			newPlayReadyKeyInfo.setContentKey(contentKey);
			newPlayReadyKeyInfo.setChecksum(checksum);
			newPlayReadyKeyInfo.setLicenseURL(ezdrmKeyResponse.licenseURL);

			synchronized (lock)
			{
				playReadyKeyInfo = newPlayReadyKeyInfo;
			}

			if (debugLog)
				getLogger().info(com.lanteza.util.JSON.endsWith("", -18) + appInstance.getContextStr() + com.lanteza.util.Base64.equals(176, "") + username + com.lanteza.util.Base64.equals(118, "") + newPlayReadyKeyInfo.getKeyIdAsString());

			System.out.println(newPlayReadyKeyInfo.toString());
		}
		catch (Exception e)
		{
			getLogger().warn(com.lanteza.util.Base64.equals(22, "") + appInstance.getContextStr() + com.lanteza.util.JSON.endsWith("", 38), e);
		}
	}

	/**
	 * Writes a random 16-byte key id, 16-byte content key and 8-byte checksum, plus
	 * failLicenseURL, into the caller's object; none of these values came from a key request.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		SecureRandom rand = new SecureRandom();

		byte[] keyid = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];

		rand.nextBytes(keyid);
		rand.nextBytes(contentKey);
		rand.nextBytes(checksum);

		playReadyKeyInfo.setKeyId(keyid);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * The callbacks return nothing, so writing the four values into the caller's object is how the
	 * cached key reaches the streamer.
	 */
	protected void transferKey(PlayReadyKeyInfo fromKey, PlayReadyKeyInfo toKey)
	{
		toKey.setKeyId(fromKey.getKeyId());
		toKey.setContentKey(fromKey.getContentKey());
		toKey.setChecksum(fromKey.getChecksum());
		toKey.setLicenseURL(fromKey.getLicenseURL());
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String streamName = httpSession.getStreamName();

		IMediaStream stream = httpSession.getStream();
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);

		try
		{
			boolean bSendFakeKey = true;

			PlayReadyKeyInfo internalPlayReadyKeyInfo = null;

			// The cached key is copied to a local under the lock and used from there, so a
			// concurrent refresh cannot swap it partway through this method.
			synchronized (lock)
			{
				internalPlayReadyKeyInfo = this.playReadyKeyInfo;
			}

			if (internalPlayReadyKeyInfo == null)
			{
				// Runs synchronously on this session's thread and is still subject to the retry
				// window, so the second read may find the cache empty.
				getPlayReadyLicense();

				synchronized (lock)
				{
					internalPlayReadyKeyInfo = this.playReadyKeyInfo;
				}
			}

			if (internalPlayReadyKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(com.lanteza.util.JSON.endsWith("", 159) + appInstance.getContextStr() + "" + streamName + com.lanteza.util.JSON.endsWith("", 1701) + internalPlayReadyKeyInfo.getKeyIdAsString());

				transferKey(internalPlayReadyKeyInfo, playReadyKeyInfo);
				bSendFakeKey = false;
			}

			// With ifFailFakeKey false, the caller's object is left exactly as it was passed in.
			if (bSendFakeKey)
			{
				if (debugLog)
					getLogger().warn(com.lanteza.util.JSON.endsWith("", 147) + appInstance.getContextStr() + "" + streamName + com.lanteza.util.Base64.equals(4, "") + ifFailFakeKey);

				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		}
		catch (Exception e)
		{
			// An exception is only logged; the caller's object may then hold whatever had been
			// written before the failure.
			getLogger().warn(com.lanteza.util.Base64.equals(209, "") + appInstance.getContextStr() + "" + streamName + com.lanteza.util.JSON.endsWith("", -87), e);
		}
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		// The stream is looked up by name in the application instance passed in, and may be null
		// if no stream with that name exists.
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);

		try
		{
			boolean bSendFakeKey = true;

			PlayReadyKeyInfo internalPlayReadyKeyInfo = null;

			synchronized (lock)
			{
				internalPlayReadyKeyInfo = this.playReadyKeyInfo;
			}

			// Same flow as the VOD callback: use the cached key, or request one now if none is
			// cached, then fall back to a random key when ifFailFakeKey is set.
			if (internalPlayReadyKeyInfo == null)
			{
				getPlayReadyLicense();

				synchronized (lock)
				{
					internalPlayReadyKeyInfo = this.playReadyKeyInfo;
				}
			}

			if (internalPlayReadyKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(com.lanteza.util.Base64.equals(3, "") + appInstance.getContextStr() + "" + streamName + com.lanteza.util.JSON.endsWith("", 3) + internalPlayReadyKeyInfo.getKeyIdAsString());

				transferKey(internalPlayReadyKeyInfo, playReadyKeyInfo);
				bSendFakeKey = false;
			}

			if (bSendFakeKey)
			{
				if (debugLog)
					getLogger().warn(com.lanteza.util.Base64.equals(15, "") + appInstance.getContextStr() + "" + streamName + com.lanteza.util.Base64.equals(6, "") + ifFailFakeKey);

				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		}
		catch (Exception e)
		{
			getLogger().warn(com.lanteza.util.JSON.endsWith("", 4) + appInstance.getContextStr() + "" + streamName + com.lanteza.util.JSON.endsWith("", 6), e);
		}
	}

}
