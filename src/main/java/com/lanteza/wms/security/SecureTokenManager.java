package com.lanteza.wms.security;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * The secure tokens of one vhost: the token kinds it offers, the tokens handed out (by id), the client each used
 * token belongs to, and the HTTP/RTSP sessions that presented a valid hash token.
 */
public class SecureTokenManager
{
	/**
	 * Weak keys let a manager go once its vhost is unreachable. This works because the constructor
	 * keeps no reference to the vhost. All access goes through this map's lock.
	 */
	private static final Map<IVHost, SecureTokenManager> instances = new WeakHashMap<IVHost, SecureTokenManager>();

	private final Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();
	private final Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	/**
	 * Keyed by client id. Registering the same id again replaces its token.
	 */
	private final Map<Integer, SecureToken> clientTokens = new HashMap<Integer, SecureToken>();
	private final Map<String, SecureTokenHTTP> sessions = new HashMap<String, SecureTokenHTTP>();

	public static SecureTokenManager getInstance(IVHost vhost)
	{
		synchronized(instances)
		{
			SecureTokenManager manager = instances.get(vhost);
			if (manager == null)
			{
				manager = new SecureTokenManager(vhost);
				instances.put(vhost, manager);
			}
			return manager;
		}
	}

	private SecureTokenManager(IVHost vhost)
	{
	}

	/**
	 * The token kinds by id (read only).
	 */
	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	/**
	 * The tokens handed out, by id; callers synchronize on the map while changing it.
	 */
	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	/**
	 * 32 hex characters: the 36-character form of a random UUID without its four hyphens.
	 */
	public String newGUID()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	public void registerClient(IClient client, SecureToken secureToken)
	{
		synchronized(clientTokens)
		{
			clientTokens.put(Integer.valueOf(client.getClientId()), secureToken);
		}
	}

	/**
	 * Forgets the client's token; a token is good for one connection, so it is dropped from the list too.
	 */
	public void unregisterClient(IClient client)
	{
		SecureToken token;
		synchronized(clientTokens)
		{
			// The clientTokens lock is released before tokenList is locked, so the two are never
			// held together.
			token = clientTokens.remove(Integer.valueOf(client.getClientId()));
		}
		if (token != null)
		{
			synchronized(tokenList)
			{
				// Removes only this exact token, not a different one stored later under the same
				// id.
				if (tokenList.get(token.getTokenGUID()) == token)
					tokenList.remove(token.getTokenGUID());
			}
		}
	}

	public void addSession(String sessionId, SecureTokenHTTP secureToken)
	{
		synchronized(sessions)
		{
			// A session id added twice keeps the later token.
			sessions.put(sessionId, secureToken);
		}
	}

	public SecureTokenHTTP getSecureToken(String sessionId)
	{
		synchronized(sessions)
		{
			return sessions.get(sessionId);
		}
	}

	public void removeSession(String sessionId)
	{
		synchronized(sessions)
		{
			sessions.remove(sessionId);
		}
	}
}
