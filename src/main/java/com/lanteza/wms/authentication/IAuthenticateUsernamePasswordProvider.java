/*
 * Gives the stored password for a login and whether that login exists. The client, RTP session and
 * vhost are set on the provider as context for these lookups.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticateUsernamePasswordProvider
{
	String getPassword(String login);
	void setClient(IClient client);
	void setRTPSession(RTPSession rtpSession);
	void setVHost(IVHost vhost);
	boolean userExists(String login);
}
