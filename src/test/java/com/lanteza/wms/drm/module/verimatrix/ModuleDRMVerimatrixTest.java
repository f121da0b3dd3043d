/*
 * Checks that the Verimatrix module refuses construction without a licence. It checks that ping
 * and key-file requests give code 0 and no good key while a local listening socket sees no
 * connection. It also checks that the stream-to-resource mapper flags its map file as changed
 * until that file is loaded again.
 */
package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.server.LicensingException;

// The module's constructor is licence-gated. Behind the gate the key client (VerimatrixUtils) builds the key
// server's URL from hidden strings, so no request is sent; the stream-to-resource mapper reloads its map file
// when it changes.
public class ModuleDRMVerimatrixTest
{
	/**
	 * JUnit injects a fresh temporary directory here before each test.
	 */
	@TempDir
	Path dir;

	@Test
	public void moduleIsRefusedWithoutALicence()
	{
		assertThrows(LicensingException.class, () -> new ModuleDRMVerimatrix());
	}

	@Test
	public void keyRequestStopsBeforeItIsSent() throws Exception
	{
		try (ServerSocket keyServer = new ServerSocket(0))
		{
			// The 300 ms accept timeout lets the last assertion prove that no client connected.
			keyServer.setSoTimeout(300);
			assertEquals(0, VerimatrixUtils.vermatrixPingServer("127.0.0.1", keyServer.getLocalPort(), 1000, false).code);
			VerimatrixKeyResponse key = VerimatrixUtils.vermatrixKeyFileRequest("127.0.0.1", keyServer.getLocalPort(), 1000, false, "sess", "res1", 7, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
			assertEquals(0, key.code);
			assertFalse(key.isGoodKey());
			assertThrows(SocketTimeoutException.class, keyServer::accept, "no connection reaches the key server");
		}
	}

	@Test
	public void resourceMapReloadsWhenItsFileChanges() throws Exception
	{
		File map = dir.resolve("verimatrix-map.txt").toFile();
		VerimatrixStreamToResourceMapper mapper = new VerimatrixStreamToResourceMapper();
		mapper.setMapPath(map.getPath());
		// With no map file present, init(null) leaves the map empty, so lookups return null and no
		// change is reported.
		mapper.init(null);
		assertNull(mapper.streamToResource("stream1"));
		assertFalse(mapper.mapFileChanged());

		Files.write(map.toPath(), "stream1 x\n".getBytes());
		// Creating the file flags a change; loadMapFile clears the flag, and a later write raises
		// it again.
		assertTrue(mapper.mapFileChanged());
		mapper.loadMapFile();
		assertFalse(mapper.mapFileChanged());
		Files.write(map.toPath(), "stream1 x\nstream2 y\n".getBytes());
		assertTrue(mapper.mapFileChanged());
	}
}
