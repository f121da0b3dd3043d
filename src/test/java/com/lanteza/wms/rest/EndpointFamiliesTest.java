/*
 * Calls REST resource classes without an HTTP server. call attaches one class to a new router at
 * the location in its WMSConfig or WMSAction annotation and hands a GET request straight to it.
 * Each test points ConfigBase.wowzaBasePath at its own temporary folder and restores the old value
 * afterwards, so resources that read configuration files see an empty tree unless a test copies a
 * file in. getJson adds the shared checks: status 200, and a restURI that echoes the request URL.
 */
package com.lanteza.wms.rest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.routing.Router;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.wms.rest.log4j.Log4js;
import com.lanteza.wms.rest.machine.monitoring.CurrentMachineStatistics;
import com.lanteza.wms.rest.transcoder.TranscoderConfig;
import com.lanteza.wms.rest.user.UsersConfig;
import com.lanteza.wms.rest.vhosts.HostPortsConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFilesConfig;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFilesConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplatesConfig;

/**
 * The work behind the REST licence gate (RESTServerTest shows the gate refusing over HTTP). Each call goes
 * through a router holding the family's class at its annotated restLocation, as the authorized router does.
 */
public class EndpointFamiliesTest
{
	/**
	 * A new temporary folder for each test, used as the configuration base path.
	 */
	@TempDir
	Path conf;

	static final String S = "/v2/servers/_defaultServer_";

	String savedBasePath;

	@BeforeEach
	void base()
	{
		// The static base path is shared by every resource, so the previous value is saved here
		// and put back after each test.
		savedBasePath = ConfigBase.wowzaBasePath;
		ConfigBase.wowzaBasePath = conf.toString() + File.separator;
	}

	@AfterEach
	void restore()
	{
		ConfigBase.wowzaBasePath = savedBasePath;
	}

	static Response call(Class<?> c, String uri, String accept)
	{
		WMSConfig wc = c.getAnnotation(WMSConfig.class);
		WMSAction wa = c.getAnnotation(WMSAction.class);
		Router router = new Router(new Context());
		// Each class passed in must carry WMSConfig or WMSAction; WMSConfig wins when both are
		// present.
		router.attach(wc != null ? wc.restLocation() : wa.restLocation(), c);
		Request request = new Request(Method.GET, "http://127.0.0.1:8087" + uri);
		// The Accept value decides between JSON and XML output.
		request.getClientInfo().setAccept(accept);
		request.getClientInfo().setAddress("127.0.0.1");
		Response response = new Response(request);
		router.handle(request, response);
		return response;
	}

	static String body(Response r) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		r.getEntity().write(out);
		return out.toString("UTF-8");
	}

	static JsonNode getJson(Class<?> c, String uri) throws Exception
	{
		Response r = call(c, uri, "application/json");
		assertEquals(200, r.getStatus().getCode(), uri);
		JsonNode json = new ObjectMapper().readTree(body(r));
		assertEquals("http://127.0.0.1:8087" + uri, json.get("restURI").asText());
		return json;
	}

	@Test
	public void restInfoAsJsonAndXml() throws Exception
	{
		JsonNode json = getJson(RESTInfoConfig.class, "/restinfo");
		assertTrue(json.has("apiVersion") && json.has("licenseValid"));
		String xml = body(call(RESTInfoConfig.class, "/restinfo", "application/xml"));
		assertTrue(xml.contains("<RESTInfo restURI=\"http://127.0.0.1:8087/restinfo\">") && xml.contains("<LicenseValid>"), xml);
		// A path beyond /restinfo matches no attached route, so the router answers 404.
		assertEquals(404, call(RESTInfoConfig.class, "/restinfo/x", "application/json").getStatus().getCode());
	}

	@Test
	public void transcoderReportsNoLicence() throws Exception
	{
		Response r = call(TranscoderConfig.class, S + "/transcoder", "application/json");
		assertEquals(200, r.getStatus().getCode());
		JsonNode json = new ObjectMapper().readTree(body(r));
		assertFalse(json.get("licensed").asBoolean());
		// With no licence data, the transcoder reports itself unlicensed with zero licences.
		assertEquals(0, json.get("licenses").asInt());
	}

	@Test
	public void usersListWithoutPasswordFile() throws Exception
	{
		// No password file exists in the temporary folder, so the user list is empty.
		assertEquals(0, getJson(UsersConfig.class, S + "/users").get("users").size());
	}

	@Test
	public void log4jListsLiveLoggersAndLevels() throws Exception
	{
		// A probe logger with a known level. The loop keeps its last match, so the test passes
		// only if the probe is listed with WARN.
		org.apache.log4j.Logger.getLogger("t.rest.probe").setLevel(org.apache.log4j.Level.WARN);
		JsonNode loggers = getJson(Log4js.class, S + "/log4j").get("loggers");
		boolean found = false;
		for (JsonNode l : loggers)
			if (l.get("name").asText().equals("t.rest.probe"))
				found = l.get("logLevel").asText().equals("WARN");
		assertTrue(found, loggers.toString());
	}

	@Test
	public void currentMachineStatistics() throws Exception
	{
		JsonNode json = getJson(CurrentMachineStatistics.class, "/v2/machine/monitoring/current");
		int cpu = json.get("cpuIdle").asInt() + json.get("cpuUser").asInt() + json.get("cpuSystem").asInt();
		// The sum may land one point either side of 100; for example, 33 + 33 + 33 gives 99.
		assertTrue(cpu >= 99 && cpu <= 101, json.toString());
		assertTrue(json.get("memoryFree").asLong() > 0 && json.get("memoryUsed").asLong() > 0);
		assertTrue(json.get("heapUsed").asLong() > 0 && json.get("diskFree").asLong() > 0);
	}

	@Test
	public void vhostListStopsThenHostPortsOfVHost() throws Exception
	{
		// the list is read by the program's own loader (VHostListUtils), whose XPath is a hidden string: no vhost is listed
		Files.copy(Path.of("home", "conf", "VHosts.xml"), conf.resolve("VHosts.xml"));
		assertEquals(0, getJson(VHostsConfig.class, S + "/vhosts").get("vhosts").size());
		assertEquals(ConfigBase.wowzaBasePath, VHostsConfig.getVHostDir("defaultVHost"), "an unlisted vhost keeps to the base folder");
		assertEquals(0, getJson(HostPortsConfig.class, S + "/vhosts/defaultVHost/hostports").get("hostports").size());
	}

	@Test
	public void streamAndSmilFileLists() throws Exception
	{
		// Only the array shape is checked; the contents depend on files under the base folder.
		assertTrue(getJson(StreamFilesConfig.class, S + "/vhosts/_defaultVHost_/streamfiles").get("streamFiles").isArray());
		assertTrue(getJson(SMILFilesConfig.class, S + "/vhosts/_defaultVHost_/smilfiles").get("smilFiles").isArray());
	}

	@Test
	public void transcoderTemplateList() throws Exception
	{
		assertTrue(getJson(TranscoderTemplatesConfig.class, S + "/vhosts/_defaultVHost_/transcoder/templates").get("templates").isArray());
	}
}
