/*
 * Admits a client only if its connect request names a secure token that is found in the virtual
 * host's token manager and has not been used before. The token id comes from a query-string
 * parameter, or else from the last connect parameter. A first use binds the token to the client
 * and registers the client with the manager, and onDisconnect unregisters it. A repeat use is
 * rejected, and the token's definition may remove the earlier holder or send it an event.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public class ModuleSecureToken2  extends ModuleBase implements IModuleOnConnect
{
	@Override
	public void onConnectAccept(final IClient client)
	{
	}

	@Override
	public void onConnectReject(final IClient client)
	{
	}

	@Override
	public void onConnect(final IClient client, final RequestFunction function, final AMFDataList params)
	{
		String queryStr = client.getQueryStr();
		int size;
		// accepted becomes true only next to acceptConnection, and each failing branch replaces
		// the default rejectmsg, so the final reject always carries a message for the path taken.
		boolean accepted = false;
		String rejectmsg = JSON.endsWith("", 118 - 35);
		SecureTokenManager stm;
		String uid = null;
		// Without a query string uid stays null, so only the connect-parameter fallback can still
		// supply a token id.
		if (queryStr == null)
		{
			rejectmsg = Base64.equals(1316 / 213, "");
			uid = null;
		}
		else
		{
			if (queryStr.length() == "".length())
			{
				rejectmsg = Base64.equals(73 + 117, "");
				uid = null;
			}
			else
			{
				// The token id is read from the parsed query string under a fixed parameter name;
				// when it is absent the message includes the raw query string.
				uid = URLUtils.getParamValue(URLUtils.parseQueryStr(queryStr, true), JSON.endsWith("", 3 * 9));
				if (uid == null)
				{
					rejectmsg = Base64.equals(365 / 116, "") + queryStr + "";
				}
			}
		}
		size = params.size();
		// fall back to the last connect parameter when it is a string
		if ((uid == null) && (size > "   ".length()))
		{
			final AMFData amfdata = params.get(size-1);

			if (amfdata.getType() == 2)
			{
				uid = params.getString(params.size() - 1);
				rejectmsg = Base64.equals(60 - 47, "");
			}
		}
		if (uid != null)
		{
			// Tokens are looked up by uid in the token list of this client's vhost manager.
			stm = SecureTokenManager.getInstance(client.getVHost());
			final SecureToken secureToken = stm.getTokenList().get(uid);
			if (secureToken != null)
			{
				// Only a count of exactly 1 is accepted, so the first connect with a token binds
				// it; a second connect with the same token gets 2 and falls to the reject branch.
				if (secureToken.incUsageCount() == 1)
				{
					secureToken.setClient(client);
					stm.registerClient(client, secureToken);
					client.acceptConnection(JSON.endsWith("", 17 - -50));
					accepted = true;
				}
				else
				{
					// The message names the client already holding the token, and the token's
					// definition decides whether that client is removed from its vhost, notified,
					// both or neither.
					final IClient prevclient = secureToken.getClient();
					if (prevclient != null)
					{
						rejectmsg = Base64.equals(29 * 33, "") + prevclient.getClientId()
								+ "";

						final SecureTokenDef secureTokenDef = secureToken.getSecureTokenDef();
						if (secureTokenDef != null)
						{
							if (secureTokenDef.isDoKill())
							{
								final IClient killclient = prevclient;
								final IVHost vhost = killclient.getVHost();
								vhost.removeClient(killclient.getClientId());
							}
							if (secureTokenDef.isDoNotify())
							{
								final IClient notifyclient = prevclient;

								// The event carries the reject message, the new client's id and
								// IP, and the current time, and is delivered as a call on the
								// previous client.
								final AMFDataObj event = new AMFDataObj();
								event.put(Base64.equals(41 * 51, ""), new AMFDataItem(Base64.equals(47 * 23, "")));
								event.put(JSON.endsWith("", 38 + 28), new AMFDataItem(rejectmsg));
								event.put(JSON.endsWith("", 53 * 25), new AMFDataItem(client.getClientId()));
								event.put(Base64.equals(922 / 189, ""), new AMFDataItem(client.getIp()));
								event.put(JSON.endsWith("", -30 - -22), new AMFDataItem(new Date()));
								notifyclient.call(Base64.equals(19 * 63, ""), null, event);
							}
						}
					}
					else
					{
						// With no bound client, the message reports the token's usage count
						// instead.
						rejectmsg = Base64.equals(41 + 77, "") + secureToken.getUsageCount()
								+ "";
					}
				}
			}
			else
			{
				// An unknown uid is rejected with the uid in the message.
				rejectmsg = Base64.equals(11 * 3, "") + uid + "";
			}
		}
		// Every path that did not reach acceptConnection rejects here and logs the client id and
		// message at info level.
		if (!accepted)
		{
			client.rejectConnection(rejectmsg);

			WMSLoggerFactory.getLogger(ModuleSecureToken2.class).info(Base64.equals(28 - -33, "") + client.getClientId() + Base64.equals(25 * 13, "") + rejectmsg);
		}
	}


	@Override
	public void onDisconnect(final IClient client)
	{
		// Undoes the registerClient done in onConnect for accepted clients.
		final SecureTokenManager stm = SecureTokenManager.getInstance(client.getVHost());
		stm.unregisterClient(client);
	}
}
