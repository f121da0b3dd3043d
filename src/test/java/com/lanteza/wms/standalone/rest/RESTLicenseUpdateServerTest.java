/*
 * Runs the standalone licence-update REST server on a free loopback port with a temporary config
 * directory. Without a REST licence, each route answers 403, including the restart action, and the
 * port refuses connections once the server stops. With digest on, a request is challenged with 401
 * instead. The info resource, routed in-process, reports the licence as not valid. The helpers
 * pick a port, open JSON requests and build a config.
 */
package com.lanteza.wms.standalone.rest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.routing.Router;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.restserver.RESTConfig;

/** The standalone licence-update REST server (RESTLicenseUpdateServer, started by LicenseUpdateServer.main). */
public class RESTLicenseUpdateServerTest
{
	@TempDir
	Path conf;

	/**
	 * Binding port 0 lets the OS choose a free port, which is closed again before the server binds
	 * it.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	static HttpURLConnection open(int port, String method, String path) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Accept", "application/json");
		// The three-second timeouts make a hung server fail the test rather than block it.
		c.setConnectTimeout(3000);
		c.setReadTimeout(3000);
		return c;
	}

	/**
	 * Sets RESTConfig's fields in an instance initializer of an anonymous subclass.
	 */
	static RESTConfig config(int listenPort, boolean digest)
	{
		return new RESTConfig()
		{
			{
				enable = true;
				port = listenPort;
				ipAddress = "127.0.0.1";
				digestEnabled = digest;
			}
		};
	}

	@Test
	public void routesAreRefusedWithoutRESTLicenceAndRestartIsNeverReached() throws Exception
	{
		RESTConfig cfg = config(freePort(), false);
		RESTLicenseUpdateServer server = new RESTLicenseUpdateServer(conf.toString() + File.separator, cfg);
		server.start();
		try
		{
			String[][] calls = { { "GET", "/restinfo" }, { "GET", "/v2/servers/s/licenses" }, { "GET", "/v2/servers/s/users/admin" },
					{ "PUT", "/v2/servers/s/actions/restart" } };
			for (String[] call : calls)
			{
				HttpURLConnection c = open(cfg.getPort(), call[0], call[1]);
				// Every route, restart included, is stopped with 403, so the restart handler never
				// runs.
				assertEquals(403, c.getResponseCode(), call[1]);
				c.disconnect();
			}
		}
		finally
		{
			server.stop();
		}
		// After stop nothing listens on the port, so connecting fails when the response code is
		// requested.
		assertThrows(ConnectException.class, () -> open(cfg.getPort(), "GET", "/restinfo").getResponseCode());
	}

	@Test
	public void digestAuthenticationChallenges() throws Exception
	{
		RESTConfig cfg = config(freePort(), true);
		RESTLicenseUpdateServer server = new RESTLicenseUpdateServer(conf.toString() + File.separator, cfg);
		server.start();
		try
		{
			HttpURLConnection c = open(cfg.getPort(), "GET", "/restinfo");
			// With digest on, the unauthenticated request is challenged with 401 and no 403 is
			// seen.
			assertEquals(401, c.getResponseCode());
			assertTrue(c.getHeaderField("WWW-Authenticate").startsWith("Digest"));
			c.disconnect();
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void restInfoBehindTheGateReportsLicenceNotValid() throws Exception
	{
		// The base path is static and shared with other tests, so it is saved and restored.
		String savedBasePath = ConfigBase.wowzaBasePath;
		ConfigBase.wowzaBasePath = conf.toString() + File.separator;
		try
		{
			assertFalse(restInfoLicenceValid());
		}
		finally
		{
			ConfigBase.wowzaBasePath = savedBasePath;
		}
	}

	static boolean restInfoLicenceValid() throws Exception
	{
		// A Restlet Router handles the request in the test's own thread, with no server or socket.
		Router router = new Router(new Context());
		router.attach("/restinfo", LicenseUpdateRESTInfoConfig.class);
		Request request = new Request(Method.GET, "http://127.0.0.1:8087/restinfo");
		request.getClientInfo().setAccept("application/json");
		Response response = new Response(request);
		router.handle(request, response);
		assertEquals(200, response.getStatus().getCode());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.getEntity().write(out);
		// The default of true makes a non-boolean licenseValid fail the caller's assertFalse.
		return new ObjectMapper().readTree(out.toString("UTF-8")).get("licenseValid").asBoolean(true);
	}
}
