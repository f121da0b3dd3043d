/*
 * Starts a real RESTServer on a free loopback port with a temporary configuration folder and
 * probes it with HttpURLConnection. The first test registers one resource class per endpoint
 * family on the server's Restlet application. It then checks that every route, an unregistered
 * path included, answers 403, and that the port refuses connections after stop. The second test
 * turns on basic authentication and checks that an unauthenticated request gets a 401 Basic
 * challenge.
 */
package com.lanteza.wms.rest.restserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.rest.RESTInfoConfig;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.log4j.Log4js;
import com.lanteza.wms.rest.machine.monitoring.CurrentMachineStatistics;
import com.lanteza.wms.rest.server.ServerAction;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.server.mediacache.MediaCacheSourcesConfig;
import com.lanteza.wms.rest.server.mediacasters.MediaCastersConfig;
import com.lanteza.wms.rest.user.UsersConfig;
import com.lanteza.wms.rest.vhosts.HostPortsConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.InstancesConfig;
import com.lanteza.wms.rest.vhosts.applications.pushpublish.PushPublishAppConfig;
import com.lanteza.wms.rest.vhosts.startupstreams.StartupStreamsConfig;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFilesConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplatesConfig;

/** The REST server answers real HTTP on loopback; every authorized /v2 route is refused by the REST API licence check. */
public class RESTServerTest
{
	@TempDir
	Path conf;

	/**
	 * Asks the OS for a free port and closes the probe socket so the REST server can bind it.
	 * Another process could take the port in between.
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
		// Every call asks for JSON, and both timeouts are three seconds, so a hung server fails
		// the test instead of blocking it.
		c.setRequestProperty("Accept", "application/json");
		c.setConnectTimeout(3000);
		c.setReadTimeout(3000);
		return c;
	}

	static int status(int port, String method, String path) throws Exception
	{
		HttpURLConnection c = open(port, method, path);
		try
		{
			// getResponseCode sends the request and returns the status even for 4xx answers.
			// disconnect then releases the connection.
			return c.getResponseCode();
		}
		finally
		{
			c.disconnect();
		}
	}

	/**
	 * Enables REST on the given port, on loopback only, with digest authentication off, so each
	 * test picks its own auth scheme.
	 */
	RESTConfig config(int port)
	{
		RESTConfig cfg = new RESTConfig();
		cfg.enable = true;
		cfg.port = port;
		cfg.ipAddress = "127.0.0.1";
		cfg.digestEnabled = false;
		return cfg;
	}

	@Test
	public void everyAuthorizedRouteIsRefusedWithoutRESTLicence() throws Exception
	{
		RESTConfig cfg = config(freePort());
		RESTServer server = new RESTServer(conf.toString() + File.separator, cfg);
		server.start();
		try
		{
			RestletApplication app = server.getRestletApplication();
			// one class per endpoint family, registered the way the package scan does
			Class<?>[] classes = { RESTInfoConfig.class, ServerStatusConfig.class, UsersConfig.class, Log4js.class, CurrentMachineStatistics.class,
					MediaCacheSourcesConfig.class, HostPortsConfig.class, ApplicationsConfig.class, InstancesConfig.class, StreamFilesConfig.class,
					TranscoderTemplatesConfig.class, PushPublishAppConfig.class, ServerAction.class, MediaCastersConfig.class, StartupStreamsConfig.class };
			for (Class<?> c : classes)
			{
				WMSAction wa = c.getAnnotation(WMSAction.class);
				// Classes with WMSAction are added at their annotated location; the others use the
				// single-argument overload. Every add must report success.
				assertTrue(wa != null ? app.addAuthorizedRESTAPI(c, wa.restLocation()) : app.addAuthorizedRESTAPI(c), c.getName());
			}

			String s = "/v2/servers/_defaultServer_";
			// Covers GET, POST, PUT and DELETE across the families, plus an unknown path, which is
			// also expected to get 403 rather than 404.
			String[][] calls = { { "GET", "/restinfo" }, { "GET", s + "/status" }, { "GET", s + "/users" }, { "GET", s + "/log4j" },
					{ "GET", "/v2/machine/monitoring/current" }, { "GET", s + "/mediacache/sources" }, { "GET", s + "/vhosts/v/hostports" },
					{ "GET", s + "/vhosts/v/applications" }, { "POST", s + "/vhosts/v/applications/live/instances" }, { "DELETE", s + "/vhosts/v/streamfiles" },
					{ "GET", s + "/vhosts/v/transcoder/templates" }, { "PUT", s + "/vhosts/v/applications/live/pushpublish" }, { "PUT", s + "/actions/restart" },
					{ "GET", s + "/mediacasters" }, { "POST", s + "/vhosts/v/startupstreams" },
					{ "GET", "/no/such/route" } };
			for (String[] call : calls)
				assertEquals(403, status(cfg.port, call[0], call[1]), call[0] + " " + call[1]);
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
		// After stop, nothing listens on the port, so the connection is refused.
		assertThrows(ConnectException.class, () -> status(cfg.port, "GET", "/restinfo"));
	}

	@Test
	public void basicAuthenticationChallengesBeforeTheLicenceCheck() throws Exception
	{
		RESTConfig cfg = config(freePort());
		cfg.basicAuthEnabled = true;
		RESTServer server = new RESTServer(conf.toString() + File.separator, cfg);
		server.start();
		try
		{
			HttpURLConnection c = open(cfg.port, "GET", "/restinfo");
			assertEquals(401, c.getResponseCode());
			// The challenge header must name the Basic scheme.
			assertTrue(c.getHeaderField("WWW-Authenticate").startsWith("Basic"));
			c.disconnect();
		}
		finally
		{
			server.stop();
		}
	}
}
