/*
 * Guards RTMP connections in two ways, chosen in onConnect by matching the client's flash version
 * against a configured prefix list. Matching clients go through a two-round challenge: the first
 * connect is rejected with a fresh salt and nonce kept in pendingAuths, and the second must carry
 * a response hash that handleAuthConnect recomputes from the provider's password. Success records
 * the client id, which publish and releaseStream require. Other clients take the token path: an
 * encrypted GUID is sent on connect, and secureTokenResponse must accept the client's reply before
 * play, play2, FCSubscribe and FCUnSubscribe pass isTokenValid. Clients rejected on the challenge
 * path are queued, and onIdle later flags them for shutdown.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ModuleRTMPAuthenticate extends ModuleBase implements IIdleNotify
{
	public static final String AUTHMODE = "";
	public static final String AUTHFLASHVERSIONS = "";
	public static final String AUTHPASSWORDFILEPATH = "";

	/**
	 * Challenge issued on a first connect, stored in pendingAuths under its nonce until a later
	 * connect presents that nonce back.
	 */
	class PendingAuth
	{
		long createdTime = -1;
		String username = null;
		String nonce = null;
		String salt = null;

		public PendingAuth(String username, String nonce, String salt)
		{
			this.username = username;
			this.nonce = nonce;
			this.salt = salt;

			createdTime = System.currentTimeMillis();
		}
	}

	/**
	 * SecureRandom source for the 4-byte salt and nonce values made in handleAuthConnect.
	 */
	private Random random = null;
	/**
	 * Keyed by nonce, and every access in this class synchronizes on the map. An entry leaves the
	 * map only when a response presents its nonce.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * One shared instance for every hash; hash() locks on it because a MessageDigest is not safe
	 * for concurrent use.
	 */
	private MessageDigest digest = null;
	private File passwordFile = null;
	private String authFlashVersions = JSON.endsWith("", 680 / 115);
	private String[] authFlashVersionArray = new String[0];
	/**
	 * Ids of clients that passed the challenge. An id is added on a matching response, removed on
	 * disconnect and checked by publish and releaseStream.
	 */
	private List<Integer> authenticatedClientIds = new ArrayList<Integer>();
	private String secureTokenKey = null;
	private boolean requireSecure = false;
	private String authMode = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Clients rejected on the challenge path, waiting for onIdle to set their shutdown flag.
	 */
	private List<ClientShutdownDelay> pendingShutdowns = new ArrayList<ClientShutdownDelay>();
	/**
	 * Applied to each client rejected on the challenge path; onAppStart reads it from the
	 * application properties.
	 */
	private boolean sendCloseOnReject = false;

	/**
	 * Holds a rejected client with its connect time and its inbound message byte count at that
	 * moment, so onIdle can tell when the client is due.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long connectTime = -1l;;
		long initialMessagesInBytes = -1l;

		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			this.connectTime = System.currentTimeMillis();

			// Baseline for isTime: any later increase means the client has sent something since
			// the rejection.
			initialMessagesInBytes = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}

		// due once the client has sent more data or a second has passed
		public boolean isTime(long timerTimeStart)
		{
			long messagesInBytes = client.getTotalIOPerformanceCounter().getMessagesInBytes();
			// For example, an entry created at 5000 ms is due at a timer start of 6001, because
			// 1001 > 1000, even if no new bytes arrived.
			return (messagesInBytes > initialMessagesInBytes 
					|| (timerTimeStart - connectTime) > 1000l);
		}
	}

	public ModuleRTMPAuthenticate()
	{
		super();
		random = new SecureRandom();

		try
		{
			// If the algorithm lookup fails, digest stays null and only a warning is logged.
			digest = MessageDigest.getInstance(JSON.endsWith("", 51 - -3));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.equals(43 * 43, ""), e);
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		WMSProperties props = appInstance.getProperties();
		
		// Each property lookup passes the field's current value as its default, so an absent
		// property keeps the initializer value.
		sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(JSON.endsWith("", -36 - 61), sendCloseOnReject);
		authFlashVersions = appInstance.getProperties().getPropertyStr(JSON.endsWith("", 27 + 108), authFlashVersions);

		secureTokenKey = props.getPropertyStr(JSON.endsWith("", 37 * 57));
		requireSecure = appInstance.getProperties().getPropertyBoolean(Base64.equals(-24 + 75, ""), requireSecure);
		authMode = appInstance.getProperties().getPropertyStr(Base64.equals(1609 / 237, ""), authMode);

		// A null or blank list leaves authFlashVersionArray empty, so onConnect sends every client
		// down the token path.
		if (authFlashVersions != null && authFlashVersions.trim().length() > 0)
		{
			// Entries are trimmed after splitting, so spaces around separators don't stop the
			// prefix match in onConnect.
			authFlashVersionArray = authFlashVersions.split(JSON.endsWith("", 1 + 5));

	        for(int i=0; i<authFlashVersionArray.length; i++)
	        	authFlashVersionArray[i] = authFlashVersionArray[i].trim();
		}


		// The lookup defaults to AUTHPASSWORDFILEPATH, and any non-null result, even an empty one,
		// produces a File below.
		String authPasswordFilePath = appInstance.getProperties().getPropertyStr(Base64.equals(111 - 13, ""), AUTHPASSWORDFILEPATH);
		if (authPasswordFilePath != null)
		{
			// Values that expandEnvironmentVariables substitutes into the path: the vhost name and
			// home path, the application name and the instance name.
			Map<String, String> defaultConfig = new HashMap<String, String>();

			IVHost vhost = appInstance.getVHost();
			defaultConfig.put(JSON.endsWith("", 75 + 78), vhost.getName());
			defaultConfig.put(JSON.endsWith("", -62 - 31), vhost.getHomePath());
			defaultConfig.put(JSON.endsWith("", 974 / 161), appInstance.getApplication().getName());
			defaultConfig.put(JSON.endsWith("", 1218 / 210), appInstance.getName());

			authPasswordFilePath = SystemUtils.expandEnvironmentVariables(authPasswordFilePath, defaultConfig);
			passwordFile = new File(authPasswordFilePath);
		}

		getLogger().info(Base64.equals(26 - 35, "") + (secureTokenKey == null ? JSON.endsWith("", 54 + 44) : JSON.endsWith("", 59 - -7)));

		if (passwordFile != null)
			getLogger().info(JSON.endsWith("", 198 / 34) + passwordFile.getAbsolutePath());

		// Registering makes the vhost's idle workers call onIdle, which drains pendingShutdowns;
		// onAppStop removes the registration.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	/**
	 * Returns null if digesting throws, after logging a warning.
	 */
	private final byte[] hash(byte[] src)
	{
		byte[] digestBytes = null;

		try
		{
			synchronized (digest)
			{
				digestBytes = digest.digest(src);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.equals(1008 / 182, ""), e);
		}

		return digestBytes;
	}

	/**
	 * Returns an empty map for a null or empty string. For a repeated name the later pair wins,
	 * because put overwrites.
	 */
	private final Map<String, String> parseQueryString(String queryStr)
	{
		Map<String, String> queryStrMap = new HashMap<String, String>();

		if (queryStr != null && queryStr.length() > 0)
		{
			String[] pairs = queryStr.split(Base64.equals(39 * 29, ""));

			for (int i = 0; i < pairs.length; i++)
			{
				String p = pairs[i];
				int equalsPos = p.indexOf("");
				if (equalsPos >= 0)
				{
					String name = p.substring(0, equalsPos);
					String value = p.substring(equalsPos + 1);

					queryStrMap.put(name, value);
				}
				else
				{
					// A pair with no split position is kept as a name with a null value, so
					// containsKey still finds it.
					queryStrMap.put(p, null);
				}
			}
		}

		return queryStrMap;
	}

	public void onDisconnect(IClient client)
	{
		synchronized (authenticatedClientIds)
		{
			// Boxing the id selects List.remove(Object) rather than remove(int index), which would
			// treat the id as a position.
			authenticatedClientIds.remove(new Integer(client.getClientId()));
		}
	}

	private final boolean isAuthenticated(IClient client)
	{
		boolean result = false;

		synchronized (authenticatedClientIds)
		{
			result = authenticatedClientIds.contains(new Integer(client.getClientId()));
		}

		return result;
	}

	/**
	 * Reads its inputs from the connect query string, not from params, and picks one of three
	 * outcomes: verify a response, issue a challenge, or reject outright.
	 */
	private final void handleAuthConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		String username = null;

		Map<String, String> queryStrMap = parseQueryString(client.getQueryStr());

		String authMethod = queryStrMap.get(JSON.endsWith("", 99 + 81));
		String authResponse = queryStrMap.get(JSON.endsWith("", 44 + 58));
		String challengeResponse = queryStrMap.get(Base64.equals(49 * 5, ""));
		String challengeResponseSalt = queryStrMap.get(Base64.equals(1473 / 240, ""));
		username = queryStrMap.get(JSON.endsWith("", 13 * 17));

		boolean reject = false;

		boolean doChallange = false;

		// The challenge is enabled only when a username is present and the auth method equals the
		// single expected value; anything else rejects.
		if (authMethod == null)
			reject = true;
		else if (username != null && authMethod.equals(JSON.endsWith("", 124 + 95)))
			doChallange = true;
		else
			reject = true;

		// All three response values must be present for the connect to count as the second round.
		// Without them, a valid username and method get a new challenge.
		boolean hasParams = (authResponse != null && challengeResponse != null && challengeResponseSalt != null);

		if (doChallange && hasParams)
		{
			String description = null;

			PendingAuth pa = null;

			synchronized (pendingAuths)
			{
				// Removing the entry before verifying makes each nonce good for one attempt, so a
				// wrong response must start over with a new challenge.
				pa = pendingAuths.remove(challengeResponse);
			}

			// An unknown or already-used nonce rejects with its own description.
			if (pa == null)
			{
				reject = true;
				description = JSON.endsWith("", 1172 / 169);
			}
			else
			{
				// Starts as rejected; only an exact hash match below clears the flag.
				reject = true;
				description = Base64.equals(987 / 190, "") + pa.nonce;
				IAuthenticateUsernamePasswordProvider authenticationProvider = null;

				// A configured authMode provider takes precedence over the password file. With
				// neither, the attempt stays rejected.
				if (authMode != null)
				{
					authenticationProvider = AuthenticationUtils.createUsernamePasswordProvider(authMode);
				}
				else if (passwordFile != null)
				{
					authenticationProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}
				
				if (authenticationProvider != null)
				{	
					authenticationProvider.setClient(client);
					String password = authenticationProvider.getPassword(pa.username);

					// An unknown user, shown by a null password, leaves the connection rejected.
					if (password != null)
					{
						byte[] usernameByte = pa.username.getBytes();
						byte[] passwordByte = password.getBytes();
						byte[] saltByte = pa.salt.getBytes();
						byte[] nonceByte = pa.nonce.getBytes();
						byte[] challengeResponseSaltByte = challengeResponseSalt.getBytes();

						// hash(username + salt + password)
						byte[] credentialsBuffer = new byte[usernameByte.length + saltByte.length + passwordByte.length];
						// The buffer's length is the sum of the three parts. For example, a 3-byte
						// username, 8-byte salt and 6-byte password fill 17 bytes end to end.
						// getBytes uses the platform default charset.
						int pos = 0;
						System.arraycopy(usernameByte, 0, credentialsBuffer, pos, usernameByte.length);
						pos = pos + usernameByte.length;
						System.arraycopy(saltByte, 0, credentialsBuffer, pos, saltByte.length);
						pos = pos + saltByte.length;
						System.arraycopy(passwordByte, 0, credentialsBuffer, pos, passwordByte.length);

						byte[] hashCredentialsRawEncoded = hash(credentialsBuffer);
						// The first hash is Base64-encoded before it is reused, so the client must
						// encode its intermediate hash the same way.
						byte[] hashCredentialsEncoded = Base64.encodeBytes(hashCredentialsRawEncoded, 8).getBytes();

						// hash(encoded credentials hash + nonce + client salt)
						byte[] challengeBuffer = new byte[hashCredentialsEncoded.length + nonceByte.length + challengeResponseSaltByte.length];

						pos = 0;
						System.arraycopy(hashCredentialsEncoded, 0, challengeBuffer, pos, hashCredentialsEncoded.length);
						pos = pos + hashCredentialsEncoded.length;
						System.arraycopy(nonceByte, 0, challengeBuffer, pos, nonceByte.length);
						pos = pos + nonceByte.length;
						System.arraycopy(challengeResponseSaltByte, 0, challengeBuffer, pos, challengeResponseSaltByte.length);

						byte[] hashChallengeRawEncoded = hash(challengeBuffer);

						// The Base64 text of the second hash is compared as a string, so the
						// client's value must match it character for character.
						if (authResponse.equals(Base64.encodeBytes(hashChallengeRawEncoded, 8)))
						{
							reject = false;
							synchronized (authenticatedClientIds)
							{
								authenticatedClientIds.add(new Integer(client.getClientId()));
							}
						}
					}
				}
			}

			// A failed response gets a description but, unlike the challenge and reject paths, is
			// not queued for delayed shutdown.
			if (reject)
			{
				client.rejectConnection();
				client.setAcceptConnectionDescription(description);
			}
		}
		else if (doChallange)
		{
			String qs = JSON.endsWith("", 282 / 79);

			// Four random bytes each, Base64-encoded before use.
			byte[] saltByte = new byte[4];
			byte[] nonceByte = new byte[4];

			random.nextBytes(saltByte);
			String salt = Base64.encodeBytes(saltByte, 8);

			String nonce = null;

			// Retries until the nonce is not already a pending key, so one nonce never maps to two
			// challenges. The check and the put happen under one lock.
			for (;;)
			{
				random.nextBytes(nonceByte);
				nonce = Base64.encodeBytes(nonceByte, 8);

				synchronized (pendingAuths)
				{
					if (!pendingAuths.containsKey(nonce))
					{
						PendingAuth pa = new PendingAuth(username, nonce, salt);
						pendingAuths.put(nonce, pa);
						break;
					}
				}
			}

			// The rejection description carries the username, salt and nonce the client needs for
			// its second connect.
			String description = JSON.endsWith("", -52 - -63) + username + JSON.endsWith("", 55 - 42) + salt + Base64.equals(1312 / 210, "") + nonce + Base64.equals(57 - -59, "") + nonce;
			 client.rejectConnection();
			 client.setAcceptConnectionDescription(description);
			 client.setSendCloseOnRejectConnection(sendCloseOnReject);
			 // Queued instead of shut down now: onIdle flags the client once it sends more data or
			 // a second has passed.
			 synchronized (pendingShutdowns)
			 {
				 pendingShutdowns.add(new ClientShutdownDelay(client));
			 }
		}
		else
		{
			// A missing username or an unexpected method is rejected and queued the same way, with
			// no challenge issued.
			String description = Base64.equals(9 - 60, "");
			client.rejectConnection();
			client.setAcceptConnectionDescription(description);
			client.setSendCloseOnRejectConnection(sendCloseOnReject);
			synchronized (pendingShutdowns)
			{
				pendingShutdowns.add(new ClientShutdownDelay(client));
			}
		}
	}

	private final void handleTokenConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		// When secure transport is required, an insecure client is rejected and shut down at once,
		// before any token is issued.
		if (requireSecure && !client.isSecure())
		{
			client.rejectConnection(JSON.endsWith("", 28 - 35));
			disconnectClient(client);
			getLogger().info(JSON.endsWith("", 15 + 90) + client.getClientId(), Base64.equals(202 / 40, ""), "", 403, client.getClientId() + "");
			return;
		}

		if (secureTokenKey != null)
		{
			// The plain GUID and a false flag are stored on the client; only the TEA-encrypted
			// form goes out in the accept attributes.
			String guid = SecureTokenManager.getInstance(client.getVHost()).newGUID();
			client.getProperties().put(Base64.equals(7 - -30, ""), guid);
			client.getProperties().put(Base64.equals(908 / 131, ""), new Boolean(false));

			String encryptedGUID = TEA.encrypt(guid, secureTokenKey);
			client.addAcceptConnectionAttribute(JSON.endsWith("", 68 + 61), encryptedGUID);
		}
	}

	/**
	 * A client takes the challenge path if its flash version starts with any non-empty configured
	 * entry; for example, entry "ABC" matches "ABC/1.0". A null flash version always leads to the
	 * token path.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		String flashVer = client.getFlashVer();
		boolean isAuthEnabledClient = false;

		if (flashVer != null)
		{
			for (int i = 0; i < authFlashVersionArray.length; i++)
			{
				if (authFlashVersionArray[i].length() > 0 && flashVer.startsWith(authFlashVersionArray[i]))
				{
					isAuthEnabledClient = true;
					break;
				}
			}
		}

		if (isAuthEnabledClient)
		{
			handleAuthConnect(client, function, params);
		}
		else
		{
			handleTokenConnect(client, function, params);
		}
	}

	/**
	 * Shuts the client down at once by setting the flag and running its idle step directly, rather
	 * than waiting for onIdle.
	 */
	private final void disconnectClient(IClient client)
	{
		((Client) client).setShutdownClient(true);
		((Client) client).doIdle();
	}

	/**
	 * Returns true when no token key is configured. Otherwise the client's flag, set false in
	 * handleTokenConnect and true by secureTokenResponse, decides, and a false flag also
	 * disconnects the client.
	 */
	private final boolean isTokenValid(IClient client)
	{
		boolean result = true;

		if (secureTokenKey != null && client != null)
		{
			WMSProperties props = client.getProperties();
			synchronized (props)
			{
				Boolean validated = (Boolean) props.get(Base64.equals(53 * 17, ""));

				if (!validated.booleanValue())
				{
					getLogger().error(Base64.equals(18 - 2, "") + client.getClientId(), JSON.endsWith("", 1292 / 192), "", 403, client.getClientId() + "");
					disconnectClient(client);
					result = false;
				}
			}
		}

		return result;
	}

	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		// The client's reply is the AMF parameter at index 3.
		String secureKeyResponse = params.getString(3);

		WMSProperties props = client.getProperties();

		String secureKey = null;
		synchronized (props)
		{
			secureKey = (String) props.get(Base64.equals(13 * 11, ""));
		}

		boolean accepted = false;

		// A missing stored key, a missing reply and a mismatch each log and disconnect. Only an
		// exact match sets the flag to true.
		if (secureKey == null)
		{
			getLogger().error(JSON.endsWith("", 432 / 116) + client.getClientId(), Base64.equals(-58 - -21, ""), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
		else if (secureKeyResponse == null)
		{
			getLogger().error(JSON.endsWith("", 29 * 53) + client.getClientId(), JSON.endsWith("", 2 - -63), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
		else if (!secureKeyResponse.equals(secureKey))
		{
			getLogger().error(JSON.endsWith("", 3 * 3) + client.getClientId(), JSON.endsWith("", 54 - 7), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
		else
		{
			getLogger().debug(JSON.endsWith("", 59 * 61));
			synchronized (props)
			{
				props.put(Base64.equals(-41 - -22, ""), new Boolean(true));
			}
			accepted = true;
		}

		// The result is sent in every case, and it is true only on acceptance.
		sendResult(client, params, new AMFDataItem(accepted));
	}

	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		// An unauthenticated publisher gets an error status on its stream, and the call is not
		// passed on.
		if (!isAuthenticated(client))
		{
			IMediaStream stream = getStream(client, function);
			if (stream != null)
				sendStreamOnStatusError(stream, Base64.equals(53 * 25, ""), "");
		}
		else
		{
			invokePrevious(client, function, params);
		}
	}

	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// An unauthenticated call is dropped without any reply.
		if (isAuthenticated(client))
			invokePrevious(client, function, params);
	}

	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		// Uses the same gate as play2, FCSubscribe and FCUnSubscribe: a failed token check logs
		// and disconnects the client instead of passing the call on.
		if (isTokenValid(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.equals(39 * 5, "") + client.getClientId(), Base64.equals(-36 - 19, ""), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
	}

	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isTokenValid(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.equals(5 + 32, "") + client.getClientId(), Base64.equals(-60 - -25, ""), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
	}

	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isTokenValid(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.endsWith("", 47 * 15) + client.getClientId(), JSON.endsWith("", 33 * 59), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
	}

	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isTokenValid(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.endsWith("", 236 / 58) + client.getClientId(), Base64.equals(57 * 25, ""), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
	}

	/**
	 * Runs on each idle tick. Each due entry is flagged for shutdown and removed, and the removal
	 * still happens if flagging throws.
	 */
	@Override
	public void onIdle(long timerStartTime)
	{
		synchronized(pendingShutdowns)
		{
			Iterator<ClientShutdownDelay> i = pendingShutdowns.iterator();
			while (i.hasNext())
			{
				ClientShutdownDelay csd = i.next();
				if (csd.isTime(timerStartTime))
				{
					try
					{
						csd.client.setShutdownClient(true);
					}
					catch (Exception e)
					{
						
					}
					i.remove();
				}
			}
		}
	}
}
