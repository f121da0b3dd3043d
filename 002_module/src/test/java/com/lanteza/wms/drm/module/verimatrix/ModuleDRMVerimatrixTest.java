package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.server.LicensingException;

import standin.drm.VcasKeyServerStandIn;

// J77: the module's constructor is licence-gated. Behind the gate the key fetches go through
// VerimatrixUtils.httpRequest (the URLs and header names it builds are erased strings, so the test
// gives httpRequest the URL), and the stream-to-resource mapper reloads its map file when it changes.
public class ModuleDRMVerimatrixTest
{
	@TempDir
	Path dir;

	@Test
	public void moduleIsRefusedWithoutALicence()
	{
		assertThrows(LicensingException.class, () -> new ModuleDRMVerimatrix());
	}

	static String header(VerimatrixUtils.HTTPInternalResponse resp, String name)
	{
		for (Map.Entry<String, List<String>> e : resp.headers.entrySet())
			if (name.equalsIgnoreCase(e.getKey()) && !e.getValue().isEmpty())
				return e.getValue().get(0);
		return null;
	}

	@Test
	public void keyServerAnswersAreRead() throws Exception
	{
		VcasKeyServerStandIn server = new VcasKeyServerStandIn("test-secret");
		server.start(0, 0);
		try
		{
			// HLS / MPEG-DASH key service: the key is the body, Location the base URL players fetch it from
			VerimatrixUtils.HTTPInternalResponse key = VerimatrixUtils.httpRequest("http://127.0.0.1:" + server.getKeyPort() + "/key/res1/sess1/7", "GET", 3000, null, null, 1048576L);
			assertEquals(200, key.statusCode);
			assertEquals(16, key.body.length);
			String location = header(key, "Location");
			assertEquals("http://127.0.0.1:" + server.getKeyPort() + "/key", location);

			// Smooth Streaming PlayReady service: the key is a hex header, no body
			VerimatrixUtils.HTTPInternalResponse pr = VerimatrixUtils.httpRequest("http://127.0.0.1:" + server.getPlayReadyPort() + "/key/res1/sess1/7", "GET", 3000, null, null, 1048576L);
			assertEquals(200, pr.statusCode);
			assertEquals(0, pr.body.length);
			assertEquals(16, BufferUtils.decodeHexString(header(pr, "X-Content-Key")).length);
			assertNotNull(header(pr, "X-LA-URL"));

			// refused request: status kept, no key
			VerimatrixUtils.HTTPInternalResponse missing = VerimatrixUtils.httpRequest("http://127.0.0.1:" + server.getKeyPort() + "/nokey", "GET", 3000, null, null, 1048576L);
			assertEquals(404, missing.statusCode);
			assertEquals(0, missing.body.length);
		}
		finally
		{
			server.stop();
		}

		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		assertEquals(0, VerimatrixUtils.httpRequest("http://127.0.0.1:" + port + "/", "GET", 1000, null, null, 1024L).statusCode);
	}

	@Test
	public void resourceMapReloadsWhenItsFileChanges() throws Exception
	{
		File map = dir.resolve("verimatrix-map.txt").toFile();
		VerimatrixStreamToResourceMapper mapper = new VerimatrixStreamToResourceMapper();
		mapper.setMapPath(map.getPath());
		mapper.init(null);
		assertNull(mapper.streamToResource("stream1"));
		assertFalse(mapper.mapFileChanged());

		Files.write(map.toPath(), "stream1 x\n".getBytes());
		assertTrue(mapper.mapFileChanged());
		mapper.loadMapFile();
		assertFalse(mapper.mapFileChanged());
		Files.write(map.toPath(), "stream1 x\nstream2 y\n".getBytes());
		assertTrue(mapper.mapFileChanged());
	}
}
