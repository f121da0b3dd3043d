/*
 * Sends the direct streamer adapter one GET for a WebM file under protocol 37 and expects a 200
 * response with an empty body. Before service is called, the adapter gets an HTTPStreamerItem
 * naming its own class and application context class, plus the VHost, and is then initialised.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.server.*;
import com.lanteza.wms.vhost.VHost;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.jupiter.api.Test;

/** The direct (WebM) HTTP streamer answers a GET, as ServerHandler.dispatchRequest hands it over (protocol 37). */
public class HTTPStreamerAdapterDirectStreamerTest
{
	@Test
	void answersGetWithEmptyResponse()
	{
		VHost vhost = new VHost("_defaultVHost_");
		HTTPStreamerItem item = new HTTPStreamerItem("", HTTPStreamerAdapterDirectStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextDirectStreamer.class.getName());
		HTTPStreamerAdapterDirectStreamer adapter = new HTTPStreamerAdapterDirectStreamer();
		adapter.setHTTPStreamerItem(item);
		adapter.setVHost(vhost);
		// init follows setHTTPStreamerItem and setVHost, so both are in place when it runs.
		adapter.init();

		// IoSession of MINA is an interface; a minimal stand-in keeps its attributes (ServerHandler stores the RtmpSessionInfo there)
		Map<Object, Object> attributes = new HashMap<>();
		attributes.put("", new RtmpSessionInfo(false, "127.0.0.1"));
		// getAttribute reads the map, so the session info is found under the empty-string key;
		// other methods return false if they return boolean, 0 if they return long, and null
		// otherwise.
		IoSession session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[]{IoSession.class}, (p, m, args) ->
				m.getName().equals("getAttribute") ? attributes.get(args[0]) : m.getReturnType() == boolean.class ? false : m.getReturnType() == long.class ? (Object)0L : null);

		byte[] header = "GET /vod/_definst_/sample.webm HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		RtmpRequestMessage request = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), vhost.getName(), 37, false);
		request.setVHost(vhost);
		request.setType(2);
		request.setBody(ByteBuffer.wrap(header));
		request.setHeaderLength(header.length);
		request.setContentLength(0);
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());

		adapter.service(session, request, response);
		assertEquals(200, response.getResponseCode());
		assertEquals(0, response.getBodyLength());
	}
}
