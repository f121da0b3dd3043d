package com.lanteza.wms.security;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.*;
import com.lanteza.wms.application.*;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;
import org.junit.jupiter.api.Test;

/** Connect-time modules - username/password in the connect parameters (no user is known), and SSL-only applications. */
public class ConnectAuthModulesTest
{
	/**
	 * Connect command layout: name, transaction id 1.0, command object, then each extra string as
	 * a further argument.
	 */
	static AMFDataList connect(String... extra)
	{
		AMFDataList l = new AMFDataList();
		l.add("connect");
		l.add(1.0);
		l.add(new AMFDataObj());
		for (String s : extra)
			l.add(s);
		return l;
	}

	@Test
	public void connectionsAreAcceptedOrRejected() throws Exception
	{
		// The client id generator is set up before the first getClient call creates clients.
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("t-core-app-connauth");
		IApplicationInstance ai = new Application("live", vhost).getAppInstance("_definst_");

		ModuleOnConnectAuthenticate auth = new ModuleOnConnectAuthenticate();
		auth.onAppStart(ai);
		// the password file and provider properties are hidden strings: the module reads the password file "",
		// which names no user (and a password file loads none, see HTTPAuthenticationTest)
		Client user = (Client)vhost.getClient(-1, true);
		// Username and password come as the first extra arguments.
		auth.onConnect(user, new RequestFunction(), connect("alice", "pw", "x"));
		assertFalse(user.isAcceptConnection());

		ModuleRequireSecureConnection ssl = new ModuleRequireSecureConnection();
		ssl.onAppStart(ai);
		Client plain = (Client)vhost.getClient(-1, true);
		ssl.onConnect(plain, new RequestFunction(), connect());
		assertFalse(plain.isAcceptConnection());
		Client secure = (Client)vhost.getClient(-1, true);
		// The two clients differ only in the SSL flag, so it alone decides acceptance.
		secure.setSSL(true);
		ssl.onConnect(secure, new RequestFunction(), connect());
		assertTrue(secure.isAcceptConnection());
	}
}
