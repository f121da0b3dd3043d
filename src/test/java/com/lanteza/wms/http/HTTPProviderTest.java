package com.lanteza.wms.http;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.server.*;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.*;
import java.nio.charset.StandardCharsets;
import org.apache.mina.common.ByteBuffer;
import org.junit.jupiter.api.Test;

/** A plain HTTP request on a host port is served by the first provider whose filters take it (here the server version), once the VHost names its body stream class. */
public class HTTPProviderTest
{
	/**
	 * Builds a GET request message for path. The head is the whole buffer and the content length
	 * is 0, so no body follows the head.
	 */
	public static RtmpRequestMessage get(VHost vhost, HostPort hostPort, String path)
	{
		byte[] head = ("GET /" + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		RtmpRequestMessage req = new RtmpRequestMessage(null, vhost.getName(), 32, false);
		req.setBody(ByteBuffer.wrap(head));
		req.setHeaderLength(head.length);
		req.setContentLength(0);
		req.setPath(path);
		req.setHostPort(hostPort);
		req.setVHost(vhost);
		return req;
	}

	/**
	 * Reads the body from its position to its limit, which consumes the buffer. Use it once per
	 * response, and only after a body was written.
	 */
	public static String body(RtmpResponseMessage resp)
	{
		java.nio.ByteBuffer b = resp.getBody().buf();
		byte[] a = new byte[b.remaining()];
		b.get(a);
		return new String(a, StandardCharsets.UTF_8);
	}

	@Test
	public void firstMatchingProviderAnswers()
	{
		VHost vhost = (VHost)VHostSingleton.getInstance("t-core-app-http", true);
		HostPort hostPort = new HostPort();
		HTTPRequestDebugger debugger = new HTTPRequestDebugger();
		// An empty filter string matches nothing, so the debugger declines every request.
		debugger.setRequestFilters("");
		HTTPServerVersion version = new HTTPServerVersion();
		version.setRequestFilters("*");
		// The debugger is added first, so the version provider answering shows that a declining
		// provider is passed over.
		for (HTTProvider2Base p : new HTTProvider2Base[]{debugger, version})
		{
			p.init();
			p.onBind(vhost, hostPort);
			hostPort.addHttpProvider(p);
		}
		assertFalse(debugger.canHandle("anything"), "no filters, no requests");
		assertTrue(version.canHandle("anything"));

		// the program's VHost names its body stream class through a hidden string: the provider writes no body
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(get(vhost, hostPort, "anything"), resp);
		assertNull(resp.getBody());
		// the class the VHost.xml setting names, handed to the VHost as VHostUtils does
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		resp = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(get(vhost, hostPort, "anything"), resp);
		String text = body(resp);
		// The version page names the product, the release version and the build number.
		assertTrue(text.contains(MediaStreamBase.productName + " " + ReleaseInfo.getVersion()), text);
		assertTrue(text.contains(String.valueOf(ReleaseInfo.getBuildNumber())), text);

		// a host port without providers leaves the response empty
		resp = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(get(vhost, new HostPort(), "anything"), resp);
		// With no provider to take the request, the response is never made valid.
		assertFalse(resp.isResponseValid());
	}
}
