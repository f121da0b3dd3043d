package com.lanteza.wms.security;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.*;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.*;
import com.lanteza.wms.vhost.*;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** J18 and J94: secure tokens - the token kinds of a vhost, the token provider, and the checks on a presented token. */
public class SecureTokenTest
{
	@Test
	public void tokenProviderAnswersWithTheVHostsTokenKinds()
	{
		VHost vhost = new VHost("t-core-app-token");
		vhost.getProperties().setProperty("secureToken.demo.sharedSecret", "s3cretKey0123456789");
		vhost.getProperties().setProperty("secureToken.demo.doKill", "true");
		SecureTokenManager manager = SecureTokenManager.getInstance(vhost);
		SecureTokenDef def = manager.getSecureTokenDefs().get("demo");
		assertEquals("s3cretKey0123456789", def.getSharedSecret());
		assertTrue(def.isDoKill());
		assertSame(manager, SecureTokenManager.getInstance(vhost));

		// the provider answers through the HTTP adapter (the token id parameter name is a hidden string: no token kind is named)
		HTTPSecureTokens provider = new HTTPSecureTokens();
		provider.setRequestFilters("*");
		provider.init();
		HostPort hostPort = new HostPort();
		hostPort.addHttpProvider(provider);
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(com.lanteza.wms.http.HTTPProviderTest.get(vhost, hostPort, "securetoken"), resp);
		assertTrue(resp.isResponseValid());
		assertTrue(manager.getTokenList().isEmpty());

		String guid = manager.newGUID();
		assertEquals(32, guid.length());
		assertNotEquals(guid, manager.newGUID());
	}

	@Test
	public void tokenChecksRefuseWrongTimeIPOrMissingToken()
	{
		com.lanteza.wms.server.Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("t-core-app-token2");
		IApplicationInstance ai = new Application("secure", vhost).getAppInstance("_definst_");

		SecureTokenHTTP st = new SecureTokenHTTP(ai, "secure/_definst_/s1?127.0.0.1", "SHA-256", false);
		st.setClientIP("10.0.0.1");
		assertEquals(SecureTokenHTTP.IS_VALID, st.status("10.0.0.1"));
		assertEquals(SecureTokenHTTP.CLIENTIP_MISMATCH, st.status("10.0.0.2"));
		long now = System.currentTimeMillis() / 1000;
		st.setStartTime(now + 3600);
		assertEquals(SecureTokenHTTP.TIME_INVALID, st.status("10.0.0.1"), "not yet valid");
		st.setStartTime(0);
		st.setEndTime(now - 3600);
		assertEquals(SecureTokenHTTP.TIME_INVALID, st.status("10.0.0.1"), "expired");

		// a client answering the token challenge without having been issued a token is refused and told so
		ModuleCoreSecurity security = new ModuleCoreSecurity();
		security.onAppStart(ai);
		Client client = (Client)vhost.getClient(-1, true);
		client.setAppInstance(ai);
		AMFDataList params = new AMFDataList();
		params.add("secureTokenResponse");
		params.add(3.0);
		params.add(new com.lanteza.wms.amf.AMFDataItem());
		params.add("forged");
		security.secureTokenResponse(client, new RequestFunction(), params);
		assertTrue(client.isShutdownClient());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 4096);
		byte[] w = out.toByteArray();
		AMFDataList reply = new AMFDataList(Arrays.copyOfRange(w, 12, w.length));
		assertEquals(3.0, reply.getDouble(1));
		assertEquals(false, reply.get(3).getValue());
	}
}
