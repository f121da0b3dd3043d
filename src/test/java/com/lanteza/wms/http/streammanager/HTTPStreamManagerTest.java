/*
 * Checks the stream manager provider through the HTTP request adapter: a GET for its root path
 * comes back as a 302 with an empty body, and deleteStream returns an error message for an unknown
 * application but returns null when no application name is given.
 */
package com.lanteza.wms.http.streammanager;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.http.*;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.*;
import org.junit.jupiter.api.Test;

/** The stream manager page - a request for its root is redirected to the page; stream actions on unknown applications report errors. */
public class HTTPStreamManagerTest
{
	@Test
	public void rootIsRedirectedAndUnknownAppsAreReported()
	{
		VHost vhost = new VHost("t-core-app-sm");
		HTTPStreamManager manager = new HTTPStreamManager();
		// The "*" filter lets the provider accept any path, so the adapter hands it this request.
		manager.setRequestFilters("*");
		manager.init();
		HostPort hostPort = new HostPort();
		hostPort.addHttpProvider(manager);
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(HTTPProviderTest.get(vhost, hostPort, "streammanager"), resp);
		assertEquals(302, resp.getResponseCode());
		assertEquals(0, resp.getBodyLength());

		NextLoadMessages msgs = HTTPStreamManager.deleteStream(vhost, "noSuchApp", "_definst_", "cam1");
		assertNotNull(msgs.getErrorMsg());
		assertNull(msgs.getInfoMsg());
		assertNull(HTTPStreamManager.deleteStream(vhost, null, "_definst_", "cam1"), "nothing to do without an application");
	}
}
