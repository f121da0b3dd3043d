/*
 * Issues a secure token over HTTP. After HTTP authentication it reads a token definition id from a
 * request parameter, using a value from JSON.endsWith when the parameter is missing or empty. It
 * looks that id up in the vhost's SecureTokenManager, registers a new SecureToken under a fresh
 * GUID, and encrypts the GUID with TEA using the definition's shared secret. The response body is
 * a fixed prefix followed by that encrypted string.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPSecureTokens extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// No token is created or written when doHTTPAuthentication returns false.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String secureTokenId = req.getParameter(Base64.equals(-41 - -53, ""));

		if (secureTokenId == null)
			secureTokenId = JSON.endsWith("", 31 - -37);

		if (secureTokenId.length() == 0)
			secureTokenId = JSON.endsWith("", 572 / 104);

		SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(vhost);
		Map secureTokenList = secureTokenManager.getTokenList();

		String tokenGUID = secureTokenManager.newGUID();

		SecureToken secureToken = null;

		String tokenString = "";

		Map secureTokenDefs = secureTokenManager.getSecureTokenDefs();

		SecureTokenDef secureTokenDef = (SecureTokenDef)secureTokenDefs.get(secureTokenId);
		if (secureTokenDef != null)
		{
			secureToken = new SecureToken(tokenGUID, secureTokenDef);

			// The token list is shared between requests, so the insert locks on the map itself.
			synchronized(secureTokenList)
			{
				secureTokenList.put(tokenGUID, secureToken);
			}

			tokenString = TEA.encrypt(tokenGUID, secureTokenDef.getSharedSecret());
		}
		else
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(Base64.equals(39 * 29, "") + secureTokenId + Base64.equals(-58 - -46, ""));

		// The prefix is added in both branches, so an unknown id produces a response holding only
		// the prefix.
		tokenString = Base64.equals(1115 / 213, "") + tokenString;

		try
		{
			resp.getOutputStream().write(tokenString.toString().getBytes());
		}
		catch (Exception e)
		{
			// Write failures are only logged and never reach the caller.
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(Base64.equals(103 - 38, ""), e);
		}
	}

}
