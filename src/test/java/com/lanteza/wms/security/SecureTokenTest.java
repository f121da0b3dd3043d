package com.lanteza.wms.security;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.*;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.server.*;
import com.lanteza.wms.vhost.*;
import com.lanteza.wms.http.HTTPProviderTest;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** Secure tokens - the token provider (its stops at hidden strings), and the checks on a presented token. */
public class SecureTokenTest
{
	@Test
	public void tokenProviderStopsAtTheHiddenBodyStreamAndCharset()
	{
		VHost vhost = (VHost)VHostSingleton.getInstance("t-core-app-token", true);
		SecureTokenManager manager = SecureTokenManager.getInstance(vhost);
		assertTrue(manager.getSecureTokenDefs().isEmpty(), "no settings are read into token kinds");
		assertSame(manager, SecureTokenManager.getInstance(vhost));
		HTTPSecureTokens provider = new HTTPSecureTokens();
		provider.setRequestFilters("*");
		provider.init();
		HostPort hostPort = new HostPort();
		hostPort.addHttpProvider(provider);

		// the program's VHost names its body stream class through a hidden string: the provider writes no body
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(HTTPProviderTest.get(vhost, hostPort, "securetoken"), resp);
		assertNull(resp.getBody());
		assertTrue(manager.getTokenList().isEmpty(), "no token kind, no token");

		// the body stream class handed to the VHost as VHostUtils does: the answer is written, empty (no token kind)
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		resp = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(HTTPProviderTest.get(vhost, hostPort, "securetoken"), resp);
		assertEquals("", HTTPProviderTest.body(resp));

		// a token kind under the id the provider reads (its parameter name is a hidden string, so the id reads as ""):
		// the token is issued, then its encryption stops at TEA's hidden charset name and nothing is written
		manager.getSecureTokenDefs().put("", new SecureTokenDef("", "s3cretKey0123456789"));
		resp = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(HTTPProviderTest.get(vhost, hostPort, "securetoken"), resp);
		assertEquals(1, manager.getTokenList().size());
		assertNull(resp.getBody());
		assertThrows(NullPointerException.class, () -> TEA.encrypt(manager.getTokenList().keySet().iterator().next(), "s3cretKey0123456789"));
	}

	@Test
	public void tokenChecksRefuseWrongTimeIPOrMissingToken()
	{
		com.lanteza.wms.server.Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = (VHost)VHostSingleton.getInstance("t-core-app-token2", true);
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
	@Test
	public void play2WithItsNameInAnObjectIsRefusedWithoutAToken()
	{
		com.lanteza.wms.server.Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = (VHost)VHostSingleton.getInstance("t-core-app-token3", true);
		IApplicationInstance ai = new Application("secure", vhost).getAppInstance("_definst_");
		// the setting names are hidden strings (all read as ""): one value turns secure tokens on, version 2, no client authentication
		ai.getProperties().setProperty("", "2");
		ModuleCoreSecurity security = new ModuleCoreSecurity();
		security.onAppStart(ai);
		Client client = (Client)vhost.getClient(-1, true);
		client.setAppInstance(ai);
		client.setUri("rtmp://localhost/secure/");
		AMFDataList params = new AMFDataList();
		params.add("play2");
		params.add(0.0);
		params.add(new com.lanteza.wms.amf.AMFDataItem());
		params.add(new com.lanteza.wms.amf.AMFDataObj());
		security.play2(client, new RequestFunction(), params);
		assertTrue(client.isShutdownClient(), "no token: the play is refused");
	}
}
