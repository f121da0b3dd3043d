/*
 * Builds a vhost rooted in a temporary directory, an application instance and a DVR chunk adapter
 * with its application context, all wired by hand, then turns a raw GET head into an HTTPRequest
 * through an RTMP request message. The first test calls getOrCreateSession three times with rising
 * timestamps: it creates a session, finds the same one by id, and after markSessionValid has
 * refused that session it creates a new one for the same id. The second test checks that a byte
 * range over part of a body sets status 206 and reports the range length.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.mina.common.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerAdapterDvrChunkStreamer;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerApplicationContextDvrChunkStreamer;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerSessionDvrChunk;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

/** An HTTP streamer adapter creates and finds sessions in the vhost's session list; validating one needs a licence. */
public class HTTPStreamerSessionTest
{
	/**
	 * JUnit gives each test a fresh directory, so the vhost's home path points at a directory no
	 * other test writes.
	 */
	@TempDir
	Path home;

	@Test
	public void sessionsAreCreatedFoundAndRefusedWithoutLicence()
	{
		// session ids come from the server's client id generator, started as Server.startServer starts it
		Server.getInstance().getClientIdGenerator().init(Server.getInstance().getProperties());
		VHost vhost = new VHost("_defaultVHost_")
		{
			@Override
			public String getHomePath()
			{
				return home.toString() + File.separator;
			}
		};
		// The application "live" and instance "_definst_" match the first two segments of the
		// request path, so the request resolves to this instance.
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		HTTPStreamerItem item = new HTTPStreamerItem("dvrchunkstreaming", HTTPStreamerAdapterDvrChunkStreamer.class.getName());
		// wired as VHostUtils wires adapters from HTTPStreamers.xml, then VHost.initHTTPStreamerAdapters calls init
		HTTPStreamerAdapterDvrChunkStreamer adapter = new HTTPStreamerAdapterDvrChunkStreamer();
		adapter.setHTTPStreamerItem(item);
		adapter.setVHost(vhost);
		adapter.setProperties(item.getProperties());
		adapter.init();
		HTTPStreamerApplicationContextDvrChunkStreamer appContext = new HTTPStreamerApplicationContextDvrChunkStreamer();
		appContext.init(appInstance, item);

		// The head ends in an empty line (CRLF CRLF), so the header length is the whole array and
		// a content length of 0 means no body follows.
		byte[] head = "GET /live/_definst_/s1/chunk HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		RtmpRequestMessage req = new RtmpRequestMessage(null, vhost.getName(), 32, false);
		req.setBody(ByteBuffer.wrap(head));
		req.setHeaderLength(head.length);
		req.setContentLength(0);
		// The path drops the leading slash of the GET line's path.
		req.setPath("live/_definst_/s1/chunk");
		req.setHostPort(new HostPort());
		req.setSessionInfo(new RtmpSessionInfo(false, "127.0.0.1"));
		req.setVHost(vhost);
		HTTPRequest request = new HTTPRequest(req);

		// One base time is used, and each later call adds 10 ms, so the calls are ordered in time
		// without sleeping.
		long now = System.currentTimeMillis();
		// With a null session id there is nothing to look up, so a new session is created and
		// didCreate is true.
		HTTPSessionGetResponse first = adapter.getOrCreateSession(request, adapter, appContext, null, "live/_definst_/s1", false, false, now);
		assertTrue(first.didCreate);
		IHTTPStreamerSession session = first.httpStreamerSession;
		assertTrue(session instanceof HTTPStreamerSessionDvrChunk);
		assertSame(appInstance, session.getAppInstance());
		assertNotNull(session.getSessionId());
		// The created session is registered in the vhost's HTTP streamer session list under its
		// own id.
		assertSame(session, vhost.getHTTPStreamerContext().getSessions().getSession(session.getSessionId(), true));

		// Passing the first session's id returns that same object, with didCreate false.
		HTTPSessionGetResponse again = adapter.getOrCreateSession(request, adapter, appContext, session.getSessionId(), "live/_definst_/s1", false, false, now + 10);
		assertFalse(again.didCreate);
		assertSame(session, again.httpStreamerSession);

		// The catch swallows RuntimeException so that the state checks below run whether or not
		// markSessionValid throws.
		try
		{
			adapter.markSessionValid(appInstance, "s1", "s1", "", "", session, "", now + 20, false, true);
		}
		catch (RuntimeException e)
		{
			// after the refusal, rejectNewConnection finds no licence key material and throws
		}
		assertFalse(session.isValidated());
		assertFalse(session.isActive());
		assertNull(session.getStream());

		// The refused session is no longer found by its id, so a different session is created.
		HTTPSessionGetResponse afterRefusal = adapter.getOrCreateSession(request, adapter, appContext, session.getSessionId(), "live/_definst_/s1", false, false, now + 30);
		assertTrue(afterRefusal.didCreate);
		assertNotSame(session, afterRefusal.httpStreamerSession);
	}

	@Test
	public void rangeFromOffsetZeroOverPartOfBodyIsPartialContent() throws Exception
	{
		// A range starting at 0 with length 4 covers bytes 0 to 3 of the 10-byte body below.
		HTTPStreamerByteRange range = new HTTPStreamerByteRange(); // Range: bytes=0-3
		range.setRangeStart(0);
		range.setRangeLen(4);
		RtmpResponseMessage resp = new RtmpResponseMessage("_defaultVHost_");
		// Only 4 of the 10 bytes are sent, so the response is partial content (206), not 200.
		assertEquals(4, new HTTPStreamerAdapterDvrChunkStreamer().setResponseBody(new byte[10], range, new HTTPStreamerResponse(resp)));
		assertEquals(206, resp.getResponseCode());
	}
}
