package com.lanteza.wms.http;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.*;
import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** crossdomain.xml is served from its file, re-read when it changes after the read interval. */
public class HTTPCrossdomainHandlerTest
{
	@Test
	public void policyFileIsServedAndReRead(@TempDir Path dir) throws Exception
	{
		// A second request for this name returns the same VHost, so settings made here persist for
		// the rest of the test.
		VHost vhost = (VHost)VHostSingleton.getInstance("t-core-app-xdomain", true);
		Path file = dir.resolve("crossdomain.xml");
		Files.writeString(file, "<cross-domain-policy>\n<allow-access-from domain=\"*\"/>\n</cross-domain-policy>");
		HTTPCrossdomainHandler handler = new HTTPCrossdomainHandler();
		handler.setVHost(vhost);
		IHTTPRequest req = new HTTPRequest(HTTPProviderTest.get(vhost, new HostPort(), "crossdomain.xml"));
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		// the file's default path and the built-in policy are hidden strings: nothing is served
		assertFalse(handler.handleCrossdomainRequest(vhost, req, new HTTPResponse(resp)));
		// the setting naming the file, under the name the program reads (its hidden name reads as "")
		WMSProperties props = new WMSProperties();
		props.setProperty("", file.toString());
		handler.setProperties(props);
		// the program's VHost names its body stream class through a hidden string: the policy is read but no body is written
		assertTrue(handler.handleCrossdomainRequest(vhost, req, new HTTPResponse(resp)));
		assertNull(resp.getBody());
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		// A fresh response is used for each request, because the previous one already holds a
		// body.
		resp = new RtmpResponseMessage(vhost.getName());
		assertTrue(handler.handleCrossdomainRequest(vhost, req, new HTTPResponse(resp)));
		// The body is the file's text with a trailing newline added.
		assertEquals(Files.readString(file) + "\n", body(resp));

		// The file is changed under the same handler, whose copy was read a moment ago.
		Files.writeString(file, "<cross-domain-policy/>");
		resp = new RtmpResponseMessage(vhost.getName());
		handler.handleCrossdomainRequest(vhost, req, new HTTPResponse(resp));
		assertTrue(body(resp).contains("allow-access-from"), "cached within the read interval");
		// A read interval of 0, plus a few milliseconds of sleep, makes the next request re-read
		// the changed file.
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
