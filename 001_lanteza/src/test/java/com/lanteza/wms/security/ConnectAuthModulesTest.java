package com.lanteza.wms.security;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.*;
import com.lanteza.wms.application.*;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;
import org.junit.jupiter.api.Test;

/** J95: connect-time modules - username/password in the connect parameters, and SSL-only applications. */
public class ConnectAuthModulesTest
{
	public static class Users extends AuthenticateUsernamePasswordProviderBase
	{
		public String getPassword(String user) { return "alice".equals(user) ? "pw" : null; }
		public boolean userExists(String user) { return "alice".equals(user); }
	}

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
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("t-core-app-connauth");
		IApplicationInstance ai = new Application("live", vhost).getAppInstance("_definst_");

		ModuleOnConnectAuthenticate auth = new ModuleOnConnectAuthenticate();
		auth.onAppStart(ai);
		// the provider-class property name is a hidden string: set the class it would name
		java.lang.reflect.Field f = ModuleOnConnectAuthenticate.class.getDeclaredField("m_providerClass");
		f.setAccessible(true);
		f.set(auth, Users.class.getName());
		Client good = (Client)vhost.getClient(-1, true);
		auth.onConnect(good, new RequestFunction(), connect("alice", "pw", "x"));
		assertTrue(good.isAcceptConnection());
		Client bad = (Client)vhost.getClient(-1, true);
		auth.onConnect(bad, new RequestFunction(), connect("alice", "wrong", "x"));
		assertFalse(bad.isAcceptConnection());
		Client none = (Client)vhost.getClient(-1, true);
		auth.onConnect(none, new RequestFunction(), connect());
		assertFalse(none.isAcceptConnection(), "no credentials, no connection");

		ModuleRequireSecureConnection ssl = new ModuleRequireSecureConnection();
		ssl.onAppStart(ai);
		Client plain = (Client)vhost.getClient(-1, true);
		ssl.onConnect(plain, new RequestFunction(), connect());
		assertFalse(plain.isAcceptConnection());
		Client secure = (Client)vhost.getClient(-1, true);
		secure.setSSL(true);
		ssl.onConnect(secure, new RequestFunction(), connect());
		assertTrue(secure.isAcceptConnection());
	}
}
