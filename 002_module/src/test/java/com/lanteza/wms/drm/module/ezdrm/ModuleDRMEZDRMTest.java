package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.server.LicensingException;

import standin.drm.EzdrmKeyServerStandIn;

// J76: the module's constructor is licence-gated, so its getPlayReadyLicense is not run; behind the gate it asks the
// key service with EZDRMUtils.keyRequest, which is run here against the key service's stand-in.
public class ModuleDRMEZDRMTest
{
	@Test
	public void moduleIsRefusedWithoutALicence()
	{
		assertThrows(LicensingException.class, () -> new ModuleDRMEZDRM());
	}

	@Test
	public void keyRequestReadsTheAccountKey() throws Exception
	{
		EzdrmKeyServerStandIn server = new EzdrmKeyServerStandIn("test-secret");
		server.start(0);
		try
		{
			String url = "http://127.0.0.1:" + server.getPort() + "/";
			EZDRMKeyResponse resp = EZDRMUtils.keyRequest(url, "account", "secret pw", 3000);
			assertNotNull(resp);
			assertNotNull(resp.licenseURL);
			assertTrue(resp.licenseURL.startsWith("http://127.0.0.1:" + server.getPort() + "/"), resp.licenseURL);

			// the key id is handed on as plain hex, the key and checksum as the service sent them
			assertTrue(resp.keyId.matches("[0-9A-F]{32}"), resp.keyId);
			assertNotNull(resp.contentKey);
			assertNotNull(resp.keyChecksum);

			// an account without password is refused: no key
			assertNull(EZDRMUtils.keyRequest(url, "account", "", 3000));
		}
		finally
		{
			server.stop();
		}

		// nobody listening: no key, no exception
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		assertNull(EZDRMUtils.keyRequest("http://127.0.0.1:" + port + "/", "account", "pw", 1000));
	}
}
