package com.lanteza.wms.http;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J19: crossdomain.xml is served from its file, re-read when it changes after the read interval. */
public class HTTPCrossdomainHandlerTest
{
	@Test
	public void policyFileIsServedAndReRead(@TempDir Path dir) throws Exception
	{
		VHost vhost = new VHost("t-core-app-xdomain");
		Path file = dir.resolve("crossdomain.xml");
		Files.writeString(file, "<cross-domain-policy>\n<allow-access-from domain=\"*\"/>\n</cross-domain-policy>");
		HTTPCrossdomainHandler handler = new HTTPCrossdomainHandler();
		handler.setVHost(vhost);
		// the property naming the file is a hidden string: set the path it would give
		java.lang.reflect.Field path = HTTPCrossdomainHandler.class.getDeclaredField("crossdomainPath");
		path.setAccessible(true);
		path.set(handler, file.toString());

		IHTTPRequest req = new HTTPRequest(HTTPProviderTest.get(vhost, new HostPort(), "crossdomain.xml"));
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		assertTrue(handler.handleCrossdomainRequest(vhost, req, new HTTPResponse(resp)));
		assertEquals(Files.readString(file) + "\n", body(resp));

		Files.writeString(file, "<cross-domain-policy/>");
		resp = new RtmpResponseMessage(vhost.getName());
		handler.handleCrossdomainRequest(vhost, req, new HTTPResponse(resp));
		assertTrue(body(resp).contains("allow-access-from"), "cached within the read interval");
		handler.setReadFrequency(0);
		Thread.sleep(5);
		resp = new RtmpResponseMessage(vhost.getName());
		handler.handleCrossdomainRequest(vhost, req, new HTTPResponse(resp));
		assertEquals("<cross-domain-policy/>\n", body(resp));
	}

	static String body(RtmpResponseMessage resp)
	{
		return HTTPProviderTest.body(resp);
	}
}
